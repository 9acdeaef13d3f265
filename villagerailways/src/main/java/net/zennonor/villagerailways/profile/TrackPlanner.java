package net.zennonor.villagerailways.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.zennonor.villagerailways.network.Point;

/**
 * Turns a surface route and a pair of endpoint heights into a {@link TrackPlan}.
 */
public class TrackPlanner {

    /** Sideways distance of a second rail from the first. */
    public static final int DOUBLE_TRACK = 2;

    /** Corner clearance for the height profile when a trunk runs alongside. */
    private static final int DOUBLE_CORNER_CLEARANCE = 3;

    /** Shortest second rail run on land. */
    private static final int MIN_SECOND_RAIL = 40;

    /** Shortest second rail run that crosses a bridge or tube. */
    private static final int MIN_BRIDGE_SECOND_RAIL = 16;

    /** Shortest bridge or tube run that gets a second rail. */
    private static final int MIN_DOUBLE_BRIDGE = 5;

    /** Longest stretch of ground between two bridge runs that still joins them. */
    public static final int MAX_BRIDGE_GAP = 16;

    /** Second rail's run-up onto a bridge, each end. */
    private static final int BRIDGE_APPROACH = 8;

    /** Second rail's run-up onto a tube, each end. */
    private static final int TUBE_APPROACH = 32;

    /** Furthest a tube runs on past the water onto dry land. */
    private static final int MAX_SHORE_TUBE = 64;

    /** How close to an open end a doubled run may start and still reach it. */
    private static final int STATION_REACH = 40;

    /** Blocks kept from either end of the line before a switch, and level,
     * straight blocks needed either side of one. */
    private static final int SPLIT_FROM_END = 8;
    private static final int SPLIT_REACH = 3;

    /** Shortest leg of a second rail path. */
    private static final int MIN_SECOND_RUN = 3;

    /** Shortest shallow tunnel left closed. */
    private static final int MIN_TUNNEL = 8;
    /** Distance to each side at which a tunnel's cover is checked. */
    private static final int TUNNEL_REACH = 4;
    /** Deepest tunnel that may be opened into a trench. */
    private static final int MAX_OPEN_CUT = 12;

    private final TerrainSampler terrain;
    private final int cutDepth;
    private final boolean seaTubes;

    public TrackPlanner(ServerLevel level, TrackSettings settings) {
        this.terrain = new TerrainSampler(level);
        this.cutDepth = settings.cutDepth();
        this.seaTubes = settings.seaTubes();
    }

    public TrackPlan plan(List<Point> path, int startHeight, int endHeight) {
        return plan(path, startHeight, endHeight, null, false, false, (x, z) -> true);
    }

    /**
     * @param trunk  the trunk's footprint, or {@code null} when there is none.
     * @param clear  the area the second rail may be laid on.
     */
    public TrackPlan plan(List<Point> path, int startHeight, int endHeight, Area trunk,
                          boolean openStart, boolean openEnd, Area clear) {
        Layout layout = layout(path);
        // A trunk alongside keeps ramps 3 columns from each corner instead of 1.
        int cornerClearance = trunk == null ? 1 : DOUBLE_CORNER_CLEARANCE;
        int[] tubes = HeightProfile.tubeLevels(layout.ground(), layout.water());
        // With sea tubes off, the tubes are erased, so the profile treats all water as bridge.
        if (!seaTubes) {
            Arrays.fill(tubes, HeightProfile.DRY);
        }
        int[] track = HeightProfile.plan(layout.ground(), layout.water(), tubes,
                layout.corner(), startHeight, endHeight, cornerClearance, cutDepth);
        // Fixed tube levels can leave no feasible profile. Clearing the tubes before the retry
        // also stops tubeShores below from marking tubes that the profile ignored.
        if (track == null) {
            // retry without tubes
            Arrays.fill(tubes, HeightProfile.DRY);
            track = HeightProfile.plan(layout.ground(), layout.water(),
                    layout.corner(), startHeight, endHeight, cornerClearance, cutDepth);
        }
        if (track == null) {
            return null;
        }
        // Sections come from the heights first, and tube marking runs before any tunnel is opened.
        TrackPlan line = tubeShores(plan(layout, track), tubes);
        line = openTunnels(line);

        boolean[] bridged = bridgeDoubles(line, clear, openStart, openEnd);
        // bridged stays separate, because it lowers the shortest allowed second rail to
        // MIN_BRIDGE_SECOND_RAIL.
        boolean[] doubled = bridged.clone();
        for (int i = 0; trunk != null && i < line.length(); i++) {
            // Where a trunk runs alongside, the line is doubled even outside the clear area.
            doubled[i] |= trunk.contains(line.x()[i], line.z()[i]);
        }
        return line.withSeconds(secondRails(line, doubled, bridged, openStart, openEnd));
    }

