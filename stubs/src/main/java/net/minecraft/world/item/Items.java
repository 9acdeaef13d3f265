/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item("air");
    public static final Item MINECART = new Item("minecart");
    public static final Item FILLED_MAP = new Item("filled_map");
}
