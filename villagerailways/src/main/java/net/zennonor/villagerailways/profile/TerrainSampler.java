package net.zennonor.villagerailways.profile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Samples terrain heights from the chunk generator's base columns
 * ({@link ChunkGenerator#getBaseColumn}) rather than from loaded chunks.
 */
public class TerrainSampler {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public record Column(int ground, int water) {}

    public TerrainSampler(ServerLevel level) {
        this.level = level;
        this.generator = level.getChunkSource().getGenerator();
        this.randomState = level.getChunkSource().randomState();
    }

    /**
     * Samples one column. Ground is the height above the top block that blocks
     * motion; water is the height above the top non-air block when that lies higher
     * than the ground, or {@link HeightProfile#DRY} otherwise.
     */
    public Column sample(int x, int z) {
        // The column comes from the generator, so blocks placed or changed in the world are not
        // seen.
        NoiseColumn column = generator.getBaseColumn(x, z, level, randomState);
        // If no block blocks motion, ground stays at the minimum build height.
        int ground = level.getMinBuildHeight();
        int top = level.getMinBuildHeight();
        boolean sawSurface = false;
        // Scans top down and stops at the first block that blocks motion.
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            BlockState state = column.getBlock(y);
            // Any non-air block counts, so a non-solid block other than water above the ground
            // also sets top.
            if (!sawSurface && !state.isAir()) {
                top = y + 1;
                sawSurface = true;
            }
            if (state.blocksMotion()) {
                ground = y + 1;
                break;
            }
        }
        // When the first non-air block is the ground itself, top equals ground and the column is
        // dry.
        return new Column(ground, top > ground ? top : HeightProfile.DRY);
    }

}
