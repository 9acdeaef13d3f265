/* Stand-in for Paper/CraftBukkit: only what Village Railways calls. */
package org.bukkit.craftbukkit.generator;

import net.minecraft.world.level.WorldGenLevel;
import org.bukkit.generator.LimitedRegion;

/** The region a populator may write: the decorated chunk and its eight neighbours. */
public class CraftLimitedRegion implements LimitedRegion {
    private final WorldGenLevel handle;

    public CraftLimitedRegion(WorldGenLevel handle) {
        this.handle = handle;
    }

    public WorldGenLevel getHandle() {
        return handle;
    }
}
