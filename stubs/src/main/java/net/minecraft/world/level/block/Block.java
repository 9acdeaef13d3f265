/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A block: its shape kind, what it needs to stand, its fluid, its state properties and its tags. */
public class Block {
    /** How much of the cell the block fills. */
    public enum Shape {
        AIR, FLUID,
        /** A full cube: solid, every face sturdy. */
        FULL,
        /** Solid and not full, with a centre post that holds lanterns and torches (fences, walls, bars, chains). */
        POST,
        /** Solid and not full (stairs, gates, trapdoors, bamboo). */
        PARTIAL,
        /** Not solid: nothing to stand on (rails, torches, lanterns, signs, plants, cobweb). */
        THIN
    }

    /** What a block needs around it to stay. */
    public enum Support {
        NONE,
        /** A sturdy top below (rails, snow). */
        RIGID_FLOOR,
        /** A centre below (standing torches and signs). */
        CENTER_FLOOR,
        /** A centre above when hanging, else below (lanterns). */
        LANTERN,
        /** A sturdy face behind, against HORIZONTAL_FACING (wall signs and torches). */
        WALL,
        /** Floor, ceiling or wall after ATTACH_FACE (levers, buttons). */
        FACE,
        /** Dirt below (plants). */
        SOIL,
        /** Bamboo soil or bamboo below. */
        STALK,
        /** A sturdy top or another sea plant below (seagrass, kelp). */
        SEA_FLOOR,
        /** A sturdy face on any side (vines, lichen). */
        SIDE,
        /** A log on the HORIZONTAL_FACING side. */
        COCOA
    }

    public static final class Properties {
        private final Shape shape;
        private Support support = Support.NONE;
        private boolean replaceable;
        private Fluid fluid = Fluids.EMPTY;
        private final List<Property<?>> properties = new ArrayList<>();
        private final List<TagKey<Block>> tags = new ArrayList<>();

        private Properties(Shape shape) {
            this.shape = shape;
        }

        public static Properties of(Shape shape) {
            return new Properties(shape);
        }

        public Properties support(Support support) {
            this.support = support;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return this;
        }

        /** Adds state properties, in order. */
        public Properties with(Property<?>... properties) {
            this.properties.addAll(List.of(properties));
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) {
            this.tags.addAll(List.of(tags));
            return this;
        }
    }

    private final Shape shape;
    private final Support support;
    private final boolean replaceable;
    private final Fluid fluid;
    private final Set<TagKey<Block>> tags;
    protected final StateDefinition<Block, BlockState> stateDefinition;

    public Block(Properties properties) {
        this.shape = properties.shape;
        this.support = properties.support;
        this.replaceable = properties.replaceable || shape == Shape.AIR || shape == Shape.FLUID;
        this.fluid = properties.fluid;
        this.tags = Set.copyOf(properties.tags);
        this.stateDefinition = new StateDefinition<>(this, properties.properties, BlockState::new);
    }

    public BlockState defaultBlockState() {
        return stateDefinition.any();
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public Set<TagKey<Block>> tags() {
        return tags;
    }

    public boolean isAir(BlockState state) {
        return shape == Shape.AIR;
    }

    public boolean isSolid(BlockState state) {
        return shape == Shape.FULL || shape == Shape.POST || shape == Shape.PARTIAL;
    }

    public boolean canBeReplaced(BlockState state) {
        return replaceable;
    }

    public FluidState getFluidState(BlockState state) {
        boolean waterlogged = state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED);
        return (waterlogged ? Fluids.WATER : fluid).defaultFluidState();
    }

    /** Whether the face toward that side is whole (things attach to it, rails rest on it). */
    public boolean isFaceSturdy(BlockState state, Direction face) {
        return shape == Shape.FULL;
    }

    /** Whether the middle of that face holds a lantern or torch. */
    public boolean canSupportCenter(BlockState state, Direction face) {
        return isFaceSturdy(state, face) || shape == Shape.POST && face.getAxis() == Direction.Axis.Y;
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return switch (support) {
            case NONE -> true;
            case RIGID_FLOOR -> sturdy(level, pos, Direction.DOWN);
            case CENTER_FLOOR -> center(level, pos, Direction.DOWN);
            case LANTERN -> center(level, pos,
                    state.getValue(BlockStateProperties.HANGING) ? Direction.UP : Direction.DOWN);
            case WALL -> sturdy(level, pos, state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite());
            case FACE -> sturdy(level, pos, switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
                case FLOOR -> Direction.DOWN;
                case CEILING -> Direction.UP;
                case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
            });
            case SOIL -> level.getBlockState(pos.below()).is(BlockTags.DIRT);
            case STALK -> level.getBlockState(pos.below()).is(BlockTags.BAMBOO_PLANTABLE_ON);
            case SEA_FLOOR -> sturdy(level, pos, Direction.DOWN)
                    || level.getBlockState(pos.below()).getBlock().support == Support.SEA_FLOOR;
            case SIDE -> {
                for (Direction side : Direction.values()) {
                    if (sturdy(level, pos, side)) {
                        yield true;
                    }
                }
                yield false;
            }
            case COCOA -> level.getBlockState(pos.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING)))
                    .is(BlockTags.LOGS);
        };
    }

    /** Whether the neighbour on that side turns a sturdy face toward pos. */
    private static boolean sturdy(LevelReader level, BlockPos pos, Direction side) {
        BlockPos at = pos.relative(side);
        return level.getBlockState(at).isFaceSturdy(level, at, side.getOpposite());
    }

    private static boolean center(LevelReader level, BlockPos pos, Direction side) {
        BlockState there = level.getBlockState(pos.relative(side));
        return there.getBlock().canSupportCenter(there, side.getOpposite());
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        return turn(state, rotation::rotate);
    }

    public BlockState mirror(BlockState state, Mirror mirror) {
        return turn(state, mirror::mirror);
    }

    /** Turns every direction the state holds: facings, axes, rail ends and the side booleans. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState turn(BlockState state, UnaryOperator<Direction> turn) {
        BlockState out = state;
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            Property property = entry.getKey();
            Comparable value = entry.getValue();
            if (value instanceof Direction direction) {
                value = turn.apply(direction);
            } else if (value instanceof Direction.Axis axis && axis != Direction.Axis.Y) {
                value = turn.apply(axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH).getAxis();
            } else if (value instanceof RailShape shape) {
                value = shape.turn(turn);
            }
            Property target = property;
            for (Map.Entry<Direction, ?> side : PipeBlock.PROPERTY_BY_DIRECTION.entrySet()) {
                if (side.getValue() == property) {
                    target = PipeBlock.PROPERTY_BY_DIRECTION.get(turn.apply(side.getKey()));
                }
            }
            out = out.setValue(target, value);
        }
        return out;
    }

    @Override public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
