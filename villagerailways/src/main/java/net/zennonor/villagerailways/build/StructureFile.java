package net.zennonor.villagerailways.build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A structure piece shipped in the jar ({@code data/village_railways/structure/<name>.nbt}), read once
 * both as a block grid and as a game template. Generation threads share the caches.
 */
final class StructureFile {
    private static final Map<String, StructureFile> FILES = new ConcurrentHashMap<>();
    private static final Map<String, StructureTemplate> TEMPLATES = new ConcurrentHashMap<>();

    final int sizeX;
    final int sizeY;
    final int sizeZ;
    /** States by cell; null where the piece has no block. */
    private final BlockState[] states;

    private StructureFile(int sizeX, int sizeY, int sizeZ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.states = new BlockState[sizeX * sizeY * sizeZ];
    }

    static StructureFile load(String name) {
        // computeIfAbsent on the concurrent map parses each name at most once, even when
        // generation threads ask together. A read that throws leaves no entry, so a later call
        // tries again.
        return FILES.computeIfAbsent(name, StructureFile::grid);
    }

    static StructureTemplate template(String name) {
        return TEMPLATES.computeIfAbsent(name, key -> {
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK.asLookup(), read(key));
            return template;
        });
    }

    /** The state at a cell, or null where the piece has no block (no entry, or structure void). */
    BlockState get(int x, int y, int z) {
        // Cells are laid out x fastest, then z, then y, and grid() must write them in the same
        // order. With sizeX 5 and sizeZ 3, cell (1, 2, 1) sits at (2 * 3 + 1) * 5 + 1 = 36.
        return states[(y * sizeZ + z) * sizeX + x];
    }

    /** The rotation that carries the file's +X (east) onto {@code direction}. */
    static Rotation rotationTo(Direction direction) {
        // SOUTH is east turned a quarter clockwise, and EAST itself falls through to no rotation.
        return switch (direction) {
            case SOUTH -> Rotation.CLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_180;
            case NORTH -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Orients a file state into the frame file +X to {@code along}, file +Z to {@code away}: a rotation when
     * {@code away} is clockwise of {@code along}, a reflection first otherwise.
     */
    static BlockState transform(BlockState state, Direction along, Direction away) {
        // The mirror has to come before the rotation. Along EAST with away SOUTH needs no mirror
        // and no turn. Along EAST with away NORTH is a pure reflection.
        BlockState turned = away == along.getClockWise() ? state : state.mirror(Mirror.LEFT_RIGHT);
        return turned.rotate(rotationTo(along));
    }

    private static StructureFile grid(String name) {
        CompoundTag tag = read(name);
        ListTag size = tag.getList("size", Tag.TAG_INT);
        StructureFile file = new StructureFile(size.getInt(0), size.getInt(1), size.getInt(2));

        HolderGetter<Block> blocks = BuiltInRegistries.BLOCK.asLookup();
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) {
            // Palette index i is the value that each "blocks" entry names in its "state" field.
            states[i] = NbtUtils.readBlockState(blocks, palette.getCompound(i));
        }

        ListTag cells = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < cells.size(); i++) {
            CompoundTag cell = cells.getCompound(i);
            ListTag pos = cell.getList("pos", Tag.TAG_INT);
            BlockState state = states[cell.getInt("state")];
            if (!state.is(Blocks.STRUCTURE_VOID)) {
                // This uses the same index order as get(). Structure void cells stay null, so they
                // read as having no block.
                file.states[(pos.getInt(1) * file.sizeZ + pos.getInt(2)) * file.sizeX + pos.getInt(0)] = state;
            }
        }
        return file;
    }

    private static CompoundTag read(String name) {
        String path = "/data/village_railways/structure/" + name + ".nbt";
        try (InputStream in = StructureFile.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource rather than throwing.
            if (in == null) {
                throw new IllegalStateException("Missing structure piece " + path);
            }
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new IllegalStateException("Could not read structure piece " + path, e);
        }
    }
}
