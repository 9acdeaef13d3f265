/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /** Every block by id ("minecraft:stone"), with its tags; Blocks registers them here. */
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);

    static {
        // reading a constant initialises Blocks, which fills BLOCK (a no-op while Blocks is already initialising)
        Block air = Blocks.AIR;
    }

    private BuiltInRegistries() {}
}
