/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A structure piece in the game's structure file format: size, palette, blocks (entities are not read). */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** A block of the template: its position (template or world, as the caller says), state and block entity data. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompound(i)));
        }
        ListTag blocksTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag block = blocksTag.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    palette.get(block.getInt("state")), block.contains("nbt") ? block.getCompound("nbt") : null));
        }
    }

    /** A template position mirrored (about 0), then rotated about the pivot in XZ, as the game does it. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case NONE -> new BlockPos(x, y, z);
        };
    }

    /** The world box of the placed template. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos first = worldPos(settings, BlockPos.ZERO, origin);
        BlockPos last = worldPos(settings, new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), origin);
        return new BoundingBox(first.getX(), first.getY(), first.getZ(), last.getX(), last.getY(), last.getZ());
    }

    /**
     * Places the template at {@code origin}: each block goes through the processors, is rotated, and is set with
     * the flags if it lies in the settings' box (the level makes block entities such as a dispenser's).
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pos, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo block : blocks) {
            StructureBlockInfo info = new StructureBlockInfo(worldPos(settings, block.pos(), origin), block.state(), block.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                info = processor.processBlock(level, origin, pos, block, info, settings);
                if (info == null) {
                    break;
                }
            }
            if (info != null && (box == null || box.isInside(info.pos()))) {
                level.setBlock(info.pos(), info.state().rotate(settings.getRotation()), flags);
            }
        }
        return true;
    }

    /** The template's blocks of one kind at their world positions, states rotated (no processors, no clip). */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                found.add(new StructureBlockInfo(worldPos(settings, info.pos(), origin),
                        info.state().rotate(settings.getRotation()), info.nbt()));
            }
        }
        return found;
    }

    private static BlockPos worldPos(StructurePlaceSettings settings, BlockPos pos, BlockPos origin) {
        return transform(pos, Mirror.NONE, settings.getRotation(), settings.getRotationPivot()).offset(origin);
    }
}
