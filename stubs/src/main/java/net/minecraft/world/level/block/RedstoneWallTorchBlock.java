/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block;

/** Hangs on the block behind it; FACING points away from that block. */
public class RedstoneWallTorchBlock extends HorizontalDirectionalBlock {
    public RedstoneWallTorchBlock(Properties properties) {
        super(properties.support(Support.WALL));
    }
}
