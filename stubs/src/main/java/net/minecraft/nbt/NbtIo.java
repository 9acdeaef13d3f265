/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** The game's binary NBT files: gzip around a root compound with an (empty) name. */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /**
     * The accounter is ignored in this stub, so the game's byte quota does not apply; only the
     * depth limit below bounds the input.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            byte type = data.readByte();
            if (type != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            data.readUTF();
            return (CompoundTag) read(type, data, 0);
        }
    }

    private static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_BYTE_ARRAY:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST:
                byte element = in.readByte();
                int count = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) {
                    list.add(read(element, in, depth + 1));
                }
                return list;
            case Tag.TAG_COMPOUND:
                CompoundTag compound = new CompoundTag();
                for (byte next = in.readByte(); next != Tag.TAG_END; next = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, read(next, in, depth + 1));
                }
                return compound;
            // Short, long, float, double, int array and long array tags, which the game reads, end
            // up here.
            default:
                throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
