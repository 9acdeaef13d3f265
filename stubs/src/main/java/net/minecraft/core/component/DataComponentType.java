/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core.component;

public interface DataComponentType<T> {
    /** A component type known by its name. */
    record Named<T>(String name) implements DataComponentType<T> {
        @Override public String toString() {
            return "minecraft:" + name;
        }
    }
}
