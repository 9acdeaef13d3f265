/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block;

/** Sand, gravel and concrete powder. */
public abstract class FallingBlock extends Block {
    protected FallingBlock(Properties properties) {
        super(properties);
    }
}
