package net.zennonor.villagerailways.build;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.zennonor.villagerailways.network.Point;
import net.zennonor.villagerailways.profile.HeightProfile;
import net.zennonor.villagerailways.profile.Section;
import net.zennonor.villagerailways.profile.TerrainSampler;
import net.zennonor.villagerailways.profile.TrackPlan;

/**
 * Decides where a line may have a halt. {@link #SPACING} is the spacing along open land. Beside a
 * tunnel longer than {@link #LONG_TUNNEL} blocks, {@link #halts(TrackPlan, Terrain, NearLine)}
 * also tries to place one near each end, from {@link #PORTAL_NEAREST} to {@link #PORTAL_FARTHEST}
 * blocks out, kept {@link #PORTAL_SPACING} apart from the other halts.
 *
 * <p>Deterministic over its inputs.
 */
public final class HaltPlanner {
    /** Spacing in blocks between halts along open land. */
    static final int SPACING = 800;
    static final int OTHER_LINE_CLEARANCE = 16;
    /** Minimum distance in blocks between two open-land halts, and from the line's ends. */
    static final int STATION_DISTANCE = 300;
    /** Tunnel runs longer than this get halts near their ends. */
    static final int LONG_TUNNEL = 200;

    /** How far from a tunnel end the search for a halt starts and where it gives up. */
    private static final int PORTAL_NEAREST = 10;
    private static final int PORTAL_FARTHEST = 100;

    /** Minimum gap between a tunnel halt and any other halt, and from the line's ends. */
    private static final int PORTAL_SPACING = 40;

    /** Platform reaches four blocks each way from the stop block. */
    static final int HALF_LENGTH = 4;
    /** Depth in blocks of the platform beside the track. */
    static final int DEPTH = HALF_LENGTH + 3;

    /** Largest ground rise or drop beside an open platform. */
    private static final int MAX_GROUND_STEP = 2;

    /** Largest ground rise beside a platform next to a tunnel. */
    private static final int MAX_CUT = 6;

    private HaltPlanner() {}

