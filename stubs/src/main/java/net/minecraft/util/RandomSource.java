/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** A source of random numbers built on {@link #next(int)}, with java.util.Random's derived methods. */
public interface RandomSource {
    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    void setSeed(long seed);

    /** The next {@code bits} random bits. */
    int next(int bits);

    default int nextInt() {
        return next(32);
    }

    default int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        int r = next(31);
        int m = bound - 1;
        if ((bound & m) == 0) {
            return (int) ((bound * (long) r) >> 31);
        }
        for (int u = r; u - (r = u % bound) + m < 0; u = next(31)) {
            // rejected: retry
        }
        return r;
    }

    default long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    default float nextFloat() {
        return next(24) * 0x1.0p-24f;
    }
}
