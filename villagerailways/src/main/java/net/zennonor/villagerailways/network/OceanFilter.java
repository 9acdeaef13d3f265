/*
 * Rejects a path whose longest unbroken stretch of ocean is longer than {@code maxCrossing}
 * blocks. It samples the world generator's biome at sea level every STEP blocks along each
 * segment. The run count carries across corners and goes back to zero at any sample that is not
 * ocean.
 */
package net.zennonor.villagerailways.network;

import java.util.List;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public class OceanFilter implements NetworkPlanner.PathFilter {
    private static final int STEP = 4;

    private final BiomeSource biomes;
    private final Climate.Sampler sampler;
    private final int quartSeaLevel;
    private final int maxCrossing;

    public OceanFilter(ServerLevel level, int maxCrossing) {
        this.maxCrossing = maxCrossing;
        this.sampler = level.getChunkSource().randomState().sampler();
        this.biomes = level.getChunkSource().getGenerator().getBiomeSource();
        // QuartPos.fromBlock turns a block coordinate into a biome coordinate of four blocks, here
        // for sea level height.
        this.quartSeaLevel = QuartPos.fromBlock(level.getChunkSource().getGenerator().getSeaLevel());
    }

    @Override
    public boolean accepts(List<Point> path) {
        int oceanRun = 0;
        for (int i = 1; i < path.size(); i++) {
            Point from = path.get(i - 1);
            Point to = path.get(i);
            int length = Math.abs(to.x() - from.x()) + Math.abs(to.z() - from.z());
            for (int step = 0; step <= length; step += STEP) {
                int x = from.x() + Integer.signum(to.x() - from.x()) * step;
                int z = from.z() + Integer.signum(to.z() - from.z()) * step;
                // Each ocean sample counts as STEP blocks: with {@code maxCrossing} 20, six ocean
                // samples in a row give 24 and reject.
                oceanRun = isOcean(x, z) ? oceanRun + STEP : 0;
                if (oceanRun > maxCrossing) return false;
            }
        }
        return true;
    }

    public boolean isOcean(int x, int z) {
        return biomes.getNoiseBiome(QuartPos.fromBlock(x), quartSeaLevel, QuartPos.fromBlock(z), sampler)
                .is(BiomeTags.IS_OCEAN);
    }
}
