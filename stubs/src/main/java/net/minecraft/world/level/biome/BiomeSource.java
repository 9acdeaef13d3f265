/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** Picks biomes from the terrain height and the temperature: a pure function, safe on any thread. */
public class BiomeSource {
    private final Holder<Biome> ocean;
    private final Holder<Biome> deepOcean;
    private final Holder<Biome> hills;
    /** Land biomes from cold to hot. */
    private final Holder<Biome>[] land;

    @SuppressWarnings("unchecked")
    public BiomeSource(Registry<Biome> biomes) {
        ocean = holder(biomes, Biomes.OCEAN);
        deepOcean = holder(biomes, Biomes.DEEP_OCEAN);
        hills = holder(biomes, Biomes.WINDSWEPT_HILLS);
        land = new Holder[] {holder(biomes, Biomes.SNOWY_PLAINS), holder(biomes, Biomes.TAIGA),
                holder(biomes, Biomes.PLAINS), holder(biomes, Biomes.SAVANNA), holder(biomes, Biomes.DESERT)};
    }

    private static Holder<Biome> holder(Registry<Biome> biomes, ResourceLocation id) {
        return biomes.wrapAsHolder(biomes.get(id));
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        int x = quartX << 2;
        int z = quartZ << 2;
        int height = sampler.height(x, z);
        if (height < Climate.SEA_LEVEL) {
            return height < 40 ? deepOcean : ocean;
        }
        if (height > 125) {
            return hills;
        }
        double t = sampler.temperature(x, z);
        int band = (int) Math.floor((t + 1) * land.length / 2);
        return land[Math.max(0, Math.min(land.length - 1, band))];
    }
}
