/*
 * Checks how RailwayConfig reads its properties file. Values out of range or unparseable fall back
 * and the file is rewritten with every setting. A maximum run under the minimum resets both run
 * limits. The track settings a world first gets stay fixed after the config changes.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.zennonor.villagerailways.RailwayConfig.Setting;
import net.zennonor.villagerailways.profile.TrackSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RailwayConfigTest {
    @TempDir
    Path dir;

    @Test
    void badValuesFallBackAndAreWrittenBack() throws IOException {
        // maxLinks=9 lies outside the allowed 1 to 3 and abc does not parse, so both fall back;
        // cutDepth=3 is valid and kept.
        Files.writeString(dir.resolve("village_railways.properties"), "maxLinks=9\nmaxLength=abc\ncutDepth=3\n");
        RailwayConfig config = RailwayConfig.load(dir);
        assertEquals(3, config.get(Setting.MAX_LINKS));
        assertEquals(1200, config.get(Setting.MAX_LENGTH));
        assertEquals(3, config.get(Setting.CUT_DEPTH));
        String written = Files.readString(dir.resolve("village_railways.properties"));
        // The rewritten file holds the fallback and also starterMap=0, a key the input never had.
        assertTrue(written.contains("maxLinks=3\n") && written.contains("starterMap=0\n"), written);
    }

    @Test
    void maxRunUnderMinRunResetsBoth() {
        // Here 60 and 40 put the maximum run under the minimum, so both return to 32 and 64 while
        // maxLinks 2 stands.
        RailwayConfig config = RailwayConfig.of(java.util.List.of(2, 800, 60, 40));
        assertEquals(32, config.get(Setting.MIN_RUN));
        assertEquals(64, config.get(Setting.MAX_RUN));
        assertEquals(2, config.get(Setting.MAX_LINKS));
    }

    @Test
    void aWorldKeepsTheTrackOfItsFirstStart() throws IOException {
        Files.writeString(dir.resolve("village_railways.properties"), "cutDepth=3\nseaTubes=1\n");
        Path world = dir.resolve("world");
        assertEquals(new TrackSettings(3, 9, true), RailwayConfig.load(dir).trackFor(world));
        Files.writeString(dir.resolve("village_railways.properties"), "cutDepth=7\n");
        // The config now says cutDepth=7, yet the world keeps cutDepth 3 from its first call.
        assertEquals(new TrackSettings(3, 9, true), RailwayConfig.load(dir).trackFor(world));
        Path planned = dir.resolve("planned");
        Files.createDirectories(planned);
        Files.writeString(planned.resolve("network.json"), "{}");
        // A folder already holding network.json but no saved track settings gets
        // TrackSettings.DEFAULT rather than the config's values.
        assertEquals(TrackSettings.DEFAULT, RailwayConfig.load(dir).trackFor(planned));
    }
}
