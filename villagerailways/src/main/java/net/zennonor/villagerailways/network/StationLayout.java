package net.zennonor.villagerailways.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Where a village's station sits: which wall of the village it lies along, where its track runs
 * and where its house stands.
 */
public final class StationLayout {

    /** Outward directions: +X, +Z, -X, -Z. */
    static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /** Blocks from the middle of the station to either end. */
    static final int HALF_LENGTH = 18;
    /** The whole run between the two ends, middle included. */
    static final int LENGTH = 2 * HALF_LENGTH + 1;
    /** Half length of a small station. */
    public static final int SMALL_HALF_LENGTH = 5;
    static final int SMALL_LENGTH = 2 * SMALL_HALF_LENGTH + 1;

    /** Depth of the station house away from the track. */
    static final int HOUSE_DEPTH = 14;
    static final int SMALL_HOUSE_DEPTH = 7;
    /** Offset of the second track from the primary one, toward the village. */
    static final int SECOND_TRACK = 2;

    /** Named points of a station: the two ends, the middle, and the ends of the second track. */
    public enum Slot { FIRST_END, SECOND_END, MIDDLE, OUTER_FIRST, OUTER_SECOND }

    /** A station: its middle, the direction its track runs, the direction away from the village and its half length. */
    public record Station(Point middle, int along, int out, int halfLength) {

        /** The point of the given slot. */
        public Point end(Slot slot) {
            return switch (slot) {
                // (d + 2) % 4 is the opposite of d in DIRECTIONS, so the first end lies against
                // the track direction.
                case FIRST_END -> step(middle, (along + 2) % 4, halfLength);
                case SECOND_END -> step(middle, along, halfLength);
                case MIDDLE -> middle;
                // The second track lies SECOND_TRACK blocks on the village side, opposite to out.
                case OUTER_FIRST -> step(end(Slot.FIRST_END), (out + 2) % 4, SECOND_TRACK);
                case OUTER_SECOND -> step(end(Slot.SECOND_END), (out + 2) % 4, SECOND_TRACK);
            };
        }

        /** The direction a track leaves the station from this slot. */
        public int leaving(Slot slot) {
            return switch (slot) {
                case FIRST_END, OUTER_FIRST -> (along + 2) % 4;
                case SECOND_END, OUTER_SECOND -> along;
                case MIDDLE -> out;
            };
        }

        /** The primary-track end matching a second-track end, or null for any other slot. */
        public static Slot innerOf(Slot slot) {
            return switch (slot) {
                case OUTER_FIRST -> Slot.FIRST_END;
                case OUTER_SECOND -> Slot.SECOND_END;
                default -> null;
            };
        }

        /** The second track: first end, middle, second end. */
        public List<Point> secondTrack() {
            return List.of(end(Slot.OUTER_FIRST), step(middle, (out + 2) % 4, SECOND_TRACK), end(Slot.OUTER_SECOND));
        }

        /** The primary track: first end, middle, second end. */
        public List<Point> track() {
            return List.of(end(Slot.FIRST_END), middle, end(Slot.SECOND_END));
        }

        /** The footprint of the station house, on the outer side of the track. */
        public Box house() {
            // Only a half length equal to SMALL_HALF_LENGTH counts as small; every other value
            // gets the full depth.
            int depth = halfLength == SMALL_HALF_LENGTH ? SMALL_HOUSE_DEPTH : HOUSE_DEPTH;
            // The corners are one block off the track at one end and depth blocks out at the
            // other. Min and max order them whatever the signs of along and out.
            Point a = step(step(middle, (along + 2) % 4, halfLength), out, 1);
            Point b = step(step(middle, along, halfLength), out, depth);
            return new Box(Math.min(a.x(), b.x()), Math.min(a.z(), b.z()),
                    Math.max(a.x(), b.x()), Math.max(a.z(), b.z()));
        }
    }

    private StationLayout() {}

