/*
 * Checks mapitem, mapwall and the map walls in a built station through the player's inventory, the
 * saved map data and the JSON files under world/village_railways. inventory(free) resets the
 * shared player's slots so that each test controls how much room is left, which drives the "no
 * room" replies. maps() and data() find the filled maps and their saved data, and colours() counts
 * the distinct painted colours on one map. The station test also makes sure a wider network run
 * redraws at least one wall map.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** mapitem, mapwall and the station map walls on one server. */
class MapJobsTest extends OneServer {

    /** Empties the inventory, then fills all but {@code free} slots with minecarts. */
    private static List<ItemStack> inventory(int free) {
        // The player's main inventory list, changed in place.
        List<ItemStack> items = server.player().getInventory().items;
        for (int slot = 0; slot < items.size(); slot++) {
            // Slots below size - free get a minecart, the rest are emptied: with 36 slots and free
            // 3, slots 0 to 32 hold carts and 33 to 35 are empty.
            items.set(slot, slot < items.size() - free ? new ItemStack(Items.MINECART) : ItemStack.EMPTY);
        }
        return items;
    }

    private static List<ItemStack> maps() {
        // Keeps slot order, which mapwall uses to pair each map with its row and column.
        return server.player().getInventory().items.stream().filter(stack -> stack.getItem() == Items.FILLED_MAP).toList();
    }

    private static MapItemSavedData data(ItemStack map) {
        // The saved data is looked up by the item's MAP_ID component.
        return server.level().getMapData(map.get(DataComponents.MAP_ID));
    }

    private static int colours(MapItemSavedData data) {
        Set<Byte> colours = new HashSet<>();
        for (byte colour : data.colors) {
            colours.add(colour);
        }
        // Byte 0 marks an unpainted pixel, so it does not count as a colour.
        colours.remove((byte) 0);
        return colours.size();
    }

    @Test
    void mapitem() throws Exception {
        inventory(36);
        // 600 blocks: 10 blocks a pixel, which scale 3 (8) doesn't give.
        assertEquals(List.of("Gave you a map of the railway network"), server.command("villagerailways mapitem 600"));
        ItemStack map = maps().getFirst();
        assertEquals("Railway network", map.get(DataComponents.ITEM_NAME).getString());
        // The map needs at least three distinct painted colours.
        assertTrue(colours(data(map)) >= 3, "colours: " + colours(data(map)));
        String scales = Files.readString(folder.resolve("world/village_railways/maps.json"));
        // maps.json must hold this map's id with 10 blocks a pixel, for example "42":10.
        assertTrue(scales.contains("\"" + map.get(DataComponents.MAP_ID).id() + "\":10"), scales);

        // With no free slot the command refuses and no map reaches the inventory.
        inventory(0);
        assertEquals(List.of("No room in your inventory for the map"), server.command("villagerailways mapitem 600"));
        assertTrue(maps().isEmpty());
    }

    @Test
    void mapwall() {
        inventory(36);
        // Asks for a 2 by 2 wall covering 512 blocks.
        server.command("villagerailways mapwall 2 512");
        List<ItemStack> maps = maps();
        assertEquals(4, maps.size());
        MapItemSavedData first = data(maps.getFirst());
        // One map spans 128 << scale blocks, so scale 2 gives 512.
        int width = 128 << first.scale;
        for (int i = 0; i < 4; i++) {
            // Map i sits at row i / 2 and column i % 2: i = 3 is row 2, column 2, centred one
            // width east and one width south of the first map.
            int row = i / 2;
            int column = i % 2;
            assertEquals("Railway network, row " + (row + 1) + ", column " + (column + 1),
                    maps.get(i).get(DataComponents.ITEM_NAME).getString());
            MapItemSavedData data = data(maps.get(i));
            assertEquals(first.centerX + column * width, data.centerX);
            assertEquals(first.centerZ + row * width, data.centerZ);
        }

        inventory(3);
        // Three free slots for four maps, so three are given and the reply says so.
        assertEquals(List.of("Gave you 3 of 4 maps; no room for the rest"), server.command("villagerailways mapwall 2"));
    }

    @Test
    void stationMapWall() throws Exception {
        // The reply fixes the station's place: 37 blocks at x -407, from z -490 to -526 inclusive.
        assertTrue(server.command("villagerailways station 3").getFirst()
                .startsWith("Station -407 97 -490 to -407 97 -526 (planned): 37 blocks"));
        server.command("tp -407 100 -508");
        // The frames are read only after 200 ticks with the player standing at the station.
        server.tick(200);
        // The box reaches past the station on every side: 13 blocks west, 12 east, 4 beyond z -526
        // and 5 beyond z -490.
        AABB station = new AABB(-420, 90, -530, -395, 110, -485);
        List<GlowItemFrame> frames = server.level().getEntitiesOfClass(GlowItemFrame.class, station);
        assertEquals(10, frames.size());
        List<Integer> ids = new ArrayList<>();
        List<byte[]> before = new ArrayList<>();
        for (GlowItemFrame frame : frames) {
            ItemStack map = frame.getItem();
            ids.add(map.get(DataComponents.MAP_ID).id());
            // Colours are cloned so that the later comparison sees the old pixels and not the live
            // array.
            before.add(data(map).colors.clone());
            MapDecorations.Entry mark = map.get(DataComponents.MAP_DECORATIONS).decorations().get("station");
            // Each frame's map carries a "station" mark on the station's line, at x -407 between
            // its two ends.
            assertTrue(mark.x() == -407 && mark.z() >= -526 && mark.z() <= -490, mark.toString());
        }
        String walls = Files.readString(folder.resolve("world/village_railways/walls.json"));
        // Each id must sit in walls.json as an array element with [ or , before it and , or ]
        // after it, so id 4 is not matched inside 14 or 40.
        assertTrue(ids.stream().allMatch(id -> walls.matches("(?s).*[\\[,]" + id + "[,\\]].*")), walls + " " + ids);

        // Planning around the player may be done by now; 5000 blocks reach squares it leaves out, so lines change.
        Servers.await(server, "villagerailways network 5000", "Planned in ");
        // 41 more ticks pass before the colours are compared again.
        server.tick(41);
        int redrawn = 0;
        for (int i = 0; i < frames.size(); i++) {
            // A frame counts as redrawn when its current colours differ from the copy taken
            // before.
            redrawn += Arrays.equals(before.get(i), server.level().getMapData(new MapId(ids.get(i))).colors) ? 0 : 1;
        }
        assertTrue(redrawn > 0, "no wall map redrawn");
    }
}
