package net.zennonor.villagerailways.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plans the rail out of a station's bed, block by block, through the blocks a {@link Blocked} test
 * leaves open.
 */
final class ExitFinder {
    /**
     * The fewest straight blocks after a turn before the next one, and at the end of a route.
     */
    static final int MIN_RUN = 3;
    /** How many blocks the rail runs straight out of the door before it may turn. */
    static final int APPROACH = 12;
    /** The most turns a route out may take. */
    private static final int MAX_TURNS = 8;
    private static final int[][] DIRECTIONS = StationLayout.DIRECTIONS;

    /**
     * The search reuses one set of grids per thread, sized to the search window: each grid is only
     * valid while its stamp matches the current search, so a new search just bumps the stamp instead
     * of clearing the grids.
     */
    private static final ThreadLocal<Table> TABLE = ThreadLocal.withInitial(Table::new);

    private static final class Table {
        /** Indexed by {@code cell * 4 + direction}; each grid is only valid while {@code stamp} matches the current search. */
        int[] turns = new int[0], length = new int[0], begun = new int[0], previous = new int[0],
                stamp = new int[0], setOut = new int[0];
        /** Bumped once per search, so the grids never need clearing. */
        int search;

        /** Reuses the grids, growing them only when a window is larger than any seen before. */
        void start(int states) {
            // Fresh grids hold 0 stamps, so search restarts; the bump below makes it 1, which
            // matches none of them.
            if (turns.length < states) {
                turns = new int[states]; length = new int[states]; begun = new int[states];
                previous = new int[states]; stamp = new int[states]; setOut = new int[states];
                search = 0;
            }
            search++;
        }

        /** Whether this search reached the state earlier and no worse; only new states are worth following. */
        boolean reached(int state, int byTurns, int byLength) {
            // No worse means fewer turns, or as many turns and no longer a walk.
            return stamp[state] == search
                    && (turns[state] < byTurns || turns[state] == byTurns && length[state] <= byLength);
        }

        void reach(int state, int byTurns, int byLength, int begunAt, int previousWay) {
            stamp[state] = search; turns[state] = byTurns; length[state] = byLength;
            begun[state] = begunAt; previous[state] = previousWay;
        }

        /** Whether this state has not yet been set out from in this search; marks it set out. */
        boolean setsOut(int state) {
            if (setOut[state] == search) return false;
            setOut[state] = search;
            return true;
        }
    }

    /** Whether the rail may not pass a block; tested one block at a time. */
    @FunctionalInterface
    interface Blocked {
        boolean test(int x, int z);
    }

    private ExitFinder() {
    }

    /**
     * Finds a route from {@code start} that ends heading along {@code exit}, with at least
     * {@link #MIN_RUN} straight blocks, past the line {@code armFrom} on that axis. Returns its
     * corners, or null when there is none.
     */
    static List<Point> leave(Point start, int startDir, int exit, int armFrom, int[] box,
                             Blocked blocked, int maxLength) {
        // forward is +1 or -1 along the exit axis. The goal wants a block strictly past armFrom
        // that way: heading -z with armFrom 10 means z below 10.
        int forward = DIRECTIONS[exit][0] + DIRECTIONS[exit][1];
        boolean alongX = DIRECTIONS[exit][0] != 0;
        List<Point> walk = search(start, startDir, box, blocked, maxLength,
                (x, z, way, run) -> way == exit && run >= MIN_RUN
                        && forward * ((alongX ? x : z) - armFrom) > 0);
        // The walk already holds only straight starts. corners drops repeats and any point where
        // the heading does not change.
        return walk == null ? null : corners(walk, 1, 1);
    }

    /**
     * The search's unit: a straight run from one cell in one direction. {@code previous} is the way
     * the rail came from, or -1 on the first straight.
     */
    private record Straight(int cell, int dir, int length, int run, int previous) {
    }

