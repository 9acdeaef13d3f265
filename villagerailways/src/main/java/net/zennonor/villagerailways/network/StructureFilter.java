/*
 * Path filter that rejects a route if any segment comes within a margin of a predicted structure's
 * bounding box. accepts takes the route's block extent and widens it by eight chunks on each side.
 * It then asks the predictor for candidate chunks there and tests every structure predicted in
 * them, rejecting on the first hit.
 */
package net.zennonor.villagerailways.network;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.zennonor.villagerailways.structure.PredictedStructure;
import net.zennonor.villagerailways.structure.StructurePredictor;

/** Rejects a route that comes within the margin of a predicted structure's bounding box. */
public class StructureFilter implements NetworkPlanner.PathFilter {

    /** Chunks beyond the path's extent searched for structures. */
    private static final int REACH_CHUNKS = 8;

    private final StructurePredictor obstacles;
    /** Standoff from any structure box, horizontally (blocks). */
    private final int margin;

    public StructureFilter(StructurePredictor obstacles, int margin) {
        this.obstacles = obstacles;
        this.margin = margin;
    }

    /** Every structure predicted in the chunks covering the given block area. */
    public List<PredictedStructure> obstaclesIn(int ax, int az, int bx, int bz) {
        // Block bounds become chunk bounds by >>4 with no extra reach, unlike accepts.
        return obstacles.candidateChunks(ax >> 4, az >> 4, bx >> 4, bz >> 4).stream()
                .flatMap(chunk -> obstacles.predictAt(chunk).stream())
                .toList();
    }

    @Override
    public boolean accepts(List<Point> path) {
        // Starting at the opposite extremes lets the first point set every bound.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Point p : path) {
            minX = Math.min(minX, p.x());
            minZ = Math.min(minZ, p.z());
            maxX = Math.max(maxX, p.x());
            maxZ = Math.max(maxZ, p.z());
        }
        // Padding by 8 chunks (128 blocks) lets structures predicted in chunks outside the route's
        // own span still be tested. A route spanning x 100..300 covers chunks 6..18 and searches
        // -2..26.
        List<ChunkPos> candidates = obstacles.candidateChunks(
                (minX >> 4) - REACH_CHUNKS, (minZ >> 4) - REACH_CHUNKS,
                (maxX >> 4) + REACH_CHUNKS, (maxZ >> 4) + REACH_CHUNKS);
        for (ChunkPos chunk : candidates) {
            for (PredictedStructure predicted : obstacles.predictAt(chunk)) {
                if (crosses(path, predicted.bounds())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean crosses(List<Point> path, BoundingBox box) {
        // A path with fewer than two points has no segments, so it is never reported as crossing.
        for (int i = 1; i < path.size(); i++) {
            Point a = path.get(i - 1);
            Point b = path.get(i);
            // Compares the segment's rectangle with the box widened by the margin, and skips it
            // only when fully on one side. With box x 0..20 and margin 5, a segment reaching x 25
            // hits and one starting at 26 does not.
            if (Math.max(a.x(), b.x()) < box.minX() - margin || Math.min(a.x(), b.x()) > box.maxX() + margin
                    || Math.max(a.z(), b.z()) < box.minZ() - margin || Math.min(a.z(), b.z()) > box.maxZ() + margin) {
                continue;
            }
            return true;
        }
        return false;
    }
}
