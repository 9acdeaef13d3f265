/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.io.File;
import org.bukkit.Server;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    File getDataFolder();

    Server getServer();

    LifecycleEventManager<Plugin> getLifecycleManager();

    void onEnable();

    void onDisable();
}
