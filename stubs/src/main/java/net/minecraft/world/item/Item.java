/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final String id;

    /** {@code id} is the item's registry path, such as "minecart". */
    public Item(String id) {
        this.id = id;
    }

    @Override public Item asItem() {
        return this;
    }

    @Override public String toString() {
        return id;
    }
}
