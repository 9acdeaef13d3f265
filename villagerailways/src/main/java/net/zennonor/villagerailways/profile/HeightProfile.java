package net.zennonor.villagerailways.profile;

import java.util.Arrays;

/**
 * Solves the track's vertical shape: one height per column along the centre line,
 * as a shortest path through (height, move) states.
 * <p>
 * The height changes by at most one block between neighbouring columns. A ramp runs
 * at most {@link #MAX_RAMP} steps in one direction, and a new ramp may only start
 * once the track has run {@link #LANDING} flat columns. No ramp lies within
 * {@link #STATION_FLAT} columns of either end or near a corner.
 * </p>
 * <p>
 * Each column pays for how it is built ({@link #blockCost}); every ramp step pays
 * {@link #RAMP_BLOCK_COST}, and starting a ramp pays {@link #RAMP_START_COST} on top.
 * </p>
 */
public final class HeightProfile {
    /** Marks a column without water, or without a tube. */
    public static final int DRY = Integer.MIN_VALUE;

    /** Most steps a single ramp may climb or descend. */
    public static final int MAX_RAMP = 8;

    /** Flat columns needed before a ramp may start. */
    public static final int LANDING = 3;

    /** Columns at each end of the line that are kept free of ramps. */
    public static final int STATION_FLAT = 12;

    /** Water runs longer than this get a tube instead of a bridge. */
    public static final int MAX_BRIDGE = 64;

    /** Dry gaps up to this long still join two water runs into one. */
    public static final int MAX_ISLAND = 16;

    /** Least depth of a tube level below the water surface. */
    public static final int TUBE_DEPTH = 7;

    /** Extra clearance of a tube level above the bed. */
    private static final int TUBE_CLEARANCE = 2;

    /** Cost of each ramp step. */
    private static final int RAMP_BLOCK_COST = 800;

    /** Extra cost of starting a ramp. */
    private static final int RAMP_START_COST = 600;

    /**
     * A quarter of Long.MAX_VALUE, so adding a step cost to it cannot overflow. States at or above
     * it are skipped, and relax never stores such a cost.
     */
    private static final long UNREACHABLE = Long.MAX_VALUE / 4;

    /**
     * Move states: 0..LANDING count flat columns, FIRST_UP + k - 1 is the k-th step up
     * and FIRST_DOWN + k - 1 the k-th step down.
     */
    private static final int FIRST_UP = 4;
    private static final int FIRST_DOWN = FIRST_UP + MAX_RAMP;
    /**
     * MOVES is 20, so every move index fits a byte, which is how previous stores it.
     */
    private static final int MOVES = FIRST_DOWN + MAX_RAMP;

    /** Per-column costs used by {@link #blockCost}. */
    private static final int WATER_BRIDGE_COST = 120;
    private static final int DRY_BRIDGE_COST = 250;
    private static final int TUNNEL_COST = 100;
    private static final int TUBE_COST = 150;
    private static final int TUBE_LIFT_COST = 100;

    private HeightProfile() {}

    /**
     * Chooses the cheapest acceptable deck level for every centre-line column.
     *
     * @param ground  terrain surface per column
     * @param water   water surface per column ({@link #DRY} when there is none)
     * @param corners columns at a corner, around which no ramp may lie
     * @param start   deck level at the first column
     * @param end     deck level at the last column
     * @return one deck level per column, or {@code null} when no profile reaches {@code end}
     */
    public static int[] plan(int[] ground, int[] water, boolean[] corners, int start, int end) {
        // Defaults: corner clearance 1 and a cut limit of Section.MAX_TRENCH.
        return plan(ground, water, corners, start, end, 1, Section.MAX_TRENCH);
    }

    /** As {@link #plan(int[], int[], boolean[], int, int)}, with the tube interface disabled. */
    public static int[] plan(int[] ground, int[] water, boolean[] corners, int start, int end,
            int cornerClearance, int maxCut) {
        int[] noTube = new int[ground.length];
        Arrays.fill(noTube, DRY);
        return plan(ground, water, noTube, corners, start, end, cornerClearance, maxCut);
    }

