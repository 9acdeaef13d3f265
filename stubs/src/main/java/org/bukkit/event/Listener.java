/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.event;

public interface Listener {
}
