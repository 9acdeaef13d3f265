/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The dedicated server's game side: one overworld, its players, the task queue and the tick count. */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static volatile MinecraftServer current;

    private final Path worldPath;
    private final PlayerList playerList = new PlayerList(this);
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerLevel overworld;
    private volatile int tickCount;

    /** The newest server becomes the one {@link #getServer()} answers. */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        current = this;
    }

    public static MinecraftServer getServer() {
        return current;
    }

    public void createLevels(long seed) {
        try {
            Files.createDirectories(worldPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        overworld = new ServerLevel(this, seed);
    }

    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public int getTickCount() { return tickCount; }
    public StructureTemplateManager getStructureManager() { return structureManager; }

    /** Dedicated server: nobody owns it. */
    public boolean isSingleplayerOwner(GameProfile profile) {
        return false;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    /** Queues the task; it runs on the server thread at the start of the next tick. */
    public void executeIfPossible(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
    }

    /** Counts the tick, then loads chunks near players and ages the loaded ones. */
    public void tickServer() {
        tickCount++;
        overworld.tickChunks();
    }

    public void stopServer() {
        if (current == this) {
            current = null;
        }
    }
}
