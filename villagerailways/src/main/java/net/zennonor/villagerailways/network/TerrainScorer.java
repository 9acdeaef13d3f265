package net.zennonor.villagerailways.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.zennonor.villagerailways.profile.HeightProfile;
import net.zennonor.villagerailways.profile.TerrainSampler;

/**
 * Prices a route by the terrain along it: corners, water and valleys add cost.
 *
 * <p>Terrain samples are cached on an 8-block grid.</p>
 */
public class TerrainScorer implements NetworkPlanner.RouteScorer {

    /** Blocks between samples along a segment. */
    private static final int STEP = 16;
    /** Cost of each corner. */
    private static final double CORNER = 120;
    /** Extra cost of a corner standing in water. */
    private static final double CORNER_IN_WATER = 400;
    /** Extra cost per block a corner lies below its surroundings. */
    private static final double CORNER_DIP_PER_BLOCK = 40;
    /** Cost of each sample over water. */
    private static final double WATER_PER_SAMPLE = 6;
    /** Cost per block a sample lies in a valley. */
    private static final double VALLEY_PER_BLOCK = 2;
    /** Samples on either side searched for a valley rim. */
    private static final int REACH = 3;

    private static final int CACHE_LIMIT = 200_000;

    private final TerrainSampler terrain;
    private final Map<Long, TerrainSampler.Column> cache = new ConcurrentHashMap<>();

    public TerrainScorer(ServerLevel level) {
        terrain = new TerrainSampler(level);
    }

    @Override
    public double score(List<Point> path) {
        // Samples are gathered first and read second: whether a point sits in a dip needs the
        // columns around it.
        List<TerrainSampler.Column> columns = new ArrayList<>();
        List<Integer> cornerIndices = new ArrayList<>();
        for (int i = 1; i < path.size(); i++) {
            Point from = path.get(i - 1);
            Point to = path.get(i);
            int length = Math.abs(to.x() - from.x()) + Math.abs(to.z() - from.z());
            // Samples every STEP blocks from the segment start. The segment's end point comes from
            // the corner sample, the next segment or the final sample.
            for (int d = 0; d < length; d += STEP) {
                columns.add(column(from.x() + Integer.signum(to.x() - from.x()) * d,
                        from.z() + Integer.signum(to.z() - from.z()) * d));
            }
            // Only inner points are corners.
            if (i < path.size() - 1) {
                // Recorded before the add, so the index points at the corner's own column.
                cornerIndices.add(columns.size());
                columns.add(column(to.x(), to.z()));
            }
        }
        // The path's last point is sampled once here. A one-point path gives one column; an empty
        // path throws.
        columns.add(column(path.getLast().x(), path.getLast().z()));

        // Corners also pay the water and dip costs below, on top of this flat price.
        double score = CORNER * cornerIndices.size();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).water() != HeightProfile.DRY) {
                score += WATER_PER_SAMPLE;
            }
            // Valleys up to 3 blocks deep are free, and each deeper block costs 2. Corners
            // tolerate only 1 block.
            score += VALLEY_PER_BLOCK * Math.max(0, valleyDepth(columns, i) - 3);
        }
        for (int index : cornerIndices) {
            TerrainSampler.Column corner = columns.get(index);
            if (corner.water() != HeightProfile.DRY) {
                score += CORNER_IN_WATER;
            }
            score += CORNER_DIP_PER_BLOCK * Math.max(0, valleyDepth(columns, index) - 1);
        }
        return score;
    }

    /** Blocks below the lower of the highest ground found within {@link #REACH} samples on either side. */
    private static int valleyDepth(List<TerrainSampler.Column> columns, int index) {
        // MIN_VALUE marks a side with no sample, which only happens at the first or last column.
        int back = Integer.MIN_VALUE;
        int forward = Integer.MIN_VALUE;
        for (int k = Math.max(0, index - REACH); k < index; k++) {
            back = Math.max(back, columns.get(k).ground());
        }
        for (int k = index + 1; k <= Math.min(columns.size() - 1, index + REACH); k++) {
            forward = Math.max(forward, columns.get(k).ground());
        }
        if (back == Integer.MIN_VALUE || forward == Integer.MIN_VALUE) {
            // At an end of the line there is no rim on one side.
            return 0;
        }
        // Negative on a ridge; callers clamp it with Math.max.
        return Math.min(back, forward) - columns.get(index).ground();
    }

    /** The terrain column at the nearest point of the 8-block grid, cached. */
    private TerrainSampler.Column column(int x, int z) {
        // Everything is dropped at once past the limit. The check and the insert are not atomic,
        // so the size can briefly pass it.
        if (cache.size() > CACHE_LIMIT) {
            cache.clear();
        }
        // Rounds to the nearest multiple of 8, ties up. Examples: x -5 gives -8, x -4 gives 0, x
        // 12 gives 16.
        int cellX = Math.floorDiv(x + 4, 8) * 8;
        int cellZ = Math.floorDiv(z + 4, 8) * 8;
        // The key packs the two cell coordinates into one long; it is not a chunk position here.
        return cache.computeIfAbsent(ChunkPos.asLong(cellX, cellZ), key -> terrain.sample(cellX, cellZ));
    }
}
