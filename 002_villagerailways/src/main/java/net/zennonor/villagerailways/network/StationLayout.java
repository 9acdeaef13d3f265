package net.zennonor.villagerailways.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The geometry of a rail station: where its tracks and house lie and which way it faces.
 * Facings are encoded 0 east (+x), 1 south (+z), 2 west, 3 north
 */
public final class StationLayout
{
    /** Unit steps for the four facings: east, south, west, north */
    static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /** Blocks from the middle of the track to each end */
    static final int HALF_LENGTH = 18;

    /** Length of the through track: both halves and the middle */
    static final int LENGTH = 2 * HALF_LENGTH + 1;

    /** How far the house reaches out from the track */
    static final int HOUSE_DEPTH = 14;

    /** Blocks between the through track and the second track */
    static final int SECOND_TRACK = 2;

    private StationLayout()
    {
    }

    /** Named points on a station's tracks */
    public enum Slot
    {
        FIRST_END,
        SECOND_END,
        MIDDLE,
        OUTER_FIRST,
        OUTER_SECOND
    }

    /** A station's geometry: the middle, the direction the through line runs and the way it faces out */
    public record Station(Point middle, int along, int out)
    {
        /** Where the given point of this station lies; see {@link Slot} for the five positions */
        public Point end(Slot slot)
        {
            return switch(slot)
            {
                // Adding 2 mod 4 turns a facing around. The first end lies 18 blocks behind the
                // middle and the second 18 ahead, so the track spans 37 blocks.
                case FIRST_END -> StationLayout.step(middle, (along + 2) % 4, HALF_LENGTH);
                case SECOND_END -> StationLayout.step(middle, along, HALF_LENGTH);
                case MIDDLE -> middle;

                // The ends of the second track, beside the first one on the inward side
                case OUTER_FIRST -> StationLayout.step(end(Slot.FIRST_END), (out + 2) % 4, SECOND_TRACK);
                case OUTER_SECOND -> StationLayout.step(end(Slot.SECOND_END), (out + 2) % 4, SECOND_TRACK);
            };
        }

        /** The facing of the way out of the given slot */
        public int leaving(Slot slot)
        {
            return switch(slot)
            {
                // A train leaving an end heads away from the middle. From the middle, the way out
                // is the station's outward facing.
                case FIRST_END, OUTER_FIRST -> (along + 2) % 4;
                case SECOND_END, OUTER_SECOND -> along;
                case MIDDLE -> out;
            };
        }

        /** The first-track end beside an outer slot, or {@code null} for the other slots */
        public static Slot innerOf(Slot slot)
        {
            return switch(slot)
            {
                case OUTER_FIRST -> Slot.FIRST_END;
                case OUTER_SECOND -> Slot.SECOND_END;
                default -> null;
            };
        }

        /** The second track: its first end, the point beside the middle, and its second end */
        public List<Point> secondTrack()
        {
            return List.of(end(Slot.OUTER_FIRST), step(middle, (out + 2) % 4, SECOND_TRACK), end(Slot.OUTER_SECOND));
        }

        /** The straight line from one end of the station, through the middle, to the other */
        public List<Point> track()
        {
            return List.of(end(Slot.FIRST_END), middle, end(Slot.SECOND_END));
        }

        /**
         * The footprint of the station house: the length of the track, from one block
         * to {@link #HOUSE_DEPTH} blocks out on the outward side
         */
        public Box house()
        {
            // The house runs the full track length, starting one block out at the first end and
            // ending 14 blocks out at the second. For example, middle (0,0), along 0 and out 1
            // give x from -18 to 18 and z from 1 to 14.
            Point ourSide = step(middle, (along + 2) % 4, HALF_LENGTH);
            Point ourOutside = step(ourSide, out, 1);
            Point otherSide = step(middle, along, HALF_LENGTH);
            Point otherOutside = step(otherSide, out, HOUSE_DEPTH);

            // min and max order the corners, so the box is valid for any facing.
            return new Box(Math.min(ourOutside.x(), otherOutside.x()),
                    Math.min(ourOutside.z(), otherOutside.z()),
                    Math.max(ourOutside.x(), otherOutside.x()),
                    Math.max(ourOutside.z(), otherOutside.z()));
        }

    }

