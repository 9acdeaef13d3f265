/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
}
