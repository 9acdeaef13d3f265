/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.nbt;

/** The read quota the game passes to its readers; here only the unlimited one exists. */
public final class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    private NbtAccounter() {
    }

    /**
     * No depth limit here; the game's unlimited accounter still caps nesting at 512.
     */
    public static NbtAccounter unlimitedHeap() {
        return UNLIMITED;
    }
}
