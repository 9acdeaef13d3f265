/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.configuration;

import org.bukkit.plugin.PluginLoadOrder;

public interface PluginMeta {
    String getName();

    String getMainClass();

    String getVersion();

    PluginLoadOrder getLoadOrder();
}
