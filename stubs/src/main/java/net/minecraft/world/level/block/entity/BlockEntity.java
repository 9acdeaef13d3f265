/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;

    /**
     * The game's constructor also takes the BlockEntityType.
     */
    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }
}
