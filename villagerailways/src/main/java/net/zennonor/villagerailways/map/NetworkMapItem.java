/*
 * Builds locked filled maps that show the planner's villages and links instead of terrain, and
 * repaints existing ones. create derives a vanilla scale from the wanted blocks per pixel and
 * stores the map data under a fresh id. When that scale cannot express the exact value, it records
 * the value through NetworkMaps, and redraw reads it back from there. draw paints its layers in a
 * fixed order: background, village footprints, links, then village dots, so each later layer
 * covers the earlier ones.
 */
package net.zennonor.villagerailways.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.zennonor.villagerailways.network.Link;
import net.zennonor.villagerailways.network.NetworkPlanner;
import net.zennonor.villagerailways.network.Point;
import net.zennonor.villagerailways.network.Village;

/**
 * Draws the railway network planner onto maps.
 */
public final class NetworkMapItem {
    /**
     * Half the span in blocks of the starter and station maps; one map then gets ceilDiv(8192,
     * 128) = 64 blocks per pixel.
     */
    public static final int DEFAULT_RADIUS = 4096;

    /** Maps on each side of a station wall. */
    public static final int STATION_WALL = 3;

    /** Pixels on the side of a map. */
    private static final int SIZE = 128;

    /**
     * Packed map color ids; the footprint is the background's color darkened, and trunk links use
     * purple, kept apart from ordinary links.
     */
    private static final byte BACKGROUND = MapColor.SAND.getPackedId(MapColor.Brightness.NORMAL);
    private static final byte FOOTPRINT = MapColor.SAND.getPackedId(MapColor.Brightness.LOW);
    private static final byte VILLAGE = MapColor.COLOR_ORANGE.getPackedId(MapColor.Brightness.HIGH);
    private static final byte PLANNED = MapColor.COLOR_BLACK.getPackedId(MapColor.Brightness.HIGH);
    private static final byte BUILT = MapColor.COLOR_GREEN.getPackedId(MapColor.Brightness.NORMAL);
    private static final byte TRUNK_BUILT = MapColor.COLOR_PURPLE.getPackedId(MapColor.Brightness.LOW);
    private static final byte TRUNK_PLANNED = MapColor.COLOR_PURPLE.getPackedId(MapColor.Brightness.HIGH);
    private static final byte BLOCKED = MapColor.COLOR_RED.getPackedId(MapColor.Brightness.NORMAL);

    /** How many pixels wide the line of the links is. */
    private static final int LINE_WIDTH = 2;

    private NetworkMapItem() {
    }

    /**
     * Creates a map showing the network, centered at {@code (x,z)}, with the fewest blocks per pixel
     * showing at least {@code 2 * radius} blocks.
     */
    public static ItemStack create(
            ServerLevel level, NetworkPlanner planner, int x, int z, int radius)
            throws IOException {
        // A radius of 100 gives ceilDiv(200, 128) = 2 blocks per pixel, so the map shows 256
        // blocks, the smallest width of at least 200.
        return create(level, planner, x, z, Math.ceilDiv(2 * radius, SIZE),
                Component.literal("Railway network"));
    }

    /**
     * Creates a wall of {@code count x count} maps centered at {@code (x,z)}. The maps all have the
     * same number of blocks per pixel, so the adjacent maps line up.
     */
    public static List<ItemStack> wall(
            ServerLevel level, NetworkPlanner planner, int x, int z, int count, int radius)
            throws IOException {
        // The fewest blocks per pixel that show 2 * radius blocks across the wall.
        int blocksPerPixel = Math.ceilDiv(2 * radius, count * SIZE);
        // The blocks one map covers; for the station wall, count 3 and radius 4096 give
        // ceilDiv(8192, 384) = 22 blocks per pixel and 2816 blocks per map.
        int sizeBlocks = blocksPerPixel * SIZE;
        List<ItemStack> maps = new ArrayList<>();
        for (int row = 0; row < count; row++) {
            for (int column = 0; column < count; column++) {
                // The offset of a map's center is (2 * index - (count - 1)) * sizeBlocks / 2: with
                // count 3 that is -1, 0 or 1 map width, and with count 2 it is half a map either
                // way, so the wall's center falls on the seam. Columns run along x and rows along
                // z.
                maps.add(create(level, planner,
                        x + (2 * column - (count - 1)) * sizeBlocks / 2,
                        z + (2 * row - (count - 1)) * sizeBlocks / 2,
                        blocksPerPixel,
                        Component.literal("Railway network, row " + (row + 1)
                                + ", column " + (column + 1))));
            }
        }
        return maps;
    }

