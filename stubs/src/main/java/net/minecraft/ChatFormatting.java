/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft;

/** Chat colours. */
public enum ChatFormatting {
    AQUA,
    GRAY,
    GOLD
}
