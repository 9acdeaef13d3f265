/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    /**
     * Public here; the game builds it through static factories like createForNormal.
     */
    public ChunkGeneratorStructureState(long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    /** In generation order. */
    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    public long getLevelSeed() {
        return levelSeed;
    }
}
