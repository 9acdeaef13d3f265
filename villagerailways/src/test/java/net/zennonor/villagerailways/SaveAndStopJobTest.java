package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveAndStopJobTest {
    @TempDir
    Path folder;

    @Test
    void stopSavesAndRestartReadsBack() throws Exception {
        // Lines far from the spawn squares exist after the restart only if they were saved and read back.
        CraftServer first = Servers.start(folder);
        // 6000 blocks east, away from the land planned around spawn at start.
        first.command("tp 6000 100 0");
        Servers.await(first, "villagerailways network 300", "Planned in ");
        // A planning check around the player (every 40 ticks), then map waits for all queued planning.
        first.tick(40);
        Servers.await(first, "villagerailways map 300", "Network: ");
        // Taken before the stop; the second server must answer with exactly these lines.
        List<String> lines = first.command("villagerailways lines 1200");
        first.stop();
        assertTrue(lines.getFirst().matches("[1-9]\\d* lines within 1200 blocks.*"), lines.toString());
        Path data = folder.resolve("world/village_railways");
        // Both files must be written and non-empty by the stop, or the second start has nothing to
        // read back.
        assertTrue(Files.size(data.resolve("network.json")) > 0 && Files.size(data.resolve("decorated.bin")) > 0);

        CraftServer second = Servers.start(folder);
        try {
            // Back at the same spot, so the listing covers the same area.
            second.command("tp 6000 100 0");
            assertEquals(lines, second.command("villagerailways lines 1200"));
        } finally {
            second.stop();
        }
    }
}
