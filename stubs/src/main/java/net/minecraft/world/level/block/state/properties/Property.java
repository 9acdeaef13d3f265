/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values; the first value is the blocks' default. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    /** The value as written in structure files and commands, such as "north_south". */
    public abstract String getName(T value);

    public Optional<T> getValue(String valueName) {
        return values.stream().filter(v -> getName(v).equals(valueName)).findFirst();
    }

    @Override public String toString() {
        return name;
    }
}
