/* Stand-in for Paper/CraftBukkit: only what Village Railways calls. */
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
    private final ServerPlayer handle;

    public CraftPlayer(ServerPlayer handle) {
        this.handle = handle;
    }

    public ServerPlayer getHandle() {
        return handle;
    }
}
