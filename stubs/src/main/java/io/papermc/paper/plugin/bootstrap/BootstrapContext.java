/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.bootstrap;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

public interface BootstrapContext extends LifecycleEventOwner {
    LifecycleEventManager<BootstrapContext> getLifecycleManager();

    ComponentLogger getLogger();
}