    /**
     * Halt indices (into the plan's blocks), sorted: a halt near each end of every long tunnel where
     * one fits, plus open-land halts every {@link #SPACING} blocks kept {@link #STATION_DISTANCE}
     * from the others.
     */
    public static int[] halts(TrackPlan plan, Terrain terrain, NearLine nearLine) {
        List<Integer> halts = new ArrayList<>();

        // Start index of the tunnel run being walked, or -1 outside one. The loop runs on to i ==
        // length, where tunnel is false, so a run that reaches the last block is still closed.
        int run = -1;
        for (int i = 0; i <= plan.length(); i++) {
            boolean tunnel = i < plan.length() && plan.sections()[i] == Section.TUNNEL;
            if (tunnel && run < 0) {
                run = i;
            } else if (!tunnel && run >= 0) {
                // i - run is the run's length. A run from 100 up to 350 has 250 blocks and
                // qualifies. run is its first tunnel block and i - 1 its last, so outward -1
                // searches before the run and +1 after it.
                if (i - run > LONG_TUNNEL) {
                    addPortalHalt(plan, run, -1, terrain, nearLine, halts);
                    addPortalHalt(plan, i - 1, 1, terrain, nearLine, halts);
                }
                run = -1;
            }
        }

        // The count starts part-way, at a hash of the first block reduced to 0..399, which shifts
        // where each line's halts fall. With x 10 and z 5 the start is 315, so the first halt
        // needs 485 more counted blocks. floorMod keeps the start non-negative for negative
        // coordinates.
        int distance = Math.floorMod(plan.x()[0] * 31 + plan.z()[0], SPACING / 2);
        // Open-land halts stay STATION_DISTANCE from both ends, so a line of 600 blocks or fewer
        // gets none.
        for (int i = STATION_DISTANCE; i < plan.length() - STATION_DISTANCE; i++) {
            Section section = plan.sections()[i];
            // Tunnel, bridge and tube blocks are not counted, so SPACING measures open land only.
            if (section != Section.TUNNEL && section != Section.BRIDGE && section != Section.TUBE) {
                distance++;
            }
            // distance is not reset when a block fails, so every following block is tried until
            // one fits. Portal halts are already in the list, so open-land halts also keep
            // STATION_DISTANCE from them.
            if (distance >= SPACING && farFrom(halts, i, STATION_DISTANCE) && fits(plan, i, terrain, nearLine, false)) {
                halts.add(i);
                distance = 0;
            }
        }
        // Portal halts were added first and out of order, hence the sort.
        return halts.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /** Walks away from a tunnel end to the first position a halt fits and adds it there, if it is
     *  at least {@link #PORTAL_SPACING} from every halt already chosen. */
    private static void addPortalHalt(TrackPlan plan, int portal, int outward, Terrain terrain,
                                      NearLine nearLine, List<Integer> halts) {
        for (int step = PORTAL_NEAREST; step <= PORTAL_FARTHEST; step++) {
            int i = portal + outward * step;
            // Steps only move further out, so once past these bounds no later step can qualify.
            // The bounds keep a tunnel halt PORTAL_SPACING from the line's ends.
            if (i < PORTAL_SPACING || i >= plan.length() - PORTAL_SPACING) {
                return;
            }
            // Only the first fitting position counts. If it is too near an existing halt, the
            // search ends with no halt instead of moving on.
            if (fits(plan, i, terrain, nearLine, true)) {
                if (farFrom(halts, i, PORTAL_SPACING)) {
                    halts.add(i);
                }
                return;
            }
        }
    }

    private static boolean farFrom(List<Integer> halts, int i, int distance) {
        for (int halt : halts) {
            // Strict comparison: a halt exactly distance blocks away is far enough.
            if (Math.abs(halt - i) < distance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a platform centred on block {@code i} fits: straight track at one level on flat or
     * filled ground, no bridge or tube nearby, dry ground close to the track's level beside it, and
     * no other line there. Next to a tunnel, trench sections and a deeper cut are allowed too.
     */
    static boolean fits(TrackPlan plan, int i, Terrain terrain, NearLine nearLine, boolean tunnelled) {
        // The checks below read blocks i - 5 to i + 5, so those must exist.
        if (i - HALF_LENGTH - 1 < 0 || i + HALF_LENGTH + 1 >= plan.length()) {
            return false;
        }
        int track = plan.track()[i];
        // A bridge or tube within 20 blocks either way rules the spot out, even well beyond the
        // platform.
        for (int j = Math.max(0, i - 20); j <= Math.min(plan.length() - 1, i + 20); j++) {
            if (plan.sections()[j] == Section.BRIDGE || plan.sections()[j] == Section.TUBE) {
                return false;
            }
        }
        // All eleven blocks from i - 5 to i + 5 must be straight, at the stop block's height, and
        // on flat or filled ground (trench too beside a tunnel).
        for (int j = i - HALF_LENGTH - 1; j <= i + HALF_LENGTH + 1; j++) {
            Section section = plan.sections()[j];
            boolean flatGround = section == Section.FLAT || section == Section.FILL
                    || tunnelled && section == Section.TRENCH;
            if (plan.corner()[j] || plan.track()[j] != track || !flatGround) {
                return false;
            }
        }
        Direction along = plan.direction(i, i + 1);
        Direction side = platformSide(plan, i);
        // A sparse 3 by 3 grid of nine columns: u is -4, 0 and 4 along the track, and v is 1, 4
        // and 7 out from it.
        for (int u = -HALF_LENGTH; u <= HALF_LENGTH; u += 4) {
            for (int v = 1; v <= DEPTH; v += 3) {
                TerrainSampler.Column column = terrain.sample(
                        plan.x()[i] + along.getStepX() * u + side.getStepX() * v,
                        plan.z()[i] + along.getStepZ() * u + side.getStepZ() * v);
                // A positive rise means the ground is above the track. The allowed range is -2 to
                // 2 in the open and -2 to 6 beside a tunnel.
                int rise = column.ground() - track;
                if (column.water() != HeightProfile.DRY
                        || rise < -MAX_GROUND_STEP || rise > (tunnelled ? MAX_CUT : MAX_GROUND_STEP)) {
                    return false;
                }
            }
        }
        // Probe the middle of the platform for another line.
        int centreX = plan.x()[i] + side.getStepX() * DEPTH / 2;
        // The step is multiplied before the division, so the probe sits 3 blocks out on either
        // side: 7 / 2 and -7 / 2 both truncate to magnitude 3.
        int centreZ = plan.z()[i] + side.getStepZ() * DEPTH / 2;
        return !nearLine.test(centreX, centreZ);
    }

    /** Horizontal direction from the track toward the platform, at block {@code i}. */
    static Direction platformSide(TrackPlan plan, int i) {
        // At block 0 there is no previous block, so the reversed heading to block 1 is used.
        // Counter-clockwise of the backward heading is the right-hand side when facing toward
        // higher indices.
        Direction back = i > 0 ? plan.direction(i, i - 1) : plan.direction(i, i + 1).getOpposite();
        return back.getCounterClockWise();
    }

    /**
     * Whether the axis-aligned polyline {@code path} passes within {@code clearance} blocks of
     * ({@code x}, {@code z}).
     */
    public static boolean passesNear(List<Point> path, int x, int z, int clearance) {
        // A path with fewer than two points has no segments and never counts as passing near.
        for (int k = 1; k < path.size(); k++) {
            Point from = path.get(k - 1);
            Point to = path.get(k);
            // Clamping onto the segment's bounding box gives the nearest point, because for an
            // axis-aligned segment that box is the segment itself.
            int nearestX = Math.clamp(x, Math.min(from.x(), to.x()), Math.max(from.x(), to.x()));
            int nearestZ = Math.clamp(z, Math.min(from.z(), to.z()), Math.max(from.z(), to.z()));
            // Squared distances are taken in long so that large coordinates and clearances cannot
            // overflow int.
            long dx = x - nearestX;
            long dz = z - nearestZ;
            if (dx * dx + dz * dz <= (long) clearance * clearance) {
                return true;
            }
        }
        return false;
    }

    /** Samples the terrain column at a horizontal position. */
    @FunctionalInterface
    public interface Terrain {
        TerrainSampler.Column sample(int x, int z);
    }

    /** Whether a horizontal position is near another line. */
    @FunctionalInterface
    public interface NearLine {
        boolean test(int x, int z);
    }
}