    /**
     * Rides the straights out from {@code start} until {@code goal} says it has arrived, walking only
     * blocks {@code blocked} allows, inside {@code box}.
     *
     * <p>It runs level by level, one level per turn, so the route found takes as few turns as
     * possible, up to {@link #MAX_TURNS}.
     */
    private static List<Point> search(Point start, int startDir, int[] box, Blocked blocked,
                                      int maxLength, Goal goal) {
        // A start outside the box has no cell in the grids.
        if (start.x() < box[0] || start.z() < box[1] || start.x() > box[2] || start.z() > box[3]) {
            return null;
        }
        int width = box[2] - box[0] + 1;
        Table table = TABLE.get();
        // There are four states per cell, one per heading.
        table.start((box[2] - box[0] + 1) * (box[3] - box[1] + 1) * 4);
        int origin = cell(start.x(), start.z(), box, width);
        table.reach(origin * 4 + startDir, 0, 0, origin, -1);
        List<Straight> level = new ArrayList<>(List.of(new Straight(origin, startDir, 0, 0, -1)));
        // One level per turn count: level n holds straights begun after n turns, so the first
        // arrival has the fewest turns.
        for (int turns = 0; turns <= MAX_TURNS && !level.isEmpty(); turns++) {
            // Shorter straights first, so the first arrival at a state is the shortest for its turn count.
            level = byLength(level, maxLength);
            List<Straight> next = new ArrayList<>();
            for (Straight straight : level) {
                int x = box[0] + straight.cell() % width;
                int z = box[1] + straight.cell() / width;
                int dir = straight.dir();
                int out = straight.length();
                int run = straight.run();
                int step = 0;
                // Step 0 is the straight's own start; only later steps move, count and test a
                // block.
                while (true) {
                    if (step > 0) {
                        x += DIRECTIONS[dir][0];
                        z += DIRECTIONS[dir][1];
                        out++;
                        run++;
                        if (out > maxLength || !inside(box, x, z) || blocked.test(x, z)) {
                            break;
                        }
                        // The goal is tested before the reached check, so an arrival counts even
                        // through a state an earlier straight already took.
                        if (goal.reached(x, z, dir, run)) {
                            return trace(new Point(x, z), straight, box, width, table);
                        }
                        int state = cell(x, z, box, width) * 4 + dir;
                        // Another straight got here with no more turns and no longer a walk, so
                        // this one stops.
                        if (table.reached(state, turns, out)) {
                            break;
                        }
                        // Stores where this straight began and which way led into it, for trace.
                        table.reach(state, turns, out, straight.cell(), straight.previous());
                    }
                    // The first straight runs APPROACH blocks out of the door before it may turn,
                    // and later straights need MIN_RUN. At step 0 the run is still 0, so no
                    // straight turns where it began.
                    if (run >= (straight.previous() < 0 ? APPROACH : MIN_RUN)) {
                        int here = cell(x, z, box, width);
                        // Only left and right turns are allowed. This relies on DIRECTIONS listing
                        // the headings in rotation, so dir + 2 is the reverse.
                        for (int side : new int[]{(dir + 1) % 4, (dir + 3) % 4}) {
                            // Each cell and heading starts at most one straight per search, so a
                            // level never holds duplicates.
                            if (table.setsOut(here * 4 + side)) {
                                next.add(new Straight(here, side, out, 0, dir));
                            }
                        }
                    }
                    step++;
                }
            }
            level = next;
        }
        return null;
    }

    /** The arrival and the start of each straight that led to it, from the start onward. */
    private static List<Point> trace(Point arrival, Straight leg, int[] box, int width, Table table) {
        List<Point> route = new ArrayList<>();
        route.add(arrival);
        int cell = leg.cell();
        int dir = leg.previous();
        while (true) {
            route.add(new Point(box[0] + cell % width, box[1] + cell / width));
            if (dir < 0) {
                break;
            }
            // Arriving along dir at this straight's start names the straight before it. A dir of
            // -1 marks the first straight, which began at the start.
            int state = cell * 4 + dir;
            cell = table.begun[state];
            dir = table.previous[state];
        }
        // The route was built from the arrival backward, so it is reversed to run from the start.
        return route.reversed();
    }

    /** Orders a level by the length of the walk so far, with a counting sort. */
    private static List<Straight> byLength(List<Straight> level, int maxLength) {
        // Lengths run from 0 to maxLength, since a walk stops before passing maxLength. Counting
        // one slot up makes the prefix sums the first index of each length.
        int[] bucket = new int[maxLength + 2];
        for (Straight straight : level) {
            bucket[straight.length() + 1]++;
        }
        for (int i = 1; i < bucket.length; i++) {
            bucket[i] += bucket[i - 1];
        }
        Straight[] sorted = new Straight[level.size()];
        for (Straight straight : level) {
            sorted[bucket[straight.length()]++] = straight;
        }
        return Arrays.asList(sorted);
    }

    private static boolean inside(int[] box, int x, int z) {
        return x >= box[0] && z >= box[1] && x <= box[2] && z <= box[3];
    }

    private static int cell(int x, int z, int[] box, int width) {
        // Row-major order; search decodes x with % width and z with / width.
        return (z - box[1]) * width + (x - box[0]);
    }

    /** Whether the search has arrived at a block, moving along {@code way} with {@code run} straight blocks. */
    @FunctionalInterface
    private interface Goal {
        boolean reached(int x, int z, int way, int run);
    }

    /** Keeps a walk's turning squares, plus {@code frontKept} squares at the front and {@code kept} at the end. */
    private static List<Point> corners(List<Point> walk, int frontKept, int kept) {
        List<Point> distinct = new ArrayList<>();
        for (Point block : walk) {
            if (distinct.isEmpty() || !distinct.getLast().equals(block)) {
                distinct.add(block);
            }
        }
        List<Point> out = new ArrayList<>();
        for (int i = 0; i < distinct.size(); i++) {
            // The frontKept and end tests run first, so with both at least 1 the neighbors at i -
            // 1 and i + 1 always exist.
            boolean turn = i < frontKept || i >= distinct.size() - kept
                    || direction(distinct.get(i - 1), distinct.get(i))
                    != direction(distinct.get(i), distinct.get(i + 1));
            if (turn) {
                out.add(distinct.get(i));
            }
        }
        return out;
    }

    /** The unit heading between two blocks on one axis, or -1 when they are not on one. */
    static int direction(Point from, Point to) {
        int dx = Integer.signum(to.x() - from.x());
        int dz = Integer.signum(to.z() - from.z());
        for (int dir = 0; dir < 4; dir++) {
            if (DIRECTIONS[dir][0] == dx && DIRECTIONS[dir][1] == dz
                    && (dx == 0) != (dz == 0)) {
                return dir;
            }
        }
        return -1;
    }
}