    /**
     * Marks dry blocks below the water surface within each tube run as tube,
     * and carries a tube run on past its ends while the track stays below that
     * surface.
     */
    private static TrackPlan tubeShores(TrackPlan line, int[] tubes) {
        for (int i = 0; i < line.length(); i++) {
            if (tubes[i] == HeightProfile.DRY) {
                continue;
            }
            int last = i;
            // The surface is the highest water in the run; dry islands, being DRY, never raise it.
            int surface = line.water()[i];
            while (last + 1 < line.length() && tubes[last + 1] != HeightProfile.DRY) {
                last++;
                surface = Math.max(surface, line.water()[last]);
            }
            for (int j = i; j <= last; j++) {
                // Dry islands lying below that surface are built as tube too.
                if (line.water()[j] == HeightProfile.DRY && line.track()[j] < surface) {
                    line.sections()[j] = Section.TUBE;
                }
            }
            // Only a run whose end block is already tube carries on onto land.
            if (line.sections()[i] == Section.TUBE) {
                tubeShore(line, i, -1, surface);
            }
            if (line.sections()[last] == Section.TUBE) {
                tubeShore(line, last, 1, surface);
            }
            i = last;
        }
        return line;
    }

    private static void tubeShore(TrackPlan line, int end, int step, int surface) {
        // At most MAX_SHORE_TUBE blocks, stopping at water, at the line's end, or once the track
        // reaches the surface.
        for (int n = 1; n <= MAX_SHORE_TUBE; n++) {
            int i = end + step * n;
            if (i < 0 || i >= line.length() || line.water()[i] != HeightProfile.DRY
                    || line.track()[i] >= surface) {
                return;
            }
            line.sections()[i] = Section.TUBE;
        }
    }

    /**
     * Marks where a second rail follows a bridge or tube run, approaches
     * included, within the clear area. Runs separated by a short stretch of
     * ground count as one.
     */
    private static boolean[] bridgeDoubles(TrackPlan line, Area clear,
                                           boolean openStart, boolean openEnd) {
        int length = line.length();
        List<int[]> runs = new ArrayList<>();
        int start = -1;
        // Running to length closes a run that reaches the last block, since a null section is not
        // a bridge.
        for (int i = 0; i <= length; i++) {
            Section section = i < length ? line.sections()[i] : null;
            boolean bridge = section == Section.BRIDGE || section == Section.TUBE;
            if (bridge && start < 0) {
                start = i;
            } else if (!bridge && start >= 0) {
                int[] previous = runs.isEmpty() ? null : runs.getLast();
                // The blocks between two runs form the gap. Example: a run ending at 20 and one
                // starting at 30 leave a gap of 9, and they join if all 9 blocks are ground.
                if (previous != null && start - previous[1] - 1 <= MAX_BRIDGE_GAP
                        && isGround(line, previous[1] + 1, start - 1)) {
                    previous[1] = i - 1;
                } else {
                    runs.add(new int[]{start, i - 1});
                }
                start = -1;
            }
        }
        boolean[] doubled = new boolean[length];
        for (int[] run : runs) {
            // Runs shorter than MIN_DOUBLE_BRIDGE get no second rail.
            if (run[1] - run[0] + 1 < MIN_DOUBLE_BRIDGE) {
                continue;
            }
            boolean tube = false;
            for (int i = run[0]; i <= run[1]; i++) {
                tube |= line.sections()[i] == Section.TUBE;
            }
            int approach = tube ? TUBE_APPROACH : BRIDGE_APPROACH;
            // A run within STATION_REACH of an open end is doubled right to that end instead of
            // taking a fixed approach.
            int from = openStart && run[0] <= STATION_REACH ? 0 : Math.max(0, run[0] - approach);
            int to = openEnd && length - 1 - run[1] <= STATION_REACH ? length - 1 : Math.min(length - 1, run[1] + approach);
            for (int i = from; i <= to; i++) {
                // Blocks outside the clear area stay single. Overlapping approaches write the same
                // value.
                doubled[i] = clear.contains(line.x()[i], line.z()[i]);
            }
        }
        return doubled;
    }

