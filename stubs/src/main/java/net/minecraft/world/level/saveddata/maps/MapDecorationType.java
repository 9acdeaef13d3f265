/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

/**
 * The game's record also has mapColor, explorationMapElement and trackCount.
 */
public record MapDecorationType(ResourceLocation assetId, boolean showOnItemFrame) {
}
