/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

/** The decorations a map stack carries, by id. */
public record MapDecorations(Map<String, Entry> decorations) {
    public static final MapDecorations EMPTY = new MapDecorations(Map.of());

    public MapDecorations withDecoration(String id, Entry entry) {
        Map<String, Entry> copy = new LinkedHashMap<>(decorations);
        copy.put(id, entry);
        // Map.copyOf loses insertion order here; the game's copy keeps it.
        return new MapDecorations(Map.copyOf(copy));
    }

    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
