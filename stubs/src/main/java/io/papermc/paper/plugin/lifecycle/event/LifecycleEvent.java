/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