    private static boolean isGround(TrackPlan line, int first, int last) {
        // An empty range, with first past last, counts as ground.
        for (int i = first; i <= last; i++) {
            Section section = line.sections()[i];
            if (section != Section.FLAT && section != Section.FILL && section != Section.TRENCH) {
                return false;
            }
        }
        return true;
    }

    /** A station track at one height, filled where it would otherwise bridge. */
    public TrackPlan planStation(List<Point> path, int height) {
        Layout layout = layout(path);
        int[] track = new int[layout.x().length];
        Arrays.fill(track, height);
        TrackPlan plan = plan(layout, track);
        for (int i = 0; i < plan.length(); i++) {
            // A station is built solid, so bridge blocks become fill.
            if (plan.sections()[i] == Section.BRIDGE) {
                plan.sections()[i] = Section.FILL;
            }
        }
        return plan;
    }

    /** A station track whose every block lies beside the same block of itself. */
    public TrackPlan planStationSecond(List<Point> path, int height) {
        TrackPlan plan = planStation(path, height);
        int[] beside = new int[plan.length()];
        // Each block's beside index is its own index.
        Arrays.setAll(beside, i -> i);
        return new TrackPlan(plan.x(), plan.z(), plan.track(), plan.ground(),
                plan.water(), plan.corner(), plan.sections(), new int[0], new int[0],
                List.of(), beside, false);
    }

    /** Ground height at the point, or one above the water surface there. */
    public int stationHeight(Point at) {
        TerrainSampler.Column column = terrain.sample(at.x(), at.z());
        // One above the surface over water, so the deck stays dry.
        return column.water() == HeightProfile.DRY ? column.ground() : column.water() + 1;
    }

    @FunctionalInterface
    public interface Area {

        boolean contains(int x, int z);
    }

    /** The route walked block by block, with per-block terrain samples. */
    private record Layout(int[] x, int[] z, boolean[] corner, int[] ground, int[] water) {}

    private Layout layout(List<Point> path) {
        // Consecutive legs share their end point, so the line has one block plus each leg's
        // Manhattan length.
        int length = 1;
        for (int i = 1; i < path.size(); i++) {
            length += distance(path.get(i - 1), path.get(i));
        }
        int[] x = new int[length];
        int[] z = new int[length];
        boolean[] corner = new boolean[length];

        int index = 0;
        x[0] = path.getFirst().x();
        z[0] = path.getFirst().z();

        for (int i = 1; i < path.size(); i++) {
            Point from = path.get(i - 1);
            Point to = path.get(i);
            int stepX = Integer.signum(to.x() - from.x());
            int stepZ = Integer.signum(to.z() - from.z());
            for (int step = 1; step <= distance(from, to); step++) {
                index++;
                x[index] = from.x() + stepX * step;
                z[index] = from.z() + stepZ * step;
            }
            if (i < path.size() - 1) {
                // A point is a corner only when the direction changes there; the first and last
                // blocks never are.
                boolean turns = Integer.signum(path.get(i + 1).x() - to.x()) != stepX
                        || Integer.signum(path.get(i + 1).z() - to.z()) != stepZ;
                if (turns) {
                    corner[index] = true;
                }
            }
        }

        int[] ground = new int[length];
        int[] water = new int[length];
        for (int i = 0; i < length; i++) {
            // Sampled block by block, without the scorer's grid cache.
            TerrainSampler.Column column = terrain.sample(x[i], z[i]);
            ground[i] = column.ground();
            water[i] = column.water();
        }

        return new Layout(x, z, corner, ground, water);
    }

