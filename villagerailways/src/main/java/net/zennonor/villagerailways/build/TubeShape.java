package net.zennonor.villagerailways.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.zennonor.villagerailways.profile.Section;
import net.zennonor.villagerailways.profile.TrackPlan;

/**
 * The shape of a line's tube sections around one chunk: per column the nearest tube section's
 * distance, rail height and ramp, the ribs, and the cells kept open where other track runs beside
 * the tube.
 */
final class TubeShape {
    /** A rib every 5 blocks of a tube run, plus one at the run's last block. */
    static final int RIB_SPACING = 5;
    /** Reach of the tube's columns sideways from the rail. */
    static final int RADIUS = 4;
    /** Clear height above the track near the centre; also the sideways offset of a rib's columns. */
    private static final int COLUMN = 3;

    /** A rib: its centre, the direction toward its left side, its rail's height. */
    record Rib(int x, int z, Direction left, int track) {}

    private final int minX;
    private final int minZ;
    private final int size;
    /** Per column: distance to the nearest tube section's centre ({@code -1}: not tube), its height. */
    private final int[] distance;
    private final int[] track;
    private final int[] index;
    private final boolean[] ramp;
    private final boolean[] rib;
    /** Cells kept open where non-tube track runs next to the tube. */
    private final Set<Long> passage = new HashSet<>();
    private final List<Rib> ribs = new ArrayList<>();

    private TubeShape(ChunkPos chunk, TrackPlan line) {
        // The chunk plus a one-block border ring.
        minX = chunk.getMinBlockX() - 1;
        minZ = chunk.getMinBlockZ() - 1;
        // 16 chunk columns plus the one-block border on each side.
        size = 18;
        distance = new int[size * size];
        track = new int[size * size];
        index = new int[size * size];
        ramp = new boolean[size * size];
        int[] manhattan = new int[size * size];
        Arrays.fill(distance, -1);
        rib = ribs(line);

        // Marks each line index that has a second track's tube section beside it; beside() holds
        // indices into this line.
        boolean[] doubled = new boolean[line.length()];
        for (TrackPlan second : line.seconds()) {
            for (int p = 0; p < second.length(); p++) {
                if (second.sections()[p] == Section.TUBE) {
                    doubled[second.beside()[p]] = true;
                }
            }
        }

        for (int i = 0; i < line.length(); i++) {
            if (line.sections()[i] != Section.TUBE) {
                continue;
            }
            // Where a second track runs in the tube, the centre shifts a block to the left.
            Direction in = i > 0 ? line.direction(i - 1, i) : line.direction(i, i + 1);
            Direction out = i < line.length() - 1 ? line.direction(i, i + 1) : in;
            int shift = doubled[i] ? 1 : 0;
            int x = line.x()[i] + in.getCounterClockWise().getStepX() * shift;
            int z = line.z()[i] + in.getCounterClockWise().getStepZ() * shift;
            // At a bend the shift is applied for both headings, so the centre moves diagonally.
            // For example, heading NORTH then EAST moves it one block west and one block north.
            if (out != in) {
                x += out.getCounterClockWise().getStepX() * shift;
                z += out.getCounterClockWise().getStepZ() * shift;
            }
            // A rib is kept when its centre is within 4 blocks of the grid, which is far enough
            // for its columns, 3 blocks to each side, to land on it.
            if (rib[i] && near(x, z, RADIUS)) {
                ribs.add(new Rib(x, z, out.getCounterClockWise(), line.track()[i]));
            }
            for (int cx = Math.max(x - RADIUS, minX); cx <= Math.min(x + RADIUS, minX + size - 1); cx++) {
                for (int cz = Math.max(z - RADIUS, minZ); cz <= Math.min(z + RADIUS, minZ + size - 1); cz++) {
                    int column = (cx - minX) * size + (cz - minZ);
                    // Each column takes the nearest section by square distance, ties going to the
                    // smaller Manhattan distance.
                    int square = Math.max(Math.abs(cx - x), Math.abs(cz - z));
                    int straight = Math.abs(cx - x) + Math.abs(cz - z);
                    // A later section wins only when it is strictly nearer. On a full tie the
                    // earlier section keeps the column.
                    if (distance[column] < 0 || square < distance[column]
                            || square == distance[column] && straight < manhattan[column]) {
                        distance[column] = square;
                        manhattan[column] = straight;
                        track[column] = line.track()[i];
                        ramp[column] = line.isRamp(i);
                        index[column] = i;
                    }
                }
            }
        }

        addPassage(line);
        for (TrackPlan second : line.seconds()) {
            addPassage(second);
        }
    }

    /** Null when the line has no tube section near the chunk. */
    static TubeShape of(TrackPlan line, ChunkPos chunk) {
        // 6 blocks past the chunk edge: the grid border adds 1 and the tube's reach adds 4, which
        // leaves one block to spare.
        int reach = RADIUS + 2;
        for (int i = 0; i < line.length(); i++) {
            if (line.sections()[i] == Section.TUBE
                    && line.x()[i] >= chunk.getMinBlockX() - reach && line.x()[i] <= chunk.getMaxBlockX() + reach
                    && line.z()[i] >= chunk.getMinBlockZ() - reach && line.z()[i] <= chunk.getMaxBlockZ() + reach) {
                return new TubeShape(chunk, line);
            }
        }
        return null;
    }

