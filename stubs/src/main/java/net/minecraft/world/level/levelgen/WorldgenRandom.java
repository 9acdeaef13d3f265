/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source with the world-generation seeding helpers. */
public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    @Override public void setSeed(long seed) {
        source.setSeed(seed);
    }

    @Override public int next(int bits) {
        return source.next(bits);
    }

    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }

    public void setLargeFeatureWithSalt(long seed, int x, int z, int salt) {
        setSeed((long) x * 341873128712L + (long) z * 132897987541L + seed + salt);
    }
}
