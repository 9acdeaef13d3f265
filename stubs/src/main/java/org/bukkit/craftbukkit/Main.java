/* Stand-in for Paper/CraftBukkit: only what Village Railways calls. */
package org.bukkit.craftbukkit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the stand-in server. From a shell: {@code java -jar stand-in-server.jar [--seed N]} in the server folder
 * (plug-ins in plugins/*.jar, the world in world/); standard input is the console. Tests use {@link #start}.
 */
public final class Main {
    public static final long DEFAULT_SEED = 12345L;

    private Main() {}

    public static void main(String[] args) throws Exception {
        long seed = Long.getLong("standin.seed", DEFAULT_SEED);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seed") && i + 1 < args.length) {
                seed = Long.parseLong(args[++i]);
            } else {
                throw new IllegalArgumentException("Unknown argument " + args[i] + " (usage: [--seed N])");
            }
        }
        Thread.currentThread().setName("Server thread");
        Path folder = Path.of("").toAbsolutePath();
        List<Path> jars = List.of();
        if (Files.isDirectory(folder.resolve("plugins"))) {
            try (Stream<Path> files = Files.list(folder.resolve("plugins"))) {
                jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
            }
        }
        start(folder, seed, jars).runConsole(System.in);
        System.exit(0);
    }

    /** Starts a server in the folder with the plug-ins (jars or class folders); the player has joined on return. */
    public static CraftServer start(Path folder, long seed, List<Path> pluginJarsOrDirs)
            throws IOException, ReflectiveOperationException {
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.logFile", "System.out");
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.showDateTime", "false");
        // The stand-in host is offline: outbound HTTP goes to a closed port on this machine.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9)));
        CraftServer server = new CraftServer(folder.toAbsolutePath().normalize());
        server.start(seed, pluginJarsOrDirs);
        return server;
    }
}
