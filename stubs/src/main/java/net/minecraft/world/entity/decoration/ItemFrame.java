/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(Level level, BlockPos pos, Direction facing) {
        super(level, pos, facing);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        setItem(stack, true);
    }

    /** No neighbours to update here: {@code updateNeighbours} changes nothing. */
    public void setItem(ItemStack stack, boolean updateNeighbours) {
        item = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }
}
