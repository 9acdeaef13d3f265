/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.datapack;

import net.kyori.adventure.text.Component;

public interface DiscoveredDatapack {
    String getName();

    Component getTitle();
}
