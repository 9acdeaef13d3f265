/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Every state of an owner, made once. State i holds, for the property at position k, the value at
 * (i / stride(k)) % (number of values), so changing one value moves the index by a multiple of the stride.
 */
public final class StateDefinition<O, S> {
    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, int index);
    }

    private final O owner;
    private final List<Property<?>> properties;
    private final int[] strides;
    private final List<S> states;

    public StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.strides = new int[this.properties.size()];
        int count = 1;
        for (int k = strides.length - 1; k >= 0; k--) {
            strides[k] = count;
            count *= this.properties.get(k).getPossibleValues().size();
        }
        List<S> all = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            all.add(factory.create(owner, this, i));
        }
        this.states = List.copyOf(all);
    }

    /** The state with every property at its first value. */
    public S any() {
        return states.getFirst();
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    /** The property with that name, or null. */
    public Property<?> getProperty(String name) {
        for (Property<?> property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /** The position of a property here, or -1. */
    public int indexOf(Property<?> property) {
        for (int k = 0; k < strides.length; k++) {
            if (properties.get(k) == property) {
                return k;
            }
        }
        return -1;
    }

    public int stride(int position) {
        return strides[position];
    }

    public S state(int index) {
        return states.get(index);
    }
}
