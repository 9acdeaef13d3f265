/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The world as a chunk being decorated sees it: that chunk and its eight neighbours, nothing beyond. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;
    private final ChunkAccess[] chunks = new ChunkAccess[9];

    public WorldGenRegion(ServerLevel level, ChunkPos center) {
        this.level = level;
        this.center = center;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                chunks[(dx + 1) * 3 + dz + 1] = level.getChunkSource().getChunk(center.x + dx, center.z + dz,
                        ChunkStatus.NOISE);
            }
        }
    }

    public ChunkPos getCenter() {
        return center;
    }

    private ChunkAccess chunkAt(BlockPos pos) {
        int dx = (pos.getX() >> 4) - center.x;
        int dz = (pos.getZ() >> 4) - center.z;
        if (Math.abs(dx) > 1 || Math.abs(dz) > 1) {
            throw new IllegalStateException("Requested chunk unavailable during world generation: "
                    + new ChunkPos(pos) + " from the region around " + center);
        }
        return chunks[(dx + 1) * 3 + dz + 1];
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        return chunkAt(pos).getBlockState(pos);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        return chunkAt(pos).getBlockEntity(pos);
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) {
            return false;
        }
        // A write outside the nine chunks throws through chunkAt here, whereas the game logs an
        // error and returns false.
        return chunkAt(pos).setBlockState(pos, state) != state;
    }

    @Override public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override public int getHeight() {
        return level.getHeight();
    }

    @Override public ServerLevel getLevel() {
        return level;
    }
}
