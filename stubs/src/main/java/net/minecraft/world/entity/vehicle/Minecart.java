/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.level.Level;

public class Minecart extends AbstractMinecart {
    public Minecart(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
