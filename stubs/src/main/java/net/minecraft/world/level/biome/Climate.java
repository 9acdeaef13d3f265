/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.biome;

/** The world's climate and terrain noise: pure functions of the seed, safe on any thread. */
public final class Climate {
    /** Water fills the columns up to this height (exclusive). */
    public static final int SEA_LEVEL = 63;

    private Climate() {}

    public record Sampler(long seed) {
        /** The y of the top solid block of the column. */
        public int height(int x, int z) {
            double continent = fbm(seed + 1, x / 1100.0, z / 1100.0, 3);
            double hills = fbm(seed + 2, x / 280.0, z / 280.0, 4);
            double mountains = fbm(seed + 5, x / 600.0, z / 600.0, 2);
            double valley = Math.abs(fbm(seed + 3, x / 500.0, z / 500.0, 2));
            double land = clamp((continent + 0.2) / 0.2);
            double h = continent < -0.2 ? 61 + (continent + 0.2) * 90 : 61 + (continent + 0.2) * 15;
            h += land * ((hills + 0.3) * 55 + Math.max(0, mountains - 0.15) * 90);
            if (valley < 0.1 && h > 66) {
                double t = 1 - valley / 0.1;
                h -= (h - 66) * land * t * t * (3 - 2 * t);
            }
            return (int) Math.floor(h);
        }

        /** From about -1 (cold) to 1 (hot). */
        public double temperature(int x, int z) {
            return fbm(seed + 4, x / 700.0, z / 700.0, 2) * 2.5;
        }
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Fractal value noise, about -1..1. */
    private static double fbm(long seed, double x, double z, int octaves) {
        double sum = 0;
        double amplitude = 1;
        double total = 0;
        for (int i = 0; i < octaves; i++) {
            sum += amplitude * noise(seed * 31 + i, x, z);
            total += amplitude;
            amplitude *= 0.5;
            x *= 2;
            z *= 2;
        }
        return sum / total;
    }

    private static double noise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double a = lattice(seed, x0, z0) + (lattice(seed, x0 + 1, z0) - lattice(seed, x0, z0)) * fx;
        double b = lattice(seed, x0, z0 + 1) + (lattice(seed, x0 + 1, z0 + 1) - lattice(seed, x0, z0 + 1)) * fx;
        return a + (b - a) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lattice(long seed, int x, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >> 11) * 0x1.0p-52;
    }
}