    /**
     * The four stations of a village, one per facing, best first.
     * A facing scores by how much it points toward the neighbours, the nearest ones counting most; ties keep the
     * facing order. {@code margin} is the gap between the village bounds and the track
     */
    public static List<Station> candidates(Village village, List<Point> neighbours, int margin)
    {
        List<Station> stations = new ArrayList<>();
        List<Double> scores = new ArrayList<>();

        for(int out = 0; out < 4; out++)
        {
            double score = 0;
            Point direction = null;
            for(int k = 0; k < neighbours.size(); k++)
            {
                Point neighbour = neighbours.get(k);
                double dx = neighbour.x() - village.center().x();
                double dz = neighbour.z() - village.center().z();
                // The floor of 1 avoids dividing by zero for a neighbour at the centre.
                double length = Math.max(1, Math.hypot(dx, dz));
                // Alignment is the cosine between the facing and the neighbour's bearing, from -1
                // to 1.
                double alignment = (dx * DIRECTIONS[out][0] + dz * DIRECTIONS[out][1]) / length;
                // Neighbours must come nearest first, since the k-th counts 1/(k+1).
                score += alignment / (k + 1);
                // sqrt(0.5) is cos 45°, so only a neighbour within 45° of the facing is aimed at,
                // and the nearest such one wins.
                if(direction == null && alignment > Math.sqrt(0.5))
                    direction = neighbour;
            }
            stations.add(station(village, out, direction, margin));
            scores.add(score);
        }

        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
        // Sorted by descending score, with ties broken by facing number.
        order.sort(Comparator.<Integer>comparingDouble(side -> -scores.get(side))
                .thenComparingInt(side -> side));
        return order.stream().map(stations::get).toList();
    }

    /**
     * The station on the given side of the village, moved along the edge toward the neighbour it faces, if any,
     * and kept within the village's extent; a village too narrow for the track gets it centred
     */
    private static Station station(Village village, int out, Point direction, int margin)
    {
        // South and north stations sit on a z edge, so their track runs along x.
        boolean alongX = DIRECTIONS[out][0] == 0;
        int edge = switch(out)
        {
            case 0 -> village.maxX() + margin;
            case 1 -> village.maxZ() + margin;
            case 2 -> village.minX() - margin;
            default -> village.minZ() - margin;
        };

        Point center = village.center();
        int side = alongX? center.x() : center.z();
        if(direction != null)
        {
            // toward is never zero here: an alignment above sqrt(0.5) needs a nonzero step in the
            // facing direction.
            double toward = alongX? direction.z() - center.z() : direction.x() - center.x();
            double sideways = alongX? direction.x() - center.x() : direction.z() - center.z();
            double depth = edge - (alongX? center.z() : center.x());
            // This is where the line from the centre to the neighbour crosses the edge. For
            // example, centre (0,0), edge z = 30 and neighbour (20,100) give side += round(20 * 30
            // / 100) = 6.
            side += (int) Math.round(sideways * depth / toward);
        }

        // These bounds keep both track ends within the village's extent.
        int min = (alongX? village.minX() : village.minZ()) + HALF_LENGTH;
        int max = (alongX? village.maxX() : village.maxZ()) - HALF_LENGTH;
        // For a village narrower than the track, min exceeds max. For example, an x range of 0 to
        // 20 gives min 18 and max 2, so the station is centred at 10.
        side = min <= max ? Math.clamp(side, min, max) : (min + max) / 2;

        Point middle = alongX? new Point(side, edge) : new Point(edge, side);
        // along is 0 (east) when the track runs along x and 1 (south) when it runs along z.
        return new Station(middle, alongX? 0 : 1, out);
    }

    static Point step(Point point, int direction, int blocks)
    {
        return new Point(point.x() + DIRECTIONS[direction][0] * blocks, point.z() + DIRECTIONS[direction][1] * blocks);
    }

    /**
     * The station around an existing track: the middle is the track's second point, the line runs from the
     * first point toward it, and the station faces away from the village centre.
     */
    public static Station of(List<Point> track, Village village)
    {
        // The track needs at least two points.
        Point encounter = track.getFirst();
        Point middle = track.get(1);
        int along = ExitFinder.direction(encounter, middle);

        // Face away from the village centre; a tie keeps the first guess
        int out = (along + 1) % 4;
        Point ahead = step(middle, out, 1);
        Point behind = step(middle, (out + 2) % 4, 1);
        // Only a strictly nearer point ahead flips the facing, so a tie keeps the first guess.
        if(ahead.distanceSq(village.center()) < behind.distanceSq(village.center()))
            out = (out + 2) % 4;

        return new Station(middle, along, out);
    }
}
