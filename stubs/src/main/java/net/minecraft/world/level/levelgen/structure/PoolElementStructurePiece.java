/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** A piece of a jigsaw structure, made from one pool element. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructurePoolElement element;

    public PoolElementStructurePiece(StructurePoolElement element, BoundingBox boundingBox) {
        super(boundingBox);
        this.element = element;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    @Override public String toString() {
        return "PoolElementStructurePiece{" + element + ", " + boundingBox + "}";
    }
}
