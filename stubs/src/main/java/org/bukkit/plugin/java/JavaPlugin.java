/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * The constructor makes no class loader check, so every field stays null until init runs; Paper's
 * constructor throws unless its own loader created the plug-in.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private LifecycleEventManager<Plugin> lifecycleManager;

    /** Called by {@link PluginClassLoader} right after the plug-in is constructed. */
    final void init(Server server, PluginMeta meta, File dataFolder, LifecycleEventManager<Plugin> lifecycleManager) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.lifecycleManager = lifecycleManager;
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final String getName() { return meta.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Server getServer() { return server; }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycleManager; }
}
