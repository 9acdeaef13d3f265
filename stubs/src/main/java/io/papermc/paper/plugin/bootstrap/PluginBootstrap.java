/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
