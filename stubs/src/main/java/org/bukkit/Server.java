/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit;

import java.io.File;
import org.bukkit.plugin.PluginManager;

public interface Server {
    File getWorldContainer();

    PluginManager getPluginManager();
}
