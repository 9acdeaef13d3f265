/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** A map's centre, scale and 128x128 colours (packed MapColor ids), kept by the level. */
public class MapItemSavedData extends SavedData {
    /**
     * Reads a string id only, falling back to the overworld; the game also accepts legacy numeric
     * ids and throws on an invalid one.
     */
    public static final int SIZE = 128;

    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final byte scale;
    public final boolean locked;
    public byte[] colors = new byte[SIZE * SIZE];

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
            boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
        this.dimension = dimension;
    }

    /** Reads the map as saved in {@code data/map_<id>.dat}; a missing or unreadable dimension means the overworld. */
    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceKey<Level> dimension = Level.OVERWORLD;
        if (tag.get("dimension") instanceof StringTag name) {
            dimension = ResourceKey.create(ResourceKey.createRegistryKey(
                    ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")), ResourceLocation.parse(name.getAsString()));
        }
        byte scale = (byte) Math.clamp(tag.getByte("scale"), 0, 4);
        boolean tracking = !tag.contains("trackingPosition") || tag.getBoolean("trackingPosition");
        MapItemSavedData data = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), scale, tracking,
                tag.getBoolean("unlimitedTracking"), tag.getBoolean("locked"), dimension);
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == SIZE * SIZE) {
            data.colors = colors.clone();
        }
        return data;
    }

    public void setColor(int x, int z, byte color) {
        // This only marks the data dirty, while the game also tells players holding the map which
        // pixels changed.
        if (colors[x + z * SIZE] != color) {
            colors[x + z * SIZE] = color;
            setDirty();
        }
    }

    /** Marks {@code pos} on the stack's map with a decoration under {@code id}. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String id, Holder<MapDecorationType> type) {
        MapDecorations decorations = stack.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY);
        // Unlike the game, this sets no MAP_COLOR component when the decoration type has a map
        // colour.
        stack.set(DataComponents.MAP_DECORATIONS,
                decorations.withDecoration(id, new MapDecorations.Entry(type, pos.getX(), pos.getZ(), 180.0F)));
    }
}
