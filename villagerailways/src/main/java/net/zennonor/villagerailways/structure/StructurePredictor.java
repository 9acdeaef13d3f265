/*
 * Predicts where structures start and what their pieces cover by running each structure's own
 * generation code, without placing any blocks. The constructor fixes the filter and the list of
 * random-spread structure sets that can yield a wanted structure. candidateChunks turns a chunk
 * range into the start chunks those sets could pick. predictAt checks each set's placement at a
 * chunk, makes a weighted pick with fallbacks, generates it and converts it to a
 * PredictedStructure. structuresNear combines the two and sorts by distance. Results per chunk go
 * into a concurrent cache, so repeated queries over overlapping areas only generate each chunk
 * once.
 */
package net.zennonor.villagerailways.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * Predicts which structures start at which chunks, and what their pieces look like,
 * by running structure generation without placing any blocks.
 */
public class StructurePredictor {

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState structureState;
    private final RandomState randomState;
    private final Registry<Structure> structures;
    private final Predicate<Holder<Structure>> wanted;
    /**
     * Every entry has a RandomSpreadStructurePlacement because of the constructor filter, which is
     * what lets candidateChunks cast the placement without a check.
     */
    private final List<Holder<StructureSet>> sets;

    /** Structures already predicted, keyed by chunk. */
    private final Map<Long, List<PredictedStructure>> cache = new ConcurrentHashMap<>();

    /**
     * Generator, structure state, random state and registry are all read once from the level's
     * chunk source, so a predictor is tied to one level.
     */
    public StructurePredictor(ServerLevel level, Predicate<Holder<Structure>> wanted) {
        this.level = level;
        this.generator = level.getChunkSource().getGenerator();
        this.structureState = level.getChunkSource().getGeneratorState();
        this.randomState = level.getChunkSource().randomState();
        this.structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        this.wanted = wanted;
        // Only random spread sets that contain at least one wanted structure
        this.sets = structureState.possibleStructureSets().stream()
                .filter(set -> set.value().placement() instanceof RandomSpreadStructurePlacement)
                .filter(set -> set.value().structures().stream()
                        .anyMatch(entry -> wanted.test(entry.structure())))
                .toList();
    }

    /** Predictor for villages. */
    public static StructurePredictor villages(ServerLevel level) {
        return new StructurePredictor(level, structure -> structure.is(StructureTags.VILLAGE));
    }

    /** Predictor for non-village structures generated in the surface structures step. */
    public static StructurePredictor surfaceObstacles(ServerLevel level) {
        return new StructurePredictor(level,
                structure -> !structure.is(StructureTags.VILLAGE)
                        && structure.value().step() == GenerationStep.Decoration.SURFACE_STRUCTURES);
    }

    /** Every wanted structure whose center lies within {@code radius} of {@code center}, nearest first. */
    public List<PredictedStructure> structuresNear(BlockPos center, int radius) {
        // Squared in long because an int would overflow for radii above about 46340 blocks.
        long radiusSq = (long) radius * radius;
        List<PredictedStructure> found = new ArrayList<>();
        ChunkPos centerChunk = new ChunkPos(center);
        // Converts blocks to chunks and adds one to cover the partial chunk at the edge; radius
        // 100 gives 6 + 1 = 7, so a 15 by 15 chunk square around the center chunk is searched.
        int chunkRadius = (radius >> 4) + 1;
        for (ChunkPos candidate : candidateChunks(centerChunk.x - chunkRadius, centerChunk.z - chunkRadius,
                                                  centerChunk.x + chunkRadius, centerChunk.z + chunkRadius)) {
            // The square is wider than the circle, so each prediction is filtered again by the
            // horizontal distance of its center.
            predictAt(candidate).stream()
                    .filter(structure -> horizontalDistanceSq(structure.center(), center) <= radiusSq)
                    .forEach(found::add);
        }
        // The distance is recomputed for each comparison; List.sort is stable, so ties keep the
        // order they were found in.
        found.sort(Comparator.comparingLong(structure -> horizontalDistanceSq(structure.center(), center)));
        return found;
    }

