package net.zennonor.villagerailways;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.Main;

/** Starts the stand-in server with the plug-in from the build, and waits for late replies. */
final class Servers {
    /**
     * Relative to the server folder.
     */
    static final Path CONFIG = Path.of("plugins/VillageRailways/village_railways.properties");

    private Servers() {}

    /** Starts on the folder; a new folder gets a config without the update check, so tests stay offline. */
    static CraftServer start(Path folder) throws IOException, ReflectiveOperationException {
        Path config = folder.resolve(CONFIG);
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            // Only a folder with no config gets this one, so a test that writes its own config
            // must include updateCheck=0 itself.
            Files.writeString(config, "updateCheck=0\n");
        }
        // The plug-in is loaded from target/classes, so it must be compiled first; the default
        // seed keeps village positions the same on every run.
        return Main.start(folder, Main.DEFAULT_SEED, List.of(Path.of("target/classes")));
    }

    /** A started server and what it logged while starting. */
    record Started(CraftServer server, String log) {}

    /** Starts on the folder, keeping the log of the start (and echoing it). */
    static Started startLogged(Path folder) throws IOException, ReflectiveOperationException {
        // slf4j-simple logs to System.out or System.err, whichever was set when it started.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true);
        // Both streams go to one buffer, so the log keeps lines in the order they were written.
        System.setOut(capture);
        System.setErr(capture);
        CraftServer server;
        try {
            server = start(folder);
        } finally {
            // Restored in finally, so a failed start does not leave later output captured.
            System.setOut(out);
            System.setErr(err);
        }
        // Echoed afterwards so the start still shows in the test output.
        out.print(bytes);
        return new Started(server, bytes.toString());
    }

    /** Runs the command, then ticks until a line starting with the prefix is printed (at most 2 minutes). */
    static String await(CraftServer server, String command, String prefix) throws InterruptedException {
        int from = server.output().size();
        server.command(command);
        long end = System.nanoTime() + 120_000_000_000L;
        while (System.nanoTime() < end) {
            // Each pass rescans from the command's first line, so a reply printed during the
            // command itself is also found.
            List<String> printed = server.output().subList(from, server.output().size());
            for (String line : printed) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            // Sleeps between ticks so work off the server thread can progress; 120_000_000_000 ns
            // is 2 minutes.
            Thread.sleep(20);
            server.tick(1);
        }
        throw new AssertionError("No \"" + prefix + "\" after " + command + ": " + server.output().subList(from,
                server.output().size()));
    }

    /** How many colours a picture shows, sampled every 4 pixels. */
    static int colours(Path png) throws IOException {
        BufferedImage image = ImageIO.read(png.toFile());
        Set<Integer> colours = new HashSet<>();
        // Distinct ARGB values at every fourth pixel both ways: a 256 by 256 picture gives 64 by
        // 64 samples.
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                colours.add(image.getRGB(x, y));
            }
        }
        return colours.size();
    }
}
