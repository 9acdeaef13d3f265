/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** The java.util.Random linear congruential generator. */
public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;
    private long seed;

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override public void setSeed(long seed) {
        this.seed = (seed ^ MULTIPLIER) & MASK;
    }

    @Override public int next(int bits) {
        seed = (seed * MULTIPLIER + 0xBL) & MASK;
        return (int) (seed >>> (48 - bits));
    }
}