    /**
     * Full planner. Columns covered by a tube ({@code tube} not {@link #DRY}) may lie
     * at the tube level or be lifted above it, never below.
     */
    public static int[] plan(int[] ground, int[] water, int[] tube, boolean[] corners, int start,
            int end, int cornerClearance, int maxCut) {
        int n = ground.length;
        boolean[] rampAllowed = rampAllowed(corners, n, cornerClearance);
        int low = Math.min(start, end);
        int high = Math.max(start, end);
        for (int i = 0; i < n; i++) {
            // The lowest useful level is one below the deepest cut, or the tube level if that is
            // lower. Example: ground 70 with maxCut 4 gives 65; a tube at 60 lowers it to 60.
            int trench = Math.min(ground[i] - maxCut - 1, tube[i] == DRY ? ground[i] : tube[i]);
            low = Math.min(low, trench);
            // The highest useful level clears the water by one block. Together with start and end,
            // these bounds size the state arrays.
            int deck = Math.max(ground[i], water[i] == DRY ? ground[i] : water[i] + 1);
            high = Math.max(high, deck);
        }
        // Memory grows with the height span: levels times MOVES entries per cost array.
        int levels = high - low + 1;
        int stateCount = levels * MOVES;
        long[] cost = new long[stateCount];
        long[] nextCost = new long[stateCount];
        // previous[0] is never filled or read, because backtracking stops at column 0.
        byte[][] previous = new byte[n][];
        Arrays.fill(cost, UNREACHABLE);

        // The first column starts at the start height with a full landing counted. An empty ground
        // array throws here.
        cost[(start - low) * MOVES + LANDING] =
                blockCost(start, ground[0], water[0], tube[0], maxCut);
        for (int i = 0; i + 1 < n; i++) {
            Arrays.fill(nextCost, UNREACHABLE);
            // A new array for each column, because each one is kept in previous for backtracking.
            byte[] from = new byte[stateCount];
            // A ramp step needs both of its columns to allow ramps.
            boolean allowRamp = rampAllowed[i] && rampAllowed[i + 1];
            for (int state = 0; state < stateCount; state++) {
                if (cost[state] >= UNREACHABLE) {
                    continue;
                }
                int level = state / MOVES;
                int move = state % MOVES;
                int height = low + level;
                boolean stairUp = move >= FIRST_UP && move < FIRST_DOWN;
                boolean stairDown = move >= FIRST_DOWN;
                // After a stair step, the first flat column counts as 1. Flat runs count up to
                // LANDING and stay there. Example: move 2 gives 3, and move 3 gives 3.
                int run = (stairUp || stairDown) ? 1 : Math.min(move + 1, LANDING);
                relax(nextCost, from, level * MOVES + run, move,
                        cost[state] + blockCost(height, ground[i + 1], water[i + 1], tube[i + 1], maxCut));
                // The flat move above is always allowed; only level changes depend on rampAllowed.
                if (!allowRamp) {
                    continue;
                }
                // A ramp starts only after LANDING flat columns, so turning from up to down needs
                // a landing in between.
                boolean canStartRamp = !stairUp && !stairDown && move >= LANDING;
                if (level + 1 < levels && (canStartRamp
                        || stairUp && move - FIRST_UP + 1 < MAX_RAMP)) {
                    // The first step of a ramp costs 800 + 600 and each further step 800, plus the
                    // block cost at the new height.
                    int up = stairUp ? move + 1 : FIRST_UP;
                    relax(nextCost, from, (level + 1) * MOVES + up, move,
                            cost[state] + RAMP_BLOCK_COST + (stairUp ? 0 : RAMP_START_COST)
                                    + blockCost(height + 1, ground[i + 1], water[i + 1], tube[i + 1], maxCut));
                }
                if (level > 0 && (canStartRamp
                        || stairDown && move - FIRST_DOWN + 1 < MAX_RAMP)) {
                    int down = stairDown ? move + 1 : FIRST_DOWN;
                    relax(nextCost, from, (level - 1) * MOVES + down, move,
                            cost[state] + RAMP_BLOCK_COST + (stairDown ? 0 : RAMP_START_COST)
                                    + blockCost(height - 1, ground[i + 1], water[i + 1], tube[i + 1], maxCut));
                }
            }
            previous[i + 1] = from;
            long[] swap = cost;
            cost = nextCost;
            nextCost = swap;
        }

        int bestState = -1;
        // Any move state at the end height may finish the line.
        for (int state = 0; state < MOVES; state++) {
            int terminal = (end - low) * MOVES + state;
            // Ties keep the lowest move index.
            if (cost[terminal] < UNREACHABLE && (bestState < 0 || cost[terminal] < cost[bestState])) {
                bestState = terminal;
            }
        }
        // No state reaches end. For example, when start differs from end on a line of 25 columns
        // or fewer, no pair of columns allows a ramp.
        if (bestState < 0) {
            return null;
        }
        int[] deck = new int[n];
        int state = bestState;
        for (int i = n - 1; i >= 0; i--) {
            int level = state / MOVES;
            int move = state % MOVES;
            deck[i] = low + level;
            if (i > 0) {
                // A stair-down state was entered from one level higher, and a stair-up state from
                // one level lower.
                int previousLevel = move >= FIRST_DOWN ? level + 1 : (move >= FIRST_UP ? level - 1 : level);
                state = previousLevel * MOVES + previous[i][state];
            }
        }
        return deck;
    }

    private static void relax(long[] target, byte[] sources, int state, int source, long cost) {
        if (cost < target[state]) {
            target[state] = cost;
            sources[state] = (byte) source;
        }
    }