    /**
     * The four stations of the village, best first: walls facing the neighbours score higher,
     * nearer neighbours counting more.
     */
    public static List<Station> candidates(Village village, List<Point> neighbours, int margin, int halfLength) {
        List<Station> stations = new ArrayList<>();
        List<Double> pulls = new ArrayList<>();
        for (int direction = 0; direction < 4; direction++) {
            double pull = 0;
            Point aimedAt = null;
            for (int i = 0; i < neighbours.size(); i++) {
                Point neighbour = neighbours.get(i);
                double dx = neighbour.x() - village.center().x();
                double dz = neighbour.z() - village.center().z();
                // The floor of 1 avoids dividing by zero for a neighbour at the centre.
                double length = Math.max(1, Math.hypot(dx, dz));
                // This is the cosine of the angle between the wall's outward direction and the
                // neighbour, in -1 to 1.
                double toward = (dx * DIRECTIONS[direction][0] + dz * DIRECTIONS[direction][1]) / length;
                // Earlier neighbours weigh more.
                pull += toward / (i + 1);
                // The value sqrt(0.5) is cos 45°, so aimedAt is the first neighbour strictly
                // within 45° of this direction.
                if (aimedAt == null && toward > Math.sqrt(0.5)) {
                    aimedAt = neighbour;
                }
            }
            stations.add(station(village, direction, aimedAt, margin, halfLength));
            pulls.add(pull);
        }
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
        // The order runs from the highest pull down; ties keep direction order, so the result is
        // deterministic.
        order.sort(Comparator.<Integer>comparingDouble(i -> -pulls.get(i)).thenComparingInt(i -> i));
        return order.stream().map(stations::get).toList();
    }

    /** The station outside the wall facing {@code direction}, slid toward {@code aimedAt} if given. */
    private static Station station(Village village, int direction, Point aimedAt, int margin, int halfLength) {
        // A ±Z wall runs along X, so its station runs along +X (0); otherwise along +Z (1).
        boolean wallFacesZ = DIRECTIONS[direction][0] == 0;
        // The wall: the bounding box pushed out by the safety margin.
        int wallAt = switch (direction) {
            case 0 -> village.maxX() + margin;
            case 1 -> village.maxZ() + margin;
            case 2 -> village.minX() - margin;
            default -> village.minZ() - margin;
        };
        // Slide along the wall to where the line from the centre to the neighbour crosses it.
        Point centre = village.center();
        int mainAxis = wallFacesZ ? centre.x() : centre.z();
        if (aimedAt != null) {
            double alongRun = wallFacesZ ? aimedAt.z() - centre.z() : aimedAt.x() - centre.x();
            double outward = wallFacesZ ? aimedAt.x() - centre.x() : aimedAt.z() - centre.z();
            double toWall = wallAt - (wallFacesZ ? centre.z() : centre.x());
            // This is where the centre-to-neighbour line crosses the wall. Centre (0,0), wall z =
            // 50 and neighbour (30,100) give 30 * 50 / 100 = 15. The divisor is nonzero because
            // aimedAt points strictly outward.
            mainAxis += (int) Math.round(outward * toWall / alongRun);
        }
        // Keep the whole station within the wall's span; a narrow village gets its midpoint.
        int low = (wallFacesZ ? village.minX() : village.minZ()) + halfLength;
        int high = (wallFacesZ ? village.maxX() : village.maxZ()) - halfLength;
        // When the span is shorter than the station, (low + high) / 2 equals the span's midpoint.
        mainAxis = low <= high ? Math.clamp(mainAxis, low, high) : (low + high) / 2;
        Point middle = wallFacesZ ? new Point(mainAxis, wallAt) : new Point(wallAt, mainAxis);
        return new Station(middle, wallFacesZ ? 0 : 1, direction, halfLength);
    }

    /** The point {@code cells} blocks from {@code from} in {@code direction}. */
    static Point step(Point from, int direction, int cells) {
        return new Point(from.x() + DIRECTIONS[direction][0] * cells,
                from.z() + DIRECTIONS[direction][1] * cells);
    }

    /** Rebuilds the station from the first two points of its track. */
    public static Station of(List<Point> track, Village village) {
        Point outer = track.getFirst();
        Point inner = track.get(1);
        int along = ExitFinder.direction(outer, inner);
        // out starts a quarter turn from along and is flipped below if that side faces the centre.
        int out = (along + 1) % 4;
        Point beyond = step(inner, out, 1);
        Point inside = step(inner, (out + 2) % 4, 1);
        // The outward side is the one away from the village centre.
        if (beyond.distanceSq(village.center()) < inside.distanceSq(village.center())) {
            out = (out + 2) % 4;
        }
        // This expects the track order first end, then middle, so the gap between them is the half
        // length.
        return new Station(inner, along, out, Math.abs(inner.x() - outer.x()) + Math.abs(inner.z() - outer.z()));
    }
}
