/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;

/** Powered and activator rails: straight shapes only. */
public class PoweredRailBlock extends BaseRailBlock {
    public static final EnumProperty<RailShape> SHAPE = BlockStateProperties.RAIL_SHAPE_STRAIGHT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public PoweredRailBlock(Properties properties) {
        super(properties.with(SHAPE, POWERED, BlockStateProperties.WATERLOGGED));
    }

    @Override public Property<RailShape> getShapeProperty() {
        return SHAPE;
    }

    /** As the game does (MC-196102): under CLOCKWISE_180 the flat straight shapes turn as under COUNTERCLOCKWISE_90. */
    @Override public BlockState rotate(BlockState state, Rotation rotation) {
        RailShape shape = state.getValue(SHAPE);
        boolean flat = shape == RailShape.NORTH_SOUTH || shape == RailShape.EAST_WEST;
        return super.rotate(state, rotation == Rotation.CLOCKWISE_180 && flat ? Rotation.COUNTERCLOCKWISE_90 : rotation);
    }
}
