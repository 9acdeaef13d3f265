/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Terrain from {@link Climate.Sampler#height}: stone with bedrock at the bottom, water up to the sea level,
 * sand or dirt and grass on top. Height queries are pure functions, safe on any thread.
 */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public int getSeaLevel() {
        return Climate.SEA_LEVEL;
    }

    /** The y of the column's top solid block, kept inside the build height. */
    private static int surface(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int height = randomState.sampler().height(x, z);
        return Math.max(level.getMinBuildHeight() + 1, Math.min(level.getMaxBuildHeight() - 2, height));
    }

    /** The first free y above the ground of the column (water does not count as ground). */
    public int getBaseHeight(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        return surface(x, z, level, randomState) + 1;
    }

    /** The column before surface rules: stone, then water up to the sea level. */
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int min = level.getMinBuildHeight();
        int ground = surface(x, z, level, randomState);
        BlockState[] column = new BlockState[Math.max(ground, getSeaLevel() - 1) - min + 1];
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        for (int i = 0; i < column.length; i++) {
            column[i] = i + min <= ground ? stone : water;
        }
        return new NoiseColumn(min, column);
    }

    /** Fills the chunk's terrain. */
    public void fillFromNoise(ChunkAccess chunk, RandomState randomState) {
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        int minY = chunk.getMinBuildHeight();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunk.getPos().getMinBlockX() + lx;
                int z = chunk.getPos().getMinBlockZ() + lz;
                int ground = surface(x, z, chunk, randomState);
                boolean sandy = ground < getSeaLevel() + 1 || biomeSource.getNoiseBiome(x >> 2, ground >> 2, z >> 2,
                        randomState.sampler()).value().isSandy();
                BlockState fill = (sandy ? Blocks.SAND : Blocks.DIRT).defaultBlockState();
                BlockState top = (sandy ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
                chunk.set(lx, minY, lz, bedrock);
                for (int y = minY + 1; y <= ground; y++) {
                    chunk.set(lx, y, lz, y == ground ? top : y > ground - 4 ? fill : stone);
                }
                for (int y = ground + 1; y < getSeaLevel(); y++) {
                    chunk.set(lx, y, lz, water);
                }
            }
        }
    }

    /**
     * Starts the structures of the chunk, set by set: where the set's placement allows, the set's entries are
     * tried in a weighted random order (large-feature seed of the chunk) until one generates.
     */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
            RandomState randomState, ChunkAccess chunk, StructureTemplateManager templates) {
        ChunkPos pos = chunk.getPos();
        for (Holder<StructureSet> holder : state.possibleStructureSets()) {
            StructureSet set = holder.value();
            if (!set.placement().isStructureChunk(state, pos.x, pos.z)) {
                continue;
            }
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(set.structures());
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(state.getLevelSeed(), pos.x, pos.z);
            while (!entries.isEmpty()) {
                StructureSet.StructureSelectionEntry chosen = pick(entries, random);
                if (tryGenerate(chosen, registryAccess, state, randomState, chunk, templates)) {
                    break;
                }
                entries.remove(chosen);
            }
        }
    }

    /** A weighted random entry. */
    private static StructureSet.StructureSelectionEntry pick(List<StructureSet.StructureSelectionEntry> entries,
            RandomSource random) {
        int roll = random.nextInt(entries.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum());
        for (StructureSet.StructureSelectionEntry entry : entries) {
            roll -= entry.weight();
            if (roll < 0) {
                return entry;
            }
        }
        throw new IllegalStateException("weights changed while picking");
    }

    private boolean tryGenerate(StructureSet.StructureSelectionEntry entry, RegistryAccess registryAccess,
            ChunkGeneratorStructureState state, RandomState randomState, ChunkAccess chunk,
            StructureTemplateManager templates) {
        Structure structure = entry.structure().value();
        StructureStart start = structure.generate(registryAccess, this, biomeSource, randomState, templates,
                state.getLevelSeed(), chunk.getPos(), 0, chunk, structure.biomes()::contains);
        if (start.isValid()) {
            chunk.setStartForStructure(structure, start);
            return true;
        }
        return false;
    }
}
