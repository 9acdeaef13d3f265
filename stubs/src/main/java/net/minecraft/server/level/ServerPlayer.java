/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.server.level;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** The op level: 0 for a plain player, 4 for the server's op. */
    public int permissionLevel;
    /** Where chat and action-bar lines to this player go. */
    public Consumer<String> output = System.out::println;
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        output.accept(message.getString());
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        output.accept(actionBar ? "[action bar] " + message.getString() : message.getString());
    }
}
