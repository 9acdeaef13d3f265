/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package com.destroystokyo.paper.event.server;

import org.bukkit.event.server.ServerEvent;

/** Fired at the end of every server tick. */
public class ServerTickEndEvent extends ServerEvent {
}
