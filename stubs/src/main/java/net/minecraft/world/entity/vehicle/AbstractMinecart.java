/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A cart: a position that moves with {@code setPos}, carrying its riders; no physics. */
public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(Level level, double x, double y, double z) {
        super(level);
        setPos(x, y, z);
    }

    @Override public float getBbWidth() {
        return 0.98F;
    }

    @Override public float getBbHeight() {
        return 0.7F;
    }
}
