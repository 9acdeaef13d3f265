/*
 * Checks BuildState. Land already saved in region files refuses new lines until openExisting is
 * called. A save followed by a load keeps the decorated chunks, the chunks built for a line and
 * the chunks still queued for it.
 */
package net.zennonor.villagerailways.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.zennonor.villagerailways.network.Link;
import net.zennonor.villagerailways.network.NetworkPlanner;
import net.zennonor.villagerailways.network.Point;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which land takes new lines, and what the saved state keeps. */
class BuildStateTest {
    @TempDir
    Path folder;

    /** A line along {@code z} from x = 0 to x = 200. */
    private static Link line(long from, long to, int z) {
        // Each such line runs from x 0 to 200, crossing chunk columns 0 to 12 in the chunk row
        // that holds z.
        return new Link(from, to, List.of(new Point(0, z), new Point(200, z)), Link.Status.PLANNED, false);
    }

    @Test
    void preexistingLandRefusesNewLinesUntilItIsOpened() throws Exception {
        Path region = Files.createDirectories(folder.resolve("region"));
        // All header entries stay zero except the one set below, so only that chunk counts as
        // saved land.
        byte[] header = new byte[4096];
        header[2 * 4 + 2] = 2; // chunk 2, 0 was saved
        Files.write(region.resolve("r.0.0.mca"), header);
        BuildState state = BuildState.load(folder.resolve("village_railways"), region);
        // The line at z 8 passes x 32 to 47 of chunk row 0, which is the saved chunk 2, 0, so it
        // is refused.
        assertFalse(state.register(line(1, 2, 8), false, BuildState.REACH));
        assertTrue(state.register(line(3, 4, 400), false, BuildState.REACH), "a line clear of the old land");
        state.openExisting();
        assertTrue(state.register(line(1, 2, 8), false, BuildState.REACH));
    }

    @Test
    void saveAndLoadKeepDecoratedAndBuiltChunksAndTheQueue() throws Exception {
        BuildState state = BuildState.load(folder, folder.resolve("region"));
        Link link = line(1, 2, 8);
        long built = ChunkPos.asLong(0, 0);
        long queued = ChunkPos.asLong(1, 0);
        state.decorate(new ChunkPos(0, 0));
        state.decorate(new ChunkPos(1, 0));
        state.markBuilt(built, link.key());
        // Registered after chunk 0, 0 was marked built, so the test expects only decorated chunk
        // 1, 0 to wait for this line.
        state.register(link, false, BuildState.REACH);
        state.save();
        BuildState loaded = BuildState.load(folder, folder.resolve("region"));
        assertTrue(loaded.isDecorated(0, 0) && loaded.isDecorated(1, 0));
        assertFalse(loaded.isDecorated(2, 0));
        assertTrue(loaded.isBuilt(built, link.key()));
        assertFalse(loaded.isBuilt(queued, link.key()));
        // The filter accepts every chunk, and the expected map holds chunk 1, 0 alone with this
        // line's key: built chunk 0, 0 and the undecorated chunks are absent.
        Map<Long, List<NetworkPlanner.VillagePair>> taken = loaded.takeQueued(chunk -> true, 10);
        assertEquals(Map.of(queued, List.of(link.key())), taken);
    }
}
