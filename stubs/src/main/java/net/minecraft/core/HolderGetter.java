/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
