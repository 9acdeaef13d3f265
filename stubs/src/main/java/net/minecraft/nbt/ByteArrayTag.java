/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.nbt;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    /** The array itself, not a copy. */
    public byte[] getAsByteArray() {
        return data;
    }

    @Override public byte getId() {
        return TAG_BYTE_ARRAY;
    }
}
