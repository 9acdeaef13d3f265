/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Who runs a command: a player (or the console when player is null), where, and with which op level. */
public class CommandSourceStack implements io.papermc.paper.command.brigadier.CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, ServerPlayer player,
            int permissionLevel, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /**
     * broadcastToOps is ignored in this stub; in the game a true value also shows the message to
     * other ops.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }

    /**
     * The game colours a failure red; here only its plain text reaches the output.
     */
    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
