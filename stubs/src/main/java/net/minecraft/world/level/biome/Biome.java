/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.biome;

public final class Biome {
    /**
     * The game's Biome has no sandy flag.
     */
    private final boolean sandy;

    public Biome(boolean sandy) {
        this.sandy = sandy;
    }

    /** Whether the ground is sand rather than grass and dirt. */
    public boolean isSandy() {
        return sandy;
    }
}
