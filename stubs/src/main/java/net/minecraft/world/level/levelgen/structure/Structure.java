/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A jigsaw-like structure: a start piece at the chunk's middle and, for villages, streets with houses. */
public class Structure {
    private final HolderSet<Biome> biomes;
    private final GenerationStep.Decoration step;
    private final String start;
    private final String pool;
    private final int streets;

    /**
     * @param start   the start element, e.g. "village/plains/town_centers/plains_meeting_point"
     * @param pool    the pool of streets and houses, e.g. "village/plains"
     * @param streets the most street segments in each direction (0: the start piece only)
     */
    public Structure(HolderSet<Biome> biomes, GenerationStep.Decoration step, String start, String pool, int streets) {
        this.biomes = biomes;
        this.step = step;
        this.start = start;
        this.pool = pool;
        this.streets = streets;
    }

    public HolderSet<Biome> biomes() {
        return biomes;
    }

    public GenerationStep.Decoration step() {
        return step;
    }

    /** The same answer for the same seed and chunk; an invalid start (never null) where the biome is refused. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        // In the game Structure is abstract and each subclass finds its own generation point; this
        // one always starts at the chunk's middle.
        int x = chunk.getMinBlockX() + 8;
        int z = chunk.getMinBlockZ() + 8;
        int y = generator.getBaseHeight(x, z, heightAccessor, randomState);
        Holder<Biome> biome = biomeSource.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                QuartPos.fromBlock(z), randomState.sampler());
        if (!validBiome.test(biome)) {
            return StructureStart.INVALID_START;
        }
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(seed, chunk.x, chunk.z);
        return new StructureStart(this, chunk, JigsawPlacement.addPieces(start, pool, streets, random, x, z,
                (bx, bz) -> generator.getBaseHeight(bx, bz, heightAccessor, randomState)));
    }
}
