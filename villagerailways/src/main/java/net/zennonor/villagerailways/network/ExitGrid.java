package net.zennonor.villagerailways.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Which blocks a route out of a station may not cross: closed areas, and the blocks beside tracks
 * already laid.
 */
final class ExitGrid {
    /** Squared distance from a station within which a track ending at that station does not block. */
    private static final int MEETING_SQ = 8;
    /**
     * Both markers are negative, so they never equal a track index, which counts up from zero.
     */
    private static final int NONE = -1;
    private static final int SEVERAL = -2;

    /**
     * Holds minX, minZ, maxX, maxZ, all inclusive. Cells are stored row by row along z, so box
     * {10, 20, 14, 22} gives width 5 and block (12, 21) cell 1 * 5 + 2 = 7.
     */
    private final int[] box;
    private final int width;
    private final boolean[] closed;
    /** The one track beside each square, or {@link #NONE}, or {@link #SEVERAL} where two lines stand close. */
    private final int[] track;
    /** The tracks added, by index. */
    private final List<List<Point>> tracks = new ArrayList<>();

    /** {@code closedAreas} are widened by {@code margin} blocks on every side. */
    ExitGrid(int[] box, List<Box> closedAreas, int margin) {
        this.box = box;
        this.width = box[2] - box[0] + 1;
        int height = box[3] - box[1] + 1;
        this.closed = new boolean[width * height];
        this.track = new int[width * height];
        Arrays.fill(track, NONE);
        for (Box area : closedAreas) {
            fill(area.minX() - margin, area.minZ() - margin, area.maxX() + margin, area.maxZ() + margin,
                    cell -> closed[cell] = true);
        }
    }

    /** Closes an area, without margin. */
    void close(Box area) {
        fill(area.minX(), area.minZ(), area.maxX(), area.maxZ(), cell -> closed[cell] = true);
    }

    /** Marks the squares within one block of a track's path as belonging to that track. */
    void addTrack(List<Point> path) {
        int id = tracks.size();
        tracks.add(path);
        for (int i = 1; i < path.size(); i++) {
            Point p = path.get(i - 1);
            Point q = path.get(i);
            // Each segment marks its rectangle plus one block around it. A square already held by
            // the same track keeps its id, since consecutive segments share a corner. A square
            // held by another track becomes SEVERAL.
            fill(Math.min(p.x(), q.x()) - 1, Math.min(p.z(), q.z()) - 1, Math.max(p.x(), q.x()) + 1,
                    Math.max(p.z(), q.z()) + 1,
                    cell -> track[cell] = track[cell] == NONE || track[cell] == id ? id : SEVERAL);
        }
    }

    /**
     * Squares outside the box or closed always block. A square beside a single track blocks unless
     * that track meets one of the given stations there.
     */
    ExitFinder.Blocked blocked(List<Point> stations) {
        return (x, z) -> {
            if (x < box[0] || z < box[1] || x > box[2] || z > box[3]) {
                return true;
            }
            int cell = (z - box[1]) * width + (x - box[0]);
            if (closed[cell]) {
                return true;
            }
            if (track[cell] == NONE) {
                return false;
            }
            Point block = new Point(x, z);
            if (track[cell] >= 0) {
                return !meets(tracks.get(track[cell]), block, stations);
            }
            // Where several lines stand close, only those really near the block count. Any such
            // line that does not meet a station blocks.
            for (List<Point> path : tracks) {
                if (closeTo(path, block) && !meets(path, block, stations)) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Whether a block is near a station at which the line starts or ends. */
    private static boolean meets(List<Point> line, Point block, List<Point> stations) {
        for (Point station : stations) {
            // The line must also start or end at that same station. A line that only passes near
            // the station still blocks.
            if (block.distanceSq(station) <= MEETING_SQ
                    && (line.getFirst().equals(station) || line.getLast().equals(station))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a block lies within a squared gap of less than four from any segment of the line. */
    private static boolean closeTo(List<Point> line, Point block) {
        for (int i = 1; i < line.size(); i++) {
            if (NetworkPlanner.gapSq(line.get(i - 1), line.get(i), block, block) < 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clips to the box, so areas partly or wholly outside are trimmed or skipped and never index
     * past the arrays.
     */
    private void fill(int minX, int minZ, int maxX, int maxZ, IntConsumer action) {
        for (int z = Math.max(minZ, box[1]); z <= Math.min(maxZ, box[3]); z++) {
            for (int x = Math.max(minX, box[0]); x <= Math.min(maxX, box[2]); x++) {
                action.accept((z - box[1]) * width + (x - box[0]));
            }
        }
    }
}
