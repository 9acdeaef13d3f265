/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;

/** The overworld: chunks in memory, players, entities and map data. */
public class ServerLevel extends Level implements WorldGenLevel {
    private static final DimensionType TYPE = new DimensionType(-64, 384);
    private static final int LOAD_RADIUS = 3;
    private static final int INHABIT_RADIUS = 8;

    /** Run once for every chunk generated in full (Bukkit populators go here). */
    public final List<BiConsumer<WorldGenLevel, ChunkPos>> decorators = new CopyOnWriteArrayList<>();

    private final MinecraftServer server;
    private final long seed;
    private final RegistryAccess registryAccess;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();

    public ServerLevel(MinecraftServer server, long seed) {
        super(Level.OVERWORLD);
        this.server = server;
        this.seed = seed;
        MappedRegistry<Biome> biomes = Biomes.bootstrap();
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        ChunkGeneratorStructureState structureState =
                new ChunkGeneratorStructureState(seed, BuiltinStructureSets.bootstrap(structures, biomes));
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(
                Map.of(Registries.BIOME, biomes, Registries.STRUCTURE, structures));
        this.chunkSource = new ServerChunkCache(this, new ChunkGenerator(new BiomeSource(biomes)), structureState,
                new RandomState(seed));
    }

    @Override public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override public ServerLevel getLevel() {
        return this;
    }

    @Override public int getMinBuildHeight() {
        return TYPE.minY();
    }

    @Override public int getHeight() {
        return TYPE.height();
    }

    /** Loads the chunk, generating it in full if needed. */
    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) chunkSource.getChunk(x, z, ChunkStatus.FULL);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        return chunkSource.getChunk(x, z, status);
    }

    private LevelChunk chunkAt(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null ? chunk : getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private boolean outsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub gives plain air, while the game gives void air.
        return outsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : chunkAt(pos).getBlockState(pos);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        return outsideBuildHeight(pos) ? null : chunkAt(pos).getBlockEntity(pos);
    }

    /** Flags are not simulated: the state is stored (and an entity block gets its block entity). */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // No neighbour updates, block-change notices or lighting happen here, whatever the flags;
        // like the game, it returns false when the stored state was already the same.
        return !outsideBuildHeight(pos) && chunkAt(pos).setBlockState(pos, state) != state;
    }

    /** Each tick: loads the chunks near the players and counts inhabited time in loaded chunks around them. */
    public void tickChunks() {
        Set<Long> inhabited = new HashSet<>();
        for (ServerPlayer player : players) {
            int cx = player.getBlockX() >> 4;
            int cz = player.getBlockZ() >> 4;
            for (int dx = -INHABIT_RADIUS; dx <= INHABIT_RADIUS; dx++) {
                for (int dz = -INHABIT_RADIUS; dz <= INHABIT_RADIUS; dz++) {
                    if (Math.abs(dx) <= LOAD_RADIUS && Math.abs(dz) <= LOAD_RADIUS) {
                        // Chunks load synchronously within a fixed radius of three chunks around
                        // each player, where the game uses the server's view distance and its
                        // ticket system.
                        getChunk(cx + dx, cz + dz);
                    }
                    inhabited.add(ChunkPos.asLong(cx + dx, cz + dz));
                }
            }
        }
        for (long key : inhabited) {
            LevelChunk chunk = chunkSource.getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (chunk != null) {
                chunk.incrementInhabitedTime(1);
            }
        }
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public boolean addFreshEntity(Entity entity) {
        // It always adds the entity and returns true, whereas the game refuses an entity whose
        // UUID is already in the level and returns false.
        entities.add(entity);
        return true;
    }

    /** Entities (players included) of the class whose bounding box meets the area. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return Stream.concat(players.stream(), entities.stream())
                .filter(type::isInstance)
                .filter(entity -> entity.getBoundingBox().intersects(area))
                .map(type::cast)
                .toList();
    }

    public MapId getFreeMapId() {
        // The counter lives only in memory, so ids start again from zero with each new level
        // instead of being saved with the world.
        return new MapId(nextMapId.getAndIncrement());
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id, data);
    }

    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id);
    }
}
