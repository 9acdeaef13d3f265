/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    public StairBlock(Properties properties) {
        super(properties.with(FACING, HALF, BlockStateProperties.WATERLOGGED));
    }

    /** The slab side (top or bottom after HALF) and the high back (toward FACING) are whole. */
    @Override public boolean isFaceSturdy(BlockState state, Direction face) {
        return face == (state.getValue(HALF) == Half.TOP ? Direction.UP : Direction.DOWN) || face == state.getValue(FACING);
    }
}
