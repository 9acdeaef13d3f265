/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.chunk.status;

/** How far a chunk has been generated. */
public class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 0);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 1);
    /** The world's decorators (populators) are running. */
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 2);
    public static final ChunkStatus FULL = new ChunkStatus("full", 3);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override public String toString() {
        return name;
    }
}