    /** The chunks inside the given range that could hold the start of a wanted structure. */
    public List<ChunkPos> candidateChunks(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        // A set keeps each chunk once even when several structure sets land on it, and keeps
        // first-found order.
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        long seed = structureState.getLevelSeed();
        for (Holder<StructureSet> set : sets) {
            RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) set.value().placement();
            int spacing = placement.spacing();
            // floorDiv keeps negative chunks in the right cell: with spacing 34, chunk -1 is in
            // cell -1, whereas plain division would give cell 0.
            for (int cellX = Math.floorDiv(minChunkX, spacing); cellX <= Math.floorDiv(maxChunkX, spacing); cellX++) {
                for (int cellZ = Math.floorDiv(minChunkZ, spacing); cellZ <= Math.floorDiv(maxChunkZ, spacing); cellZ++) {
                    // Each grid cell yields exactly one potential start chunk, derived from the
                    // seed and the cell's first chunk. Cells at the edge of the range can put that
                    // chunk outside the range, which the next check drops.
                    ChunkPos chunk = placement.getPotentialStructureChunk(seed, cellX * spacing, cellZ * spacing);
                    if (chunk.x >= minChunkX && chunk.x <= maxChunkX
                            && chunk.z >= minChunkZ && chunk.z <= maxChunkZ) {
                        chunks.add(chunk);
                    }
                }
            }
        }
        return new ArrayList<>(chunks);
    }

    /** Structures whose start chunk is {@code chunk}. Cached. */
    public List<PredictedStructure> predictAt(ChunkPos chunk) {
        // computeIfAbsent on the concurrent map stores empty results too, so chunks without a
        // structure are not regenerated on later queries.
        return cache.computeIfAbsent(ChunkPos.asLong(chunk.x, chunk.z), key -> computeAt(chunk));
    }

    /** Whether the given structure matches this predictor's filter. */
    public boolean wants(Structure structure) {
        // Wrapping the raw Structure in a holder lets tag-based filters such as
        // StructureTags.VILLAGE be tested against it.
        return wanted.test(structures.wrapAsHolder(structure));
    }

    private List<PredictedStructure> computeAt(ChunkPos chunk) {
        List<PredictedStructure> found = new ArrayList<>();
        for (Holder<StructureSet> set : sets) {
            // Candidate chunks are only possible starts; this placement check can still reject
            // them.
            if (!set.value().placement().isStructureChunk(structureState, chunk.x, chunk.z)) {
                continue;
            }
            StructureStart start = pickStart(set.value(), chunk);
            // A kept set may also contain unwanted structures, so the picked start is tested
            // against the filter again.
            if (start != null && wants(start.getStructure())) {
                found.add(toPrediction(start, chunk));
            }
        }
        return List.copyOf(found);
    }

    /**
     * The first entry follows the order of the sets list, not distance.
     */
    public Optional<PredictedStructure> firstAt(ChunkPos chunk) {
        return predictAt(chunk).stream().findFirst();
    }

    /** Picks one structure of a weighted set, retrying with the rest when generation fails. */
    private StructureStart pickStart(StructureSet set, ChunkPos chunk) {
        // Copied because failed entries are removed from the list while retrying.
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(set.structures());
        // A single entry needs no weighted roll.
        if (entries.size() == 1) {
            return tryGenerate(entries.getFirst(), chunk);
        }
        // Seeded from the level seed and the chunk coordinates, so the same chunk always produces
        // the same sequence of rolls.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(structureState.getLevelSeed(), chunk.x, chunk.z);
        int totalWeight = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
        while (!entries.isEmpty()) {
            // Weights 3 and 1 give a total of 4. A roll of 2 becomes -1 after the first entry and
            // picks index 0. A roll of 3 becomes 0, then -1, and picks index 1.
            int roll = random.nextInt(totalWeight);
            int index = 0;
            for (StructureSet.StructureSelectionEntry entry : entries) {
                roll -= entry.weight();
                if (roll < 0) {
                    break;
                }
                index++;
            }
            StructureSet.StructureSelectionEntry chosen = entries.get(index);
            StructureStart start = tryGenerate(chosen, chunk);
            if (start != null) {
                return start;
            }
            // Dropping the failed entry and its weight restricts the next roll to the remaining
            // entries.
            entries.remove(index);
            totalWeight -= chosen.weight();
        }
        // Reached only when every entry of the set failed to generate.
        return null;
    }

    private StructureStart tryGenerate(StructureSet.StructureSelectionEntry entry, ChunkPos chunk) {
        Structure structure = entry.structure().value();
        // Generation is limited to the structure's own biome list, so a start in an unsuitable
        // biome comes back invalid.
        StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                randomState, level.getServer().getStructureManager(), structureState.getLevelSeed(), chunk, 0,
                level, structure.biomes()::contains);
        // An invalid start is turned into null so callers can treat "nothing here" uniformly.
        return start.isValid() ? start : null;
    }

    private PredictedStructure toPrediction(StructureStart start, ChunkPos chunk) {
        String name = structures.wrapAsHolder(start.getStructure()).getRegisteredName();
        // The center comes from the first piece's box, not from the whole structure's bounds.
        BlockPos center = start.getPieces().getFirst().getBoundingBox().getCenter();
        List<BoundingBox> buildings = start.getPieces().stream()
                .filter(piece -> !isStreet(piece))
                .map(StructurePiece::getBoundingBox)
                .toList();
        return new PredictedStructure(name, chunk, center, start.getBoundingBox(), buildings);
    }

    /** Street, terminator and villager pieces of jigsaw structures. */
    private static boolean isStreet(StructurePiece piece) {
        if (piece instanceof PoolElementStructurePiece pooled) {
            // The element's string form is searched for pool path fragments; pieces that are not
            // pool elements always count as buildings.
            String element = pooled.getElement().toString();
            return element.contains("/streets/")
                    || element.contains("/terminators/")
                    || element.contains("/villagers/");
        }
        return false;
    }

    private static long horizontalDistanceSq(BlockPos a, BlockPos b) {
        // Widened to long before squaring, so large differences do not overflow the product.
        long dx = a.getX() - b.getX();
        long dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
}
