/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/** The level's chunks, in memory only, generated on demand as far as asked. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState generatorState;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, ChunkGeneratorStructureState generatorState,
            RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.generatorState = generatorState;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** The chunk if it is fully generated and loaded; never loads anything. */
    public LevelChunk getChunkNow(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        return chunk != null && chunk.getStatus() == ChunkStatus.FULL ? chunk : null;
    }

    /**
     * Generates the chunk up to {@code status}: structure starts, then terrain, then (for FULL) the level's
     * decorators once, over a region of the chunk and its eight neighbours (which get their terrain first).
     */
    public synchronized ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk == null) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            generator.createStructures(level.registryAccess(), generatorState, randomState, chunk,
                    level.getServer() == null ? null : level.getServer().getStructureManager());
            chunks.put(ChunkPos.asLong(x, z), chunk);
        }
        if (status.isOrAfter(ChunkStatus.NOISE) && !chunk.getStatus().isOrAfter(ChunkStatus.NOISE)) {
            generator.fillFromNoise(chunk, randomState);
            chunk.setStatus(ChunkStatus.NOISE);
        }
        if (status == ChunkStatus.FULL && !chunk.getStatus().isOrAfter(ChunkStatus.FEATURES)) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    getChunk(x + dx, z + dz, ChunkStatus.NOISE);
                }
            }
            chunk.setStatus(ChunkStatus.FEATURES);
            try {
                WorldGenRegion region = new WorldGenRegion(level, chunk.getPos());
                for (BiConsumer<WorldGenLevel, ChunkPos> decorator : level.decorators) {
                    decorator.accept(region, chunk.getPos());
                }
            } finally {
                chunk.setStatus(ChunkStatus.FULL);
            }
        }
        return chunk;
    }
}