    /**
     * Fixed deck level for each column inside a tube, or {@link #DRY} elsewhere.
     * Water runs joined across dry gaps of at most {@link #MAX_ISLAND} columns that
     * span more than {@link #MAX_BRIDGE} columns get a tube. The level sits
     * {@link #TUBE_CLEARANCE} above the block over the bed, and at least
     * {@link #TUBE_DEPTH} below the lowest surface of the run.
     *
     * @param ground terrain surface per column
     * @param water  water surface per column ({@link #DRY} when there is none)
     */
    public static int[] tubeLevels(int[] ground, int[] water) {
        int n = ground.length;
        int[] levels = new int[n];
        Arrays.fill(levels, DRY);
        int column = 0;
        while (column < n) {
            if (water[column] == DRY) {
                column++;
                continue;
            }
            int first = column;
            int last = column;
            // Extends the run across dry gaps of at most MAX_ISLAND columns. last only moves on
            // water, so a dry tail never belongs to the run.
            while (column < n) {
                if (water[column] != DRY) {
                    last = column;
                    column++;
                    continue;
                }
                int dryStart = column;
                while (column < n && water[column] == DRY) {
                    column++;
                }
                // A gap that runs to the end of the line, or is too long, ends the run.
                if (column == n || column - dryStart > MAX_ISLAND) {
                    break;
                }
            }
            // Resumes just after the run's last water column.
            column = last + 1;
            // The length counts joined dry gaps too. Example: 40 water, 10 dry and 30 water make
            // 80 columns, over MAX_BRIDGE, so the run gets a tube.
            if (last - first + 1 <= MAX_BRIDGE) {
                continue;
            }
            int surface = Integer.MAX_VALUE;
            int level = DRY;
            for (int i = first; i <= last; i++) {
                if (water[i] != DRY) {
                    surface = Math.min(surface, water[i]);
                    int bed = ground[i] + 1 + TUBE_CLEARANCE;
                    // Only columns deep enough for a level at bed + 1 + clearance count, and the
                    // highest such level is kept.
                    if (bed <= water[i] - TUBE_DEPTH) {
                        level = Math.max(level, bed);
                    }
                }
            }
            // When no column is deep enough, the run gets no tube and must be bridged.
            if (level != DRY) {
                // Capped at TUBE_DEPTH below the lowest surface, and dry islands inside the run
                // get the same level. Example: ground 40 and water 62 give bed 43 and cap 55, so
                // the level is 43.
                Arrays.fill(levels, first, last + 1, Math.min(level, surface - TUBE_DEPTH));
            }
        }
        return levels;
    }

    /**
     * Columns where the deck may change height: not within {@link #STATION_FLAT}
     * columns of either end, nor within {@code cornerClearance} columns of a corner.
     */
    static boolean[] rampAllowed(boolean[] corners, int length, int cornerClearance) {
        boolean[] allowed = new boolean[length];
        for (int i = 0; i < length; i++) {
            // A line of 24 columns or fewer has no column allowed.
            allowed[i] = i >= STATION_FLAT && i < length - STATION_FLAT;
        }
        for (int i = 0; i < length; i++) {
            if (corners[i]) {
                // Clears the corner and cornerClearance columns on either side, clamped to the
                // line.
                for (int j = Math.max(0, i - cornerClearance); j <= Math.min(length - 1, i + cornerClearance); j++) {
                    allowed[j] = false;
                }
            }
        }
        return allowed;
    }

    /**
     * Cost of laying the deck at level {@code deck} over one column. Tube columns may
     * lie at the tube level or be lifted above it, water columns must be bridged, and
     * dry columns pay by their {@link Section}.
     */
    static long blockCost(int deck, int ground, int water, int tube, int maxCut) {
        if (tube != DRY) {
            // A deck below the tube level is never allowed; exactly at it costs TUBE_COST.
            if (deck <= tube) {
                return deck == tube ? TUBE_COST : UNREACHABLE;
            }
            // Above the tube level every block of lift is charged.
            long lifted = TUBE_COST + TUBE_LIFT_COST * (deck - tube);
            // A lifted deck above the water surface also pays as a bridge.
            return water != DRY && deck > water ? lifted + WATER_BRIDGE_COST : lifted;
        }
        if (water != DRY) {
            // Plain water must be cleared, and height over the bed adds 5 per block. Example:
            // ground 50 and deck 63 cost 120 + 65 = 185.
            return deck > water ? WATER_BRIDGE_COST + 5L * (deck - ground) : UNREACHABLE;
        }

        Section section = Section.of(deck, ground, water, maxCut);
        int delta = Math.abs(deck - ground);
        return switch (section) {
            case FLAT -> 0;
            // Grows with the square of the height and is capped at the dry bridge cost: 1 block
            // costs 60, 2 blocks 240, 3 or more 250.
            case FILL -> Math.min(60L * delta * delta, DRY_BRIDGE_COST);
            case BRIDGE -> DRY_BRIDGE_COST + 2L * delta;
            // Example: a 4-block trench costs 4 × 9 = 36.
            case TRENCH -> (long) delta * (5 + delta);
            case TUNNEL -> TUNNEL_COST;
            // A TUBE section is never accepted for a column outside a tube.
            case TUBE -> UNREACHABLE;
        };
    }
}
