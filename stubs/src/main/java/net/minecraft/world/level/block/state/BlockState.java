/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** One state of a block. Each exists once (its block's StateDefinition makes them all), so == compares states. */
public final class BlockState {
    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    private final int index;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, StateDefinition<Block, BlockState> definition, int index) {
        this.owner = owner;
        this.definition = definition;
        this.index = index;
        Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>();
        List<Property<?>> properties = definition.getProperties();
        for (int k = 0; k < properties.size(); k++) {
            map.put(properties.get(k), properties.get(k).getPossibleValues().get(valueIndex(k)));
        }
        this.values = Collections.unmodifiableMap(map);
    }

    private int valueIndex(int position) {
        return index / definition.stride(position)
                % definition.getProperties().get(position).getPossibleValues().size();
    }

    private int position(Property<?> property) {
        int position = definition.indexOf(property);
        if (position < 0) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return position;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    /**
     * Tags are read from the block itself, fixed when it is made, while in the game they come from
     * the block's registry entry and are bound from data packs.
     */
    public boolean is(TagKey<Block> tag) {
        return owner.tags().contains(tag);
    }

    public boolean hasProperty(Property<?> property) {
        return definition.indexOf(property) >= 0;
    }

    public List<Property<?>> getProperties() {
        return definition.getProperties();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return property.getPossibleValues().get(valueIndex(position(property)));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int position = position(property);
        int wanted = property.getPossibleValues().indexOf(value);
        if (wanted < 0) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        return definition.state(index + (wanted - valueIndex(position)) * definition.stride(position));
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    public boolean isAir() {
        return owner.isAir(this);
    }

    /** The 1.20 "legacy solid": full blocks and the larger partial ones (fences, walls, stairs). */
    public boolean isSolid() {
        return owner.isSolid(this);
    }

    public boolean blocksMotion() {
        return owner.isSolid(this);
    }

    public boolean canBeReplaced() {
        return owner.canBeReplaced(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    /**
     * Level and pos are ignored here, so the block decides from state and face alone, while the
     * game tests the support shape it gets from the state at that level and position.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return owner.isFaceSturdy(this, face);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    @Override public String toString() {
        return values.isEmpty() ? owner.toString() : owner + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
