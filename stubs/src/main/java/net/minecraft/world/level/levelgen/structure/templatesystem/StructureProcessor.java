/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/**
 * The game's processBlock returns relativeBlockInfo by default.
 */
public abstract class StructureProcessor {
    /**
     * The block to place for {@code relativeBlockInfo} (already at its world position; {@code blockInfo} is the
     * template's own), or null to place nothing.
     */
    public abstract StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo blockInfo, StructureTemplate.StructureBlockInfo relativeBlockInfo,
            StructurePlaceSettings settings);
}
