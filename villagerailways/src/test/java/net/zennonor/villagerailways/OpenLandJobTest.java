/*
 * Fakes a world saved before the plug-in by writing region files whose headers mark chunks around
 * 0, 0 as present, then starts the server on it. The first test checks that lines near spawn stay
 * absent and that openland writes its marker file while cancel deletes it. A second start on the
 * same folder must then log the opening, delete the marker, plan lines near spawn and leave one
 * zip backup. The second test puts a plain file where the backup folder goes and expects the
 * opening to be called off. Each test gets its own temporary folder and its own servers rather
 * than OneServer's shared one.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** open land: a world saved before the plug-in, its land opened at the next start. */
class OpenLandJobTest {
    @TempDir
    Path folder;
    CraftServer server;

    /** Region files from before the plug-in: every chunk within 512 blocks of 0, 0 was saved (closed land). */
    private void oldWorld() throws IOException {
        Path region = Files.createDirectories(folder.resolve("world/region"));
        // Region header: 1024 four-byte location entries and then 1024 timestamps, 8192 bytes in
        // all.
        byte[] header = new byte[8192];
        for (int i = 0; i < 1024; i++) {
            // Each entry is a three-byte sector offset followed by a one-byte sector count, so
            // bytes 2 and 3 give offset 2 and length 1, marking every chunk slot as saved.
            header[i * 4 + 2] = 2;
            header[i * 4 + 3] = 1;
        }
        // Regions -1 and 0 on each axis, each 32 by 32 chunks of 512 blocks, together cover x and
        // z from -512 to 511.
        for (int x = -1; x <= 0; x++) {
            for (int z = -1; z <= 0; z++) {
                Files.write(region.resolve("r." + x + "." + z + ".mca"), header);
            }
        }
    }

    /** Starts the server and yields what it logged while starting. */
    private String start() throws Exception {
        // Servers.startLogged returns the server together with the log it wrote while starting.
        Servers.Started started = Servers.startLogged(folder);
        server = started.server();
        return started.log();
    }

    /** The lines near the spawn, all on the old land: planned only once it is open. */
    private String near() {
        // Only the first line of the reply, the one that holds the count.
        return server.command("villagerailways lines 400").getFirst();
    }

    @Test
    void openLandAtNextStart() throws Exception {
        oldWorld();
        Path marker = folder.resolve("world/village_railways/open-land");
        start();
        String closed;
        // The server is stopped in finally even if an assertion fails, and closed is checked only
        // after the stop.
        try {
            closed = near();
            assertTrue(server.command("villagerailways openland").getFirst().startsWith("At the next start the world"));
            assertTrue(Files.exists(marker));
            assertEquals(List.of("The land stays closed to railway lines at the next start."),
                    server.command("villagerailways openland cancel"));
            assertFalse(Files.exists(marker));
            // Leaves the marker in place for the next start.
            server.command("villagerailways openland");
        } finally {
            server.stop();
        }
        assertEquals("0 lines within 400 blocks", closed);

        // A second start on the same folder, which now holds the marker.
        String log = start();
        try {
            // (?s) lets .* run across the line breaks in the log.
            assertTrue(log.matches("(?s).*Opened the existing land to railway lines: \\d+ blocked lines and stations go on,"
                    + " [1-9]\\d* new lines.*"), log);
            assertFalse(Files.exists(marker));
            String open = near();
            assertTrue(open.matches("[1-9]\\d* lines within 400 blocks: .*"), open);
        } finally {
            server.stop();
        }
        List<Path> zips;
        try (Stream<Path> files = Files.list(folder.resolve("backups"))) {
            zips = files.filter(file -> file.toString().endsWith(".zip")).toList();
        }
        // Exactly one zip in backups, and it must hold a region file written by oldWorld.
        assertEquals(1, zips.size());
        try (ZipFile zip = new ZipFile(zips.getFirst().toFile())) {
            assertTrue(zip.getEntry("world/region/r.0.0.mca") != null);
        }
    }

    @Test
    void failedBackupCallsTheOpeningOff() throws Exception {
        oldWorld();
        Path marker = folder.resolve("world/village_railways/open-land");
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "");
        // A plain file where the backup folder goes.
        Files.writeString(folder.resolve("backups"), "");
        String log = start();
        try {
            assertTrue(log.contains("Could not back up the world, so its existing land stays closed"), log);
            assertFalse(log.contains("Opened the existing land"), log);
            // The marker is deleted even though the opening failed, and the lines near spawn stay
            // absent.
            assertFalse(Files.exists(marker));
            assertEquals("0 lines within 400 blocks", near());
        } finally {
            server.stop();
        }
    }
}
