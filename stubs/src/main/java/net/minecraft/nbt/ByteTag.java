/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        // Only 0 and 1 are shared here; the game caches every byte value.
        return value == 0 ? ZERO : value == 1 ? ONE : new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    @Override public byte getId() {
        return TAG_BYTE;
    }

    @Override public int getAsInt() {
        return value;
    }

    @Override public byte getAsByte() {
        return value;
    }
}
