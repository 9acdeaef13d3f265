/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Only passed through to structure generation. */
public class StructureTemplateManager {
}
