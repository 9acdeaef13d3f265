/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.plugin;

/** STARTUP plug-ins are enabled before the worlds load, POSTWORLD ones (the default) after. */
public enum PluginLoadOrder {
    STARTUP, POSTWORLD
}
