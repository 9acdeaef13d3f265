/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A chunk's blocks (16 x 384 x 16 from y -64, kept in 16-high sections; absent sections are air) and structure starts. */
public abstract class ChunkAccess implements BlockGetter {
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;

    protected final ChunkPos chunkPos;
    private final BlockState[][] sections = new BlockState[HEIGHT >> 4][];
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<Structure, StructureStart> starts = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * New chunks start at structure starts here, while the game's proto-chunks start at the empty
     * status.
     */
    private volatile ChunkStatus status = ChunkStatus.STRUCTURE_STARTS;
    private volatile long inhabitedTime;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public ChunkStatus getStatus() {
        return status;
    }

    public void setStatus(ChunkStatus status) {
        this.status = status;
    }

    @Override public int getMinBuildHeight() {
        return MIN_Y;
    }

    @Override public int getHeight() {
        return HEIGHT;
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    BlockState getBlockState(int x, int y, int z) {
        int i = y - MIN_Y;
        // Below or above the chunk this gives air, while the game's proto-chunk gives void air
        // there.
        if (i < 0 || i >= HEIGHT || sections[i >> 4] == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = sections[i >> 4][index(x, i, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores the state (creating the block entity of an entity block); returns the state it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Outside the height this hands back the given state, while the game's proto-chunk returns
        // void air there.
        if (pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT) {
            return state;
        }
        BlockState old = getBlockState(pos);
        set(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        if (old.getBlock() != state.getBlock()) {
            BlockPos key = pos.immutable();
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntity entity = block.newBlockEntity(key, state);
                if (entity != null) {
                    blockEntities.put(key, entity);
                }
            }
        }
        return old;
    }

    /** Stores a state with no block-entity bookkeeping (terrain). */
    void set(int x, int y, int z, BlockState state) {
        int i = y - MIN_Y;
        BlockState[] section = sections[i >> 4];
        if (section == null) {
            section = sections[i >> 4] = new BlockState[16 * 16 * 16];
        }
        section[index(x, i, z)] = state;
    }

    private static int index(int x, int i, int z) {
        return (i & 15) << 8 | z << 4 | x;
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        synchronized (starts) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(starts));
        }
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void incrementInhabitedTime(long ticks) {
        inhabitedTime += ticks;
    }
}
