/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
