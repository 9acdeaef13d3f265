/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getAsString() {
        return value;
    }

    @Override public byte getId() {
        return TAG_STRING;
    }

    /**
     * Raw text here; the game's gives the quoted SNBT form.
     */
    @Override public String toString() {
        return value;
    }
}