    private TrackPlan plan(Layout layout, int[] track) {
        Section[] sections = new Section[track.length];
        for (int i = 0; i < track.length; i++) {
            // Sections follow from the heights alone; the passes after this adjust them.
            sections[i] = Section.of(track[i], layout.ground()[i], layout.water()[i], cutDepth);
        }
        return new TrackPlan(layout.x(), layout.z(), track, layout.ground(), layout.water(),
                layout.corner(), sections, new int[0], new int[0], List.of(), new int[0], false);
    }

    /**
     * Opens shallow tunnel blocks without rock on both sides, and short
     * shallow tunnel runs, into trenches.
     */
    private TrackPlan openTunnels(TrackPlan line) {
        Section[] sections = line.sections();
        for (int i = 0; i < line.length(); i++) {
            if (sections[i] == Section.TUNNEL
                    && line.ground()[i] - line.track()[i] <= MAX_OPEN_CUT
                    && !coveredAcross(line, i)) {
                sections[i] = Section.TRENCH;
            }
        }
        // Second pass: short runs are opened whole if every block is shallow, even where rock
        // stands beside them.
        for (int i = 0; i < line.length(); i++) {
            if (sections[i] == Section.TUNNEL) {
                int last = i;
                while (last + 1 < line.length() && sections[last + 1] == Section.TUNNEL) {
                    last++;
                }
                boolean shallow = true;
                for (int j = i; j <= last; j++) {
                    shallow &= line.ground()[j] - line.track()[j] <= MAX_OPEN_CUT;
                }
                // Runs of MIN_TUNNEL blocks or more stay closed.
                if (last - i + 1 < MIN_TUNNEL && shallow) {
                    Arrays.fill(sections, i, last + 1, Section.TRENCH);
                }
                i = last;
            }
        }
        return line;
    }

    /** Whether dry ground deeper than the cut stands on both sides of the block. */
    private boolean coveredAcross(TrackPlan line, int i) {
        // The last block takes the direction of the step into it.
        Direction along = line.direction(i < line.length() - 1 ? i : i - 1,
                i < line.length() - 1 ? i + 1 : i);
        Direction left = along.getCounterClockWise();
        // Samples TUNNEL_REACH blocks to the left and to the right of the track.
        for (int side : new int[]{-TUNNEL_REACH, TUNNEL_REACH}) {
            TerrainSampler.Column column = terrain.sample(
                    line.x()[i] + left.getStepX() * side,
                    line.z()[i] + left.getStepZ() * side);
            boolean rock = column.water() == HeightProfile.DRY
                    && column.ground() - line.track()[i] > cutDepth;
            if (!rock) {
                return false;
            }
        }
        return true;
    }

    /**
     * Second rails for each doubled run of the line, switching off where the
     * line is level, straight and on the ground.
     */
    private List<TrackPlan> secondRails(TrackPlan line, boolean[] doubled,
                                        boolean[] bridged, boolean openStart, boolean openEnd) {
        boolean[] split = new boolean[line.length()];
        for (int i = 0; i < line.length(); i++) {
            // Split points are worked out for the whole line before any run is handled.
            split[i] = maySplit(line, i, doubled);
        }
        List<TrackPlan> seconds = new ArrayList<>();
        for (int i = 0; i < line.length(); i++) {
            if (doubled[i]) {
                int last = i;
                while (last + 1 < line.length() && doubled[last + 1]) {
                    last++;
                }
                // An open end counts only for a run that reaches it.
                addSecondRails(line, split, bridged, i, last, seconds, openStart && i == 0, openEnd && last == line.length() - 1);
                i = last;
            }
        }
        return List.copyOf(seconds);
    }