    /** A {@linkplain #STATION_WALL} x {@linkplain #STATION_WALL} wall of maps, with the station marked. */
    public static List<ItemStack> stationWall(
            ServerLevel level, NetworkPlanner planner, BlockPos station) throws IOException {
        List<ItemStack> maps = wall(level, planner, station.getX(), station.getZ(),
                STATION_WALL, DEFAULT_RADIUS);
        for (ItemStack map : maps) {
            MapItemSavedData.addTargetDecoration(map, station, "station", MapDecorationTypes.RED_X);
        }
        return maps;
    }

    /** A map of {@code 2 * DEFAULT_RADIUS} blocks, centered at the station. */
    public static ItemStack stationMap(
            ServerLevel level, NetworkPlanner planner, BlockPos station) throws IOException {
        ItemStack map = create(level, planner, station.getX(), station.getZ(), DEFAULT_RADIUS);
        MapItemSavedData.addTargetDecoration(map, station, "station", MapDecorationTypes.RED_X);
        return map;
    }

    /** Draws the network onto an existing map. */
    public static void redraw(ServerLevel level, NetworkPlanner planner, MapId id) {
        MapItemSavedData data = level.getMapData(id);
        if (data == null) {
            return;
        }
        // Zero means the map was never registered, which create only skips when the scale alone
        // gives the blocks per pixel, so 2^scale is then exact.
        int blocksPerPixel = NetworkMaps.blocksPerPixel(id);
        draw(data, planner, blocksPerPixel > 0 ? blocksPerPixel : 1 << data.scale);
    }

