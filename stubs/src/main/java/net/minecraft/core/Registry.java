/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    /** The registered holder of a value, with its name and tags. */
    Holder<T> wrapAsHolder(T value);

    HolderGetter<T> asLookup();
}