    private static boolean maySplit(TrackPlan line, int i, boolean[] doubled) {
        // The end margin keeps the checks below inside the line. A switch needs the same height
        // and no corner 3 blocks either way, and ground 2 blocks either way.
        if (i < SPLIT_FROM_END || i > line.length() - 1 - SPLIT_FROM_END || !doubled[i]) {
            return false;
        }
        for (int j = i - SPLIT_REACH; j <= i + SPLIT_REACH; j++) {
            if (line.track()[j] != line.track()[i] || line.corner()[j]) {
                return false;
            }
        }
        return isGround(line, i - 2, i + 2);
    }

    private void addSecondRails(TrackPlan line, boolean[] split, boolean[] bridged,
                                int first, int last, List<TrackPlan> seconds,
                                boolean openFrom, boolean openTo) {
        int from = first;
        // Closed ends are pulled inward to the nearest switch point. With none, the range empties
        // and the length check below drops the run.
        while (!openFrom && from <= last && !split[from]) {
            from++;
        }
        int to = last;
        while (!openTo && to >= from && !split[to]) {
            to--;
        }
        boolean overBridge = false;
        for (int i = Math.max(from, 0); i <= to; i++) {
            overBridge |= bridged[i];
        }
        // Runs over a bridge or tube may be as short as 16 blocks; others need 40.
        if (to - from + 1 < (overBridge ? MIN_BRIDGE_SECOND_RAIL : MIN_SECOND_RAIL)) {
            return;
        }
        List<Integer> corners = new ArrayList<>();
        // Only corners strictly inside the range are taken; its end blocks are not split points.
        for (int i = from + 1; i < to; i++) {
            if (line.corner()[i]) {
                corners.add(i);
            }
        }
        List<Point> path = secondPath(line, from, to, corners, openFrom, openTo);
        // a diagonal or too short leg splits the run at a corner, each side tried on its own
        int broken = brokenCorner(path, corners, openFrom ? 0 : 1);
        if (broken < 0) {
            TrackPlan second = secondRail(line, path, from, to, openFrom, openTo);
            if (second != null) {
                seconds.add(second);
                return;
            }
            if (corners.isEmpty()) {
                return;
            }
            // the rail does not fit: split at the first corner instead
            broken = corners.getFirst();
        }
        // Each half leaves out the corner block, so the recursion always shrinks. The sides at the
        // split are treated as closed.
        addSecondRails(line, split, bridged, from, broken - 1, seconds, openFrom, false);
        addSecondRails(line, split, bridged, broken + 1, to, seconds, false, openTo);
    }

    /** The second rail's path two blocks to the left of the first, stepping
     * in to one block at each closed end and cutting each corner across. */
    private static List<Point> secondPath(TrackPlan line, int from, int to,
                                          List<Integer> corners, boolean openFrom, boolean openTo) {
        List<Point> path = new ArrayList<>();
        Direction out = line.direction(from, from + 1).getCounterClockWise();
        if (!openFrom) {
            // A closed start first steps one block out from the line, before running at
            // DOUBLE_TRACK.
            path.add(shifted(line, from, out, 1, null));
        }
        path.add(shifted(line, from, out, DOUBLE_TRACK, null));
        for (int corner : corners) {
            // A corner is shifted left of both legs, which places it at the corner of the offset
            // path.
            path.add(shifted(line, corner, line.direction(corner - 1, corner).getCounterClockWise(), DOUBLE_TRACK,
                    line.direction(corner, corner + 1).getCounterClockWise()));
        }
        Direction in = line.direction(to - 1, to).getCounterClockWise();
        path.add(shifted(line, to, in, DOUBLE_TRACK, null));
        if (!openTo) {
            path.add(shifted(line, to, in, 1, null));
        }
        return path;
    }

