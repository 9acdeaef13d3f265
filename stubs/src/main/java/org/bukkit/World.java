/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit;

import java.util.List;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    /** Mutable: a populator added runs once on each chunk decorated afterwards. */
    List<BlockPopulator> getPopulators();
}
