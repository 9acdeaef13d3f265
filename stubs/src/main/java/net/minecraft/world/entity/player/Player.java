/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** True when the whole stack went into the inventory. */
    public boolean addItem(ItemStack stack) {
        // Unlike the game, which merges into matching stacks and shrinks the stack it is given,
        // this stub only puts the whole stack into an empty slot.
        return inventory.add(stack);
    }

    public abstract boolean hasPermissions(int level);

    public abstract void displayClientMessage(Component message, boolean actionBar);
}
