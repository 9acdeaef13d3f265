/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;

public class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType.Named<>("item_name");
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType.Named<>("map_id");
    public static final DataComponentType<MapDecorations> MAP_DECORATIONS = new DataComponentType.Named<>("map_decorations");
}
