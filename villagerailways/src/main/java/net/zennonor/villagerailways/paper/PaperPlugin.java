package net.zennonor.villagerailways.paper;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.zennonor.villagerailways.Platform;
import net.zennonor.villagerailways.VillageRailways;

import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.generator.CraftLimitedRegion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper entry point. Builds the core's {@link Platform} from Bukkit services, then
 * bridges each Bukkit event to the matching {@link VillageRailways} hook.
 *
 *  - {@link WorldInitEvent} loads the overworld into the core and adds a
 *    {@link BlockPopulator} that hands {@link VillageRailways#decorate} each
 *    populated chunk through the handle of Bukkit's {@link LimitedRegion}.
 *  - {@link WorldSaveEvent} runs the core's save hook for the overworld only.
 *  - {@link PlayerJoinEvent}/{@link ServerTickEndEvent} are handled by this
 *    plugin as a Bukkit {@link org.bukkit.event.Listener}.
 *  - Commands hook Brigadier via the Paper
 *    {@link io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents#COMMANDS} lifecycle event.
 */
public final class PaperPlugin extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        Path configDir = getDataFolder().toPath();
        // Made absolute and normalized once, so gameDir returns the same path every time.
        Path serverDir = getServer().getWorldContainer().toPath().toAbsolutePath().normalize();
        Platform.set(new Platform.Services() {
            @Override public Path configDir() {
                try {
                    // Created on each call. An existing directory is fine, and its path is
                    // returned.
                    return Files.createDirectories(configDir);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override public Path gameDir() {
                return serverDir;
            }

            @Override public String version() {
                return PaperPlugin.this.getPluginMeta().getVersion();
            }

            @Override public boolean paper() {
                return true;
            }

            @Override public void quietly(WorldGenLevel level, Runnable build) {
                // Only a ServerLevel carries the flag; other levels run the build unchanged.
                if (level instanceof ServerLevel server) {
                    // Flag block placement as cancelled while building, then restore the previous flag.
                    boolean outer = server.isBlockPlaceCancelled;
                    server.isBlockPlaceCancelled = true;
                    try {
                        build.run();
                    } finally {
                        // Restored in finally, so a failing build does not leave placement
                        // flagged, and a nested call restores the outer value.
                        server.isBlockPlaceCancelled = outer;
                    }
                } else {
                    build.run();
                }
            }
        });
        // Platform is set above before the core starts, and event handlers are registered only
        // after it.
        VillageRailways.serverStarting(MinecraftServer.getServer());
        getServer().getPluginManager().registerEvents(this, this);
        // Each firing of the event builds its tree in a fresh dispatcher.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> registerCommands(event.registrar()));
        VillageRailways.LOGGER.info("Village Railways loaded");
    }

    @Override
    public void onDisable() {
        // The stopping and stopped hooks run back to back, in that order.
        VillageRailways.serverStopping();
        VillageRailways.serverStopped();
    }

    @EventHandler
    public void onWorldInit(WorldInitEvent event) {
        // The cast reaches the vanilla level behind the Bukkit world and needs CraftBukkit's
        // implementation.
        ServerLevel level = ((CraftWorld) event.getWorld()).getHandle();
        // Only the overworld is loaded into the core and gets the populator.
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        VillageRailways.levelLoaded(level);
        // Added at world init, so the populator sees the chunks generated from then on.
        event.getWorld().getPopulators().add(new BlockPopulator() {
            @Override
            public void populate(WorldInfo world, Random random, int chunkX, int chunkZ,
                    LimitedRegion region) {
                // Hands the core the generation region's own level, not the Bukkit wrapper.
                VillageRailways.decorate(((CraftLimitedRegion) region).getHandle(),
                        new ChunkPos(chunkX, chunkZ));
            }
        });
    }

    @EventHandler
    public void onWorldSave(WorldSaveEvent event) {
        // WorldSaveEvent fires once per world; the save hook runs only for the overworld.
        if (((CraftWorld) event.getWorld()).getHandle().dimension() == Level.OVERWORLD) {
            VillageRailways.beforeSave();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        VillageRailways.playerJoined(((CraftPlayer) event.getPlayer()).getHandle());
    }

    @EventHandler
    public void onTickEnd(ServerTickEndEvent event) {
        // Runs at the end of every server tick.
        VillageRailways.serverTick(MinecraftServer.getServer());
    }

    /**
     * Feeds the Brigadier tree {@link VillageRailways#registerCommands} builds into
     * Paper's commands registrar, one {@code register} call per literal root.
     */
    private static void registerCommands(Commands registrar) {
        // A throwaway dispatcher collects the tree. Only its literal roots are passed on, and any
        // other root node is dropped.
        CommandDispatcher<CommandSourceStack> built = new CommandDispatcher<>();
        VillageRailways.registerCommands(built);
        for (CommandNode<CommandSourceStack> node : built.getRoot().getChildren()) {
            if (node instanceof LiteralCommandNode<CommandSourceStack> literal) {
                // The cast through Object only satisfies the compiler; with erased generics
                // nothing is checked here.
                registrar.register(
                        (LiteralCommandNode<io.papermc.paper.command.brigadier.CommandSourceStack>) (Object) literal,
                        "Village Railways");
            }
        }
    }
}
