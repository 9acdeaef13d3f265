/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override public byte getId() {
        return TAG_INT;
    }

    @Override public int getAsInt() {
        return value;
    }

    @Override public byte getAsByte() {
        return (byte) value;
    }
}
