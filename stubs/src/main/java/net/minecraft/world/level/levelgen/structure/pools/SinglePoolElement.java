/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.ResourceLocation;

/** A pool element made of one structure template, named by its id. */
public class SinglePoolElement extends StructurePoolElement {
    private final ResourceLocation template;

    public SinglePoolElement(ResourceLocation template) {
        this.template = template;
    }

    @Override public String toString() {
        return "Single[Left[" + template + "]]";
    }
}