    private static ItemStack create(
            ServerLevel level, NetworkPlanner planner, int x, int z, int blocksPerPixel, Component name)
            throws IOException {
        // The floor of log2 of the blocks per pixel, capped at the largest vanilla scale 4: 2
        // gives scale 1, while 22 gives 4 and 64 also gives 4.
        byte scale = (byte) Math.min(4, 31 - Integer.numberOfLeadingZeros(blocksPerPixel));
        MapItemSavedData data = blank(level, x, z, scale);
        MapId id = level.getFreeMapId();
        level.setMapData(id, data);
        // 2 equals 1 << 1 and is not registered, but 22 and 64 differ from 16, so their exact
        // value goes to maps.json for later redraws.
        if (blocksPerPixel != 1 << scale) {
            NetworkMaps.register(id, blocksPerPixel);
        }
        draw(data, planner, blocksPerPixel);
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, id);
        stack.set(DataComponents.ITEM_NAME, name);
        return stack;
    }

    private static void draw(
            MapItemSavedData data, NetworkPlanner planner, int blocksPerPixel) {
        // The corner comes from the real blocks per pixel, not from the scale, so pixel 0 lies 64
        // pixels' worth of blocks from the center: center 0 at 22 blocks per pixel gives -1408.
        int minX = data.centerX - (SIZE / 2) * blocksPerPixel;
        int minZ = data.centerZ - (SIZE / 2) * blocksPerPixel;
        Canvas canvas = new Canvas(data, minX, minZ, blocksPerPixel);
        for (int px = 0; px < SIZE; px++) {
            for (int pz = 0; pz < SIZE; pz++) {
                canvas.setPixel(px, pz, BACKGROUND);
            }
        }
        for (Village village : planner.villages()) {
            // Sampling every blocksPerPixel blocks moves to the next pixel at each step, so the
            // footprint is filled without painting the same pixel over and over.
            for (int bx = village.minX(); bx <= village.maxX(); bx += blocksPerPixel) {
                for (int bz = village.minZ(); bz <= village.maxZ(); bz += blocksPerPixel) {
                    canvas.set(bx, bz, FOOTPRINT, 1);
                }
            }
        }
        for (Link link : planner.links()) {
            byte color = switch (link.status()) {
                case BUILT -> link.trunk() ? TRUNK_BUILT : BUILT;
                case BLOCKED -> BLOCKED;
                case PLANNED -> link.trunk() ? TRUNK_PLANNED : PLANNED;
            };
            List<Point> path = link.path();
            for (int i = 1; i < path.size(); i++) {
                Point from = path.get(i - 1);
                Point to = path.get(i);
                // The loop walks the larger of the two extents one block at a time and paints both
                // ends, since step runs from 0 to steps inclusive.
                int steps = Math.max(Math.abs(to.x() - from.x()), Math.abs(to.z() - from.z()));
                for (int step = 0; step <= steps; step++) {
                    canvas.set(
                            from.x() + Integer.signum(to.x() - from.x()) * step,
                            from.z() + Integer.signum(to.z() - from.z()) * step,
                            color,
                            LINE_WIDTH);
                }
            }
        }
        // Drawn after the links so that the dots stay visible where lines cross a village.
        for (Village village : planner.villages()) {
            // A 3 x 3 dot on the village center.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The offsets are in pixels, not blocks, so the dot keeps its 3 x 3 pixel size
                    // at any blocks per pixel.
                    canvas.setPixel(canvas.pixel(village.center().x(), minX) + dx,
                            canvas.pixel(village.center().z(), minZ) + dz, VILLAGE);
                }
            }
        }
    }

    /** A locked, empty map centered at {@code (x,z)}. */
    private static MapItemSavedData blank(ServerLevel level, int x, int z, byte scale) {
        // The tag holds the fields that MapItemSavedData.load reads; the colors start as 128 x 128
        // zero bytes and are overwritten by draw.
        CompoundTag tag = new CompoundTag();
        tag.put("dimension",
                Level.RESOURCE_KEY_CODEC.encodeStart(NbtOps.INSTANCE, level.dimension())
                        .getOrThrow());
        tag.putInt("xCenter", x);
        tag.putInt("zCenter", z);
        tag.putByte("scale", scale);
        tag.putByteArray("colors", new byte[SIZE * SIZE]);
        tag.putBoolean("trackingPosition", true);
        tag.putBoolean("unlimitedTracking", false);
        // A locked map is not repainted by the game from the terrain, so the drawn network stays.
        tag.putBoolean("locked", true);
        return MapItemSavedData.load(tag, level.registryAccess());
    }

    /** Paints world coordinates onto a map whose corner is at {@code (minX,minZ)}. */
    private record Canvas(MapItemSavedData data, int minX, int minZ, int blocksPerPixel) {
        /** Paints a square of {@code width} pixels on each side, centered at the pixel of {@code (x,z)}. */
        void set(int x, int z, byte color, int width) {
            int px = pixel(x, minX);
            int pz = pixel(z, minZ);
            // Width 2 covers offsets 0 and 1, width 1 covers only 0 and width 3 covers -1 to 1, so
            // even widths grow towards the higher pixels.
            for (int dx = -(width - 1) / 2; dx <= width / 2; dx++) {
                for (int dz = -(width - 1) / 2; dz <= width / 2; dz++) {
                    setPixel(px + dx, pz + dz, color);
                }
            }
        }

        /** The pixel containing {@code block}. */
        int pixel(int block, int min) {
            // floorDiv keeps blocks before the corner negative: one block left of minX at 22
            // blocks per pixel gives -1 rather than 0, and setPixel then drops it.
            return Math.floorDiv(block - min, blocksPerPixel);
        }

        void setPixel(int px, int pz, byte color) {
            // Pixels outside the 128 x 128 grid are skipped without error, so links and villages
            // beyond the edge are cut off.
            if (px >= 0 && px < SIZE && pz >= 0 && pz < SIZE) {
                data.setColor(px, pz, color);
            }
        }
    }
}
