/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface LifecycleEventOwner {
    PluginMeta getPluginMeta();
}
