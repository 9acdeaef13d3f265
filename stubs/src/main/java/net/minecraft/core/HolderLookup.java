/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** Gives access to the registries (see RegistryAccess). */
    interface Provider {
    }
}
