/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package com.destroystokyo.paper.event.server;

import org.bukkit.event.server.ServerEvent;

public class ServerTickEndEvent extends ServerEvent {
    private final int tickNumber;

    public ServerTickEndEvent(int tickNumber) {
        this.tickNumber = tickNumber;
    }

    public int getTickNumber() {
        return tickNumber;
    }
}
