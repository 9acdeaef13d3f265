/* Stand-in for Paper/CraftBukkit: only what Village Railways calls. */
package org.bukkit.craftbukkit;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.datapack.DiscoveredDatapack;
import io.papermc.paper.datapack.PaperDatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventRunner;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.plugin.provider.configuration.PaperPluginMeta;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Server;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.plugin.PluginLoadOrder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running stand-in server (made by {@link Main#start}): plug-ins, the overworld, one op player and the console.
 * Its replies, messages and errors are printed on standard output and kept for {@link #output()}.
 */
public final class CraftServer implements Server {
    public static final String PLAYER_NAME = "Player";
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static final String NUMBER = "([-+]?\\d+(?:\\.\\d+)?)";
    private static final Pattern TP = Pattern.compile("tp " + NUMBER + " " + NUMBER + " " + NUMBER);
    private static final long TICK_NANOS = 50_000_000L;

    private final Path folder;
    private final MinecraftServer console;
    private final SimplePluginManager pluginManager = new SimplePluginManager();
    private final LifecycleEventRunner lifecycle = new LifecycleEventRunner();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<DiscoveredDatapack> datapacks = new CopyOnWriteArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private CraftWorld world;
    private ServerPlayer player;
    private volatile boolean stopped;

    CraftServer(Path folder) {
        this.folder = folder;
        this.console = new MinecraftServer(folder.resolve("world"));
    }

    /** Loads and bootstraps the plug-ins, makes the overworld, enables them, registers commands, joins the player. */
    void start(long seed, List<Path> pluginSources) throws IOException, ReflectiveOperationException {
        for (Path source : pluginSources) {
            PluginClassLoader loader = new PluginClassLoader(source, CraftServer.class.getClassLoader());
            loaders.add(loader);
            PaperPluginMeta meta = loader.getMeta();
            LOGGER.info("Loading {} v{}", meta.getName(), meta.getVersion());
            PluginBootstrap bootstrap = loader.createBootstrap();
            if (bootstrap != null) {
                bootstrap.bootstrap(bootstrapContext(meta));
            }
            plugins.add(loader.createPlugin(this, folder.resolve("plugins").resolve(meta.getName()).toFile(), lifecycle));
        }
        lifecycle.callEvent(LifecycleEvents.DATAPACK_DISCOVERY, owner -> {
            DatapackRegistrar registrar = new PaperDatapackRegistrar(owner.getPluginMeta().getName(), datapacks);
            return () -> registrar;
        });
        enable(PluginLoadOrder.STARTUP);
        console.createLevels(seed);
        world = new CraftWorld(console.overworld());
        LOGGER.info("Preparing level \"world\" (seed {})", seed);
        pluginManager.callEvent(new WorldInitEvent(world));
        enable(PluginLoadOrder.POSTWORLD);
        Commands commands = this::registerCommand;
        lifecycle.callEvent(LifecycleEvents.COMMANDS, owner -> () -> commands);
        joinPlayer();
        LOGGER.info("Done! For help, type \"help\"");
    }

    private BootstrapContext bootstrapContext(PluginMeta meta) {
        return new BootstrapContext() {
            private final LifecycleEventManager<BootstrapContext> manager = lifecycle.manager(this);
            private final ComponentLogger logger = ComponentLogger.logger(meta.getName());

            @Override public LifecycleEventManager<BootstrapContext> getLifecycleManager() { return manager; }
            @Override public ComponentLogger getLogger() { return logger; }
            @Override public PluginMeta getPluginMeta() { return meta; }
        };
    }

    private void enable(PluginLoadOrder order) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getPluginMeta().getLoadOrder() == order) {
                LOGGER.info("Enabling {} v{}", plugin.getName(), plugin.getPluginMeta().getVersion());
                try {
                    plugin.onEnable();
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.error("Error occurred while enabling {}", plugin.getName(), e);
                }
            }
        }
    }

    /**
     * The description is ignored, and only the bare literal is added to the dispatcher and
     * returned; Paper also registers a form prefixed with the plug-in's namespace and keeps the
     * description for help.
     */
    @SuppressWarnings("unchecked")
    private Set<String> registerCommand(com.mojang.brigadier.tree.LiteralCommandNode<
            io.papermc.paper.command.brigadier.CommandSourceStack> node, String description) {
        // The game's source stack implements Paper's, so the node runs on the game's dispatcher.
        dispatcher.getRoot().addChild((CommandNode<CommandSourceStack>) (Object) node);
        return Set.of(node.getLiteral());
    }

    /** The op player joins at the world spawn: 0, the surface above 0, 0. */
    private void joinPlayer() {
        // The spawn here is fixed at 0, 0, on the highest non-air block, and the player always
        // gets permission level 4. The game takes the spawn from world generation and scatters new
        // players within the spawn radius, and it grants op levels only from its ops list.
        ServerLevel level = console.overworld();
        level.getChunk(0, 0);
        int y = level.getMaxBuildHeight() - 1;
        while (y > level.getMinBuildHeight() && level.getBlockState(new BlockPos(0, y, 0)).isAir()) {
            y--;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(console, level, new GameProfile(id, PLAYER_NAME));
        player.permissionLevel = 4;
        player.output = this::print;
        player.setPos(0, y + 1, 0);
        console.getPlayerList().placeNewPlayer(player);
        LOGGER.info("{} joined the game at 0, {}, 0", PLAYER_NAME, y + 1);
        pluginManager.callEvent(new PlayerJoinEvent(new CraftPlayer(player)));
    }

    /** Runs one console line as the player, on the calling thread, and returns the lines it printed. */
    public List<String> command(String line) {
        checkRunning();
        int from;
        synchronized (output) {
            from = output.size();
        }
        runLine(line);
        synchronized (output) {
            return List.copyOf(output.subList(from, output.size()));
        }
    }

    private void runLine(String line) {
        String command = line.strip();
        command = command.startsWith("/") ? command.substring(1) : command;
        if (command.isEmpty()) {
            return;
        }
        LOGGER.info("{} issued server command: /{}", PLAYER_NAME, command);
        // Only stop and a tp with three plain numbers are handled here. This tp accepts no ~ or ^
        // coordinates and no target, and it moves the player without any check, while the game's
        // command accepts all of these.
        Matcher tp = TP.matcher(command);
        if (command.equals("stop")) {
            stop();
        } else if (tp.matches()) {
            double x = Double.parseDouble(tp.group(1));
            double y = Double.parseDouble(tp.group(2));
            double z = Double.parseDouble(tp.group(3));
            player.setPos(x, y, z);
            print(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f", PLAYER_NAME, x, y, z));
        } else {
            try {
                dispatcher.execute(command, new CommandSourceStack(console, console.overworld(), player.position(),
                        player, 4, this::print));
            } catch (CommandSyntaxException e) {
                print(e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.error("Command exception: /{}", command, e);
                print("An unexpected error occurred trying to execute that command: "
                        + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
            }
        }
    }

    /** Runs n ticks at once on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            checkRunning();
            tickOnce();
        }
    }

    private void tickOnce() {
        console.runAllTasks();
        for (String line; !stopped && (line = consoleLines.poll()) != null; ) {
            runLine(line);
        }
        if (!stopped) {
            console.tickServer();
            pluginManager.callEvent(new ServerTickEndEvent());
        }
    }

    /** The shell's server: lines of the input are commands, end of input stops; ticks 20 times a second. */
    public void runConsole(InputStream in) {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    consoleLines.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Could not read the console", e);
            }
            consoleLines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!stopped) {
            tickOnce();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Fires the save event and disables the plug-ins; MinecraftServer.getServer() is null afterwards. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        LOGGER.info("Stopping the server");
        // The save event fires only here because this server never autosaves, while Paper also
        // fires it whenever it saves worlds during play.
        pluginManager.callEvent(new WorldSaveEvent(world));
        for (JavaPlugin plugin : plugins.reversed()) {
            LOGGER.info("Disabling {}", plugin.getName());
            try {
                plugin.onDisable();
            } catch (RuntimeException | LinkageError e) {
                LOGGER.error("Error occurred while disabling {}", plugin.getName(), e);
            }
        }
        console.stopServer();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close the class loader of a plug-in", e);
            }
        }
    }

    private void checkRunning() {
        if (stopped) {
            throw new IllegalStateException("The server has stopped");
        }
    }

    private void print(String text) {
        synchronized (output) {
            for (String line : text.split("\\R", -1)) {
                output.add(line);
                System.out.println(line);
            }
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public ServerPlayer player() { return player; }
    public ServerLevel level() { return console.overworld(); }
    public CraftWorld world() { return world; }
    public MinecraftServer getServer() { return console; }
    public List<DiscoveredDatapack> datapacks() { return List.copyOf(datapacks); }

    @Override public File getWorldContainer() { return folder.toFile(); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
}
