package net.zennonor.villagerailways;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.zennonor.villagerailways.build.RailwayService;
import net.zennonor.villagerailways.command.SpeedDisplay;
import net.zennonor.villagerailways.command.VillageRailwaysCommand;
import net.zennonor.villagerailways.map.NetworkMaps;
import net.zennonor.villagerailways.map.StarterMaps;
import net.zennonor.villagerailways.network.RailwayNetwork;
import net.zennonor.villagerailways.structure.StructurePredictor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the Minecraft server to the mod: it loads the railway service when
 * the overworld comes up, ticks it, saves and stops it with the server, and
 * hands it every chunk of the overworld that gets decorated.
 */
public final class VillageRailways {
    /** The mod id, which is also the folder name of the mod's data in the world. */
    public static final String MOD_ID = "village_railways";

    /** The mod's logger, named after the mod id. */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** The village predictors, one per dimension. */
    private static final Map<ResourceKey<Level>, StructurePredictor> PREDICTORS = new ConcurrentHashMap<>();

    /** The service of the loaded world, null between worlds. */
    private static volatile RailwayService service;

    /** Whether joining players are handed to the starter maps. */
    private static volatile boolean starterMap;

    private VillageRailways() {}

    /** Registers the mod commands with the dispatcher. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        VillageRailwaysCommand.register(dispatcher);
    }

    /** Loads the network of the world when the overworld loads. */
    public static void levelLoaded(ServerLevel level) {
        // Only the overworld carries the railway network; other dimensions load with no service.
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        try {
            long started = System.nanoTime();
            // The config is read before the service starts, and the starter-map flag is set before
            // the service is published.
            RailwayConfig config = RailwayConfig.load(Platform.get().configDir());
            starterMap = config.starterMap();
            UpdateCheck.start(config);
            service = RailwayService.start(level, config);
            // The maps live in the network's folder, so they can only load once the service has
            // started.
            NetworkMaps.load(service.network().folder());
            // Nanoseconds are divided down to whole milliseconds, e.g. 1,500,000,000 ns logs as
            // 1500 ms.
            LOGGER.info("Railway network ready in {} ms", (System.nanoTime() - started) / 1_000_000L);
        } catch (IOException e) {
            // Failure is rethrown so the world does not run on without its network.
            throw new UncheckedIOException("Could not load the railway network of this world", e);
        }
    }

    /** Ticks the railway service and the speed display. */
    public static void serverTick(MinecraftServer server) {
        // The volatile field is read once, so a concurrent serverStopped cannot null it between
        // the check and the call.
        RailwayService running = service;
        if (running != null) {
            running.tick(server.getTickCount());
        }
        // The speed display ticks even when no service is running.
        SpeedDisplay.tick(server);
    }

    /** Hands a joining player to the starter maps and the update check. */
    public static void playerJoined(ServerPlayer player) {
        RailwayService running = service;
        if (running != null && starterMap) {
            StarterMaps.playerJoined(player, running.network());
        }
        // The update check sees every joining player, with or without a service.
        UpdateCheck.joined(player);
    }

    /** Writes the network down before the world saves. */
    public static void beforeSave() {
        RailwayService running = service;
        if (running != null) {
            running.save();
        }
    }

    /** Stops the railway service while the server is stopping. */
    public static void serverStopping() {
        RailwayService running = service;
        if (running != null) {
            running.stop();
        }
    }

    /** Forgets the loaded world once the server is gone. */
    public static void serverStopped() {
        NetworkMaps.unload();
        // Predictors are bound to a world's levels, so they are dropped for the next world to
        // create its own.
        PREDICTORS.clear();
        service = null;
    }

    /**
     * Backs up the world before its existing land is opened to railway lines,
     * and calls the opening off when the backup fails.
     */
    public static void serverStarting(MinecraftServer server) {
        // normalize drops "." segments, so the backup's getFileName yields the world folder's own
        // name.
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path folder = world.resolve(MOD_ID);
        if (!RailwayService.isOpenLandRequested(folder)) {
            return;
        }
        try {
            Path backup = WorldBackup.write(world, Platform.get().gameDir().resolve("backups"));
            LOGGER.info("Backed up the world to {} ({} MB) before opening its existing land to railway lines",
                    backup, Files.size(backup) / 1_000_000L);
        } catch (IOException e) {
            LOGGER.error("Could not back up the world, so its existing land stays closed to railway lines", e);
            try {
                // The request is withdrawn, so existing land never opens without a backup.
                RailwayService.requestOpenLand(folder, false);
            } catch (IOException again) {
                // If the request cannot be withdrawn, it would stay on with no backup, so startup
                // fails.
                throw new UncheckedIOException(
                        "Could not call off opening the existing land after the backup failed", again);
            }
        }
    }

    /** Decorates a chunk of the overworld with railway lines. */
    public static void decorate(WorldGenLevel level, ChunkPos chunk) {
        RailwayService running = service;
        // getLevel gives the server level behind the generation view, whose dimension decides.
        if (running != null && level.getLevel().dimension() == Level.OVERWORLD) {
            running.decorate(level, chunk);
        }
    }

    /** The village predictor of a dimension, created on first use. */
    public static StructurePredictor villagePredictor(ServerLevel level) {
        // computeIfAbsent creates at most one predictor per dimension, even with concurrent
        // callers.
        return PREDICTORS.computeIfAbsent(level.dimension(), key -> StructurePredictor.villages(level));
    }

    /** The running railway service. */
    public static RailwayService service() {
        RailwayService running = service;
        if (running == null) {
            throw new IllegalStateException("The overworld is not loaded");
        }
        return running;
    }

    /** The planning progress of the running service, or null while no world is loaded. */
    public static int[] planningProgress() {
        RailwayService running = service;
        return running == null ? null : running.planningProgress();
    }

    /** The network of the overworld. */
    public static RailwayNetwork network() {
        RailwayService running = service;
        if (running == null) {
            throw new IllegalStateException("The overworld is not loaded");
        }
        return running.network();
    }
}