    /** Every tube run's first block, every {@link #RIB_SPACING}th block after it and its last block head a rib. */
    private static boolean[] ribs(TrackPlan line) {
        boolean[] ribs = new boolean[line.length()];
        for (int i = 0; i < line.length(); i++) {
            if (line.sections()[i] != Section.TUBE) {
                continue;
            }
            int last = i;
            // Extends to the last block of this unbroken tube run.
            while (last + 1 < line.length() && line.sections()[last + 1] == Section.TUBE) {
                last++;
            }
            // For a run over indices 0..11, ribs go at 0, 5, 10 and 11. For 0..10, the last index
            // is already 10.
            for (int j = i; j <= last; j += RIB_SPACING) {
                ribs[j] = true;
            }
            ribs[last] = true;
            // Jumps past the run; the loop's increment then lands on the first non-tube block.
            i = last;
        }
        return ribs;
    }

    /** Keeps open the cells of non-tube track near the chunk: three wide, three high (five on ramps). */
    private void addPassage(TrackPlan line) {
        for (int j = 0; j < line.length(); j++) {
            // Margin 1 because a passage reaches one block sideways, so track just outside the
            // grid can still open grid cells.
            if (line.sections()[j] == Section.TUBE || !near(line.x()[j], line.z()[j], 1)) {
                continue;
            }
            // At either end of the line the missing heading is taken as the reverse of the known
            // one, which makes the block count as straight.
            Direction back = j > 0 ? line.direction(j, j - 1) : line.direction(j, j + 1).getOpposite();
            Direction ahead = j < line.length() - 1 ? line.direction(j, j + 1) : back.getOpposite();
            int height = line.isRamp(j) ? 5 : 3;
            // Both cross-sections are opened so that both legs of a bend stay clear; on straight
            // track they coincide and the set drops the duplicates.
            for (Direction across : new Direction[] {back.getClockWise(), ahead.getClockWise()}) {
                for (int offset = -1; offset <= 1; offset++) {
                    int x = line.x()[j] + across.getStepX() * offset;
                    int z = line.z()[j] + across.getStepZ() * offset;
                    // Cells from track level up to track + height - 1.
                    for (int y = line.track()[j]; y < line.track()[j] + height; y++) {
                        passage.add(BlockPos.asLong(x, y, z));
                    }
                }
            }
        }
    }

    private boolean near(int x, int z, int margin) {
        return x >= minX - margin && x < minX + size + margin && z >= minZ - margin && z < minZ + size + margin;
    }

    private int column(int x, int z) {
        if (x < minX || x >= minX + size || z < minZ || z >= minZ + size) {
            return -1;
        }
        int column = (x - minX) * size + (z - minZ);
        // -1 both outside the grid and on columns no tube section reached.
        return distance[column] < 0 ? -1 : column;
    }

    /** Whether the column belongs to the tube. */
    boolean covers(int x, int z) {
        return column(x, z) >= 0;
    }

    /** The tube's rail height in the column. */
    int track(int x, int z) {
        // Callers must check covers first. An uncovered column gives index -1 and throws.
        return track[column(x, z)];
    }

    /**
     * Whether the cell is inside the tube: from track level up to {@link #COLUMN} blocks above it
     * within two blocks of the centre, one block less at distance three, one more on ramps.
     */
    boolean inside(int x, int y, int z) {
        int column = column(x, z);
        if (column < 0) {
            return false;
        }
        int d = distance[column];
        int t = track[column];
        int top = ramp[column] ? t + 1 : t;
        // With t = 64 and no ramp, y 64..67 is inside at distance 0..2 and y 64..66 at distance 3.
        // Distance 4 is never inside, so those columns only ever hold wall. A ramp raises each top
        // by one.
        return y >= t && (d <= 2 ? y <= top + COLUMN : d == 3 && y <= top + COLUMN - 1);
    }

    /** Whether the cell is the tube's wall: not inside, not a passage, and next to an inside cell. */
    boolean isWall(int x, int y, int z) {
        if (inside(x, y, z) || passage.contains(BlockPos.asLong(x, y, z))) {
            return false;
        }
        return inside(x, y + 1, z) || inside(x, y - 1, z)
                || inside(x + 1, y, z) || inside(x - 1, y, z)
                || inside(x, y, z + 1) || inside(x, y, z - 1);
    }

    /** The floor under the columns within two blocks of the centre. */
    boolean isFloor(int x, int y, int z) {
        int column = column(x, z);
        return column >= 0 && distance[column] <= 2 && y == track[column] - 1;
    }

    /** Whether the column belongs to a rib section. */
    boolean isRib(int x, int z) {
        int column = column(x, z);
        // index is only read where column() has confirmed a tube section wrote it.
        return column >= 0 && rib[index[column]];
    }

    /** The block above a rib's centre. */
    boolean isRibTop(int x, int y, int z) {
        int column = column(x, z);
        return column >= 0 && rib[index[column]]
                && distance[column] == 0 && y == track[column] + (ramp[column] ? 5 : 4);
    }

    List<Rib> ribs() {
        // This returns the shape's own list, so changes to it show up here.
        return ribs;
    }

    /** The two columns of a rib, {@link #COLUMN} blocks to each side of its centre. */
    static int[][] columns(Rib rib) {
        Direction left = rib.left();
        // For a centre at (10, 20) with left WEST, the columns are (7, 20) and (13, 20).
        return new int[][] {
            {rib.x() + left.getStepX() * COLUMN, rib.z() + left.getStepZ() * COLUMN},
            {rib.x() - left.getStepX() * COLUMN, rib.z() - left.getStepZ() * COLUMN},
        };
    }
}
