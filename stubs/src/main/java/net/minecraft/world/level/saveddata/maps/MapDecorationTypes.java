/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X =
            Holder.direct(new MapDecorationType(ResourceLocation.fromNamespaceAndPath("minecraft", "red_x"), true));
}
