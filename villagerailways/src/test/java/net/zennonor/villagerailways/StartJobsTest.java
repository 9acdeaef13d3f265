/*
 * Starts one server with a config whose maxLinks=9 is out of range and keeps its start log. The
 * tests then check the plug-in's start work: the bundled datapack is registered, and the bad value
 * is logged and rewritten to its fallback. They also check that the world load plans the lines
 * near 0, 0 and saves the world's track settings.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.datapack.DiscoveredDatapack;
import io.papermc.paper.datapack.PaperDatapackRegistrar;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** load and world load: one start with a bad config value, its log kept. */
class StartJobsTest {
    /**
     * Static, so the single server started in start() serves both tests; JUnit fills a static
     * TempDir before the BeforeAll method runs.
     */
    @TempDir
    static Path folder;
    static CraftServer server;
    static String log;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(folder.resolve(Servers.CONFIG).getParent());
        // updateCheck=0 has to be written here as well, because Servers.start only writes its own
        // config when none exists.
        Files.writeString(folder.resolve(Servers.CONFIG), "maxLinks=9\nupdateCheck=0\n");
        Servers.Started started = Servers.startLogged(folder);
        server = started.server();
        log = started.log();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void load() throws Exception {
        List<DiscoveredDatapack> packs = server.datapacks();
        assertEquals(1, packs.size());
        assertEquals(Component.text("Village Railways"), packs.getFirst().getTitle());
        assertTrue(((PaperDatapackRegistrar.Pack) packs.getFirst()).uri().toString().endsWith("/datapack"));
        assertTrue(log.contains("Village Railways loaded"), log);
        assertTrue(log.contains("Invalid maxLinks=9 (allowed 1-3), using 3"), log);
        String config = Files.readString(folder.resolve(Servers.CONFIG));
        // The leading newlines make each match a whole line rather than the tail of another key,
        // and updateCheck=0 shows a valid value is kept through the rewrite.
        assertTrue(config.contains("\nmaxLinks=3\n") && config.contains("\nmaxLength=1200\n")
                && config.contains("\nupdateCheck=0\n"), config);
    }

    @Test
    void worldLoad() throws Exception {
        assertTrue(log.matches("(?s).*Railway network ready in \\d+ ms.*"), log);
        // The config never set cutDepth, so the 5 saved here is the value the world got without
        // one.
        assertTrue(Files.readString(folder.resolve("world/village_railways/track.properties")).contains("cutDepth=5"));
        // The lines around 0,0 are planned at start, before any command.
        assertTrue(server.command("villagerailways lines 2000").getFirst().matches("[1-9]\\d* lines within 2000 .*"));
    }
}
