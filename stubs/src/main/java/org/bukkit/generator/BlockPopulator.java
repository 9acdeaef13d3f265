/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.generator;

import java.util.Random;

public abstract class BlockPopulator {
    /** Called once for each newly decorated chunk; the region is valid only during the call. */
    public void populate(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, LimitedRegion limitedRegion) {
    }
}