    /** Block {@code i} moved {@code distance} blocks towards {@code left}, and
     * as far again towards {@code alsoLeft} when given. */
    private static Point shifted(TrackPlan line, int i, Direction left, int distance,
                                 Direction alsoLeft) {
        int x = line.x()[i] + left.getStepX() * distance;
        int z = line.z()[i] + left.getStepZ() * distance;
        if (alsoLeft != null) {
            x += alsoLeft.getStepX() * distance;
            z += alsoLeft.getStepZ() * distance;
        }
        return new Point(x, z);
    }

    /** The corner at the first diagonal or too short leg of the path, or -1
     * when there is none or no corners at all. */
    private static int brokenCorner(List<Point> path, List<Integer> corners, int start) {
        if (corners.isEmpty()) {
            return -1;
        }
        // There is one more leg than there are corners. A closed end's final step-in leg is not
        // checked.
        for (int k = 0; k <= corners.size(); k++) {
            Point a = path.get(k + start);
            Point b = path.get(k + start + 1);
            int length = Math.abs(b.x() - a.x()) + Math.abs(b.z() - a.z());
            // A leg is diagonal when both coordinates change.
            if ((a.x() != b.x() && a.z() != b.z()) || length < MIN_SECOND_RUN) {
                // The last leg maps to the last corner.
                return corners.get(Math.min(k, corners.size() - 1));
            }
        }
        return -1;
    }

    /** The second rail along the path, taking heights and sections from the
     * first rail block beside it; {@code null} when it climbs more than a block
     * per block or slopes at a corner. */
    private TrackPlan secondRail(TrackPlan line, List<Point> path, int from, int to,
                                 boolean openFrom, boolean openTo) {
        Layout layout = layout(path);
        int length = layout.x().length;
        // first rail index beside each block two to its left
        Map<Long, Integer> besideAt = new HashMap<>();
        for (int i = from; i <= to; i++) {
            // The last block has no forward direction; its backward offset covers it.
            if (i < line.length() - 1) {
                Direction ahead = line.direction(i, i + 1).getCounterClockWise();
                besideAt.put(ChunkPos.asLong(line.x()[i] + ahead.getStepX() * DOUBLE_TRACK,
                        line.z()[i] + ahead.getStepZ() * DOUBLE_TRACK), i);
            }
            if (i > 0) {
                Direction back = line.direction(i - 1, i).getCounterClockWise();
                // putIfAbsent keeps the forward entry where both offsets land on the same block.
                besideAt.putIfAbsent(ChunkPos.asLong(line.x()[i] + back.getStepX() * DOUBLE_TRACK,
                        line.z()[i] + back.getStepZ() * DOUBLE_TRACK), i);
            }
        }

        int[] beside = new int[length];
        int[] track = new int[length];
        Section[] sections = new Section[length];
        int at = from;
        for (int p = 0; p < length; p++) {
            // the last two blocks of a closed end step in beside the end of the run
            boolean stepIn = !openTo && p >= length - 2;
            Integer found = stepIn ? Integer.valueOf(to) : besideAt.get(ChunkPos.asLong(layout.x()[p], layout.z()[p]));
            if ((openFrom || p >= 2) && found != null) {
                // at only moves forward, so heights are taken in line order. The first two blocks
                // of a closed start stay at from.
                at = Math.max(at, found);
            }
            beside[p] = at;
            track[p] = line.track()[at];
            sections[p] = line.sections()[at];
        }
        for (int p = 1; p < length; p++) {
            // A corner block must have level track on both sides.
            boolean slopeAtCorner = layout.corner()[p - 1] && (track[p] != track[p - 1]
                    || p >= 2 && track[p - 2] != track[p - 1]);
            if (Math.abs(track[p] - track[p - 1]) > 1 || slopeAtCorner) {
                return null;
            }
        }
        // Heights and sections come from the first rail; ground and water come from the second
        // rail's own samples.
        return new TrackPlan(layout.x(), layout.z(), track, layout.ground(), layout.water(),
                layout.corner(), sections, new int[0], new int[0], List.of(), beside, false);
    }

    private static int distance(Point a, Point b) {
        return Math.abs(b.x() - a.x()) + Math.abs(b.z() - a.z());
    }
}
