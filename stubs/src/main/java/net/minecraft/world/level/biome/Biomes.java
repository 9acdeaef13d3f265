/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.biome;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;

/** The biomes of the stand-in overworld. */
public final class Biomes {
    /**
     * In the game these constants are ResourceKey<Biome> values; in this stub they are plain
     * ResourceLocations.
     */
    public static final ResourceLocation OCEAN = id("ocean");
    public static final ResourceLocation DEEP_OCEAN = id("deep_ocean");
    public static final ResourceLocation PLAINS = id("plains");
    public static final ResourceLocation DESERT = id("desert");
    public static final ResourceLocation SAVANNA = id("savanna");
    public static final ResourceLocation SNOWY_PLAINS = id("snowy_plains");
    public static final ResourceLocation TAIGA = id("taiga");
    public static final ResourceLocation WINDSWEPT_HILLS = id("windswept_hills");

    private Biomes() {}

    /**
     * The game loads its biomes and biome tags from data packs, while this stub builds them in
     * code and tags only the two oceans is_ocean.
     */
    public static MappedRegistry<Biome> bootstrap() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(OCEAN, new Biome(true), BiomeTags.IS_OCEAN);
        biomes.register(DEEP_OCEAN, new Biome(true), BiomeTags.IS_OCEAN);
        for (ResourceLocation land : new ResourceLocation[] {PLAINS, SAVANNA, SNOWY_PLAINS, TAIGA, WINDSWEPT_HILLS}) {
            biomes.register(land, new Biome(false));
        }
        biomes.register(DESERT, new Biome(true));
        return biomes;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }
}
