package net.zennonor.villagerailways.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The planning rules: lines per village, line length, the path filter, and the saved network. */
class NetworkPlannerTest {
    /** At most 3 lines a village and 450 blocks a line. */
    private static final PlannerSettings SETTINGS = new PlannerSettings(3, 450, 32, 64, 12, 8, 12, 16, 8, 30, 3, 2500);

    @TempDir
    Path folder;

    /**
     * Four columns of four villages about 380 blocks apart, the last column 150 blocks further east,
     * beyond a line's reach.
     */
    private static NetworkPlanner plan(NetworkPlanner.PathFilter filter) {
        Random random = new Random(1);
        List<Village> villages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int x = i * 380 + random.nextInt(60) + (i == 3 ? 150 : 0);
                int z = j * 380 + random.nextInt(60);
                villages.add(new Village(i * 10 + j + 1, "minecraft:village_plains", new Point(x, z),
                        x - 30, z - 30, x + 30, z + 30, List.of()));
            }
        }
        NetworkPlanner planner = new NetworkPlanner(SETTINGS);
        planner.markExplored(-1024, -1024, 3071, 3071);
        planner.addVillages(villages, filter);
        return planner;
    }

    @Test
    void linesKeepToTheLimitPerVillageAndOnlyTrunksRunLonger() {
        NetworkPlanner planner = plan(path -> true);
        Map<Long, Point> centres = new HashMap<>();
        planner.villages().forEach(village -> centres.put(village.id(), village.center()));
        Map<Long, Integer> lines = new HashMap<>();
        long maxSq = (long) SETTINGS.maxLength() * SETTINGS.maxLength();
        for (Link link : planner.links()) {
            lines.merge(link.from(), 1, Integer::sum);
            lines.merge(link.to(), 1, Integer::sum);
            assertTrue(link.trunk() || centres.get(link.from()).distanceSq(centres.get(link.to())) <= maxSq,
                    link.toString());
        }
        assertTrue(lines.values().stream().allMatch(count -> count <= SETTINGS.maxLinks()), lines.toString());
        assertTrue(lines.containsValue(SETTINGS.maxLinks()), lines.toString());
        assertTrue(planner.links().stream().anyMatch(Link::trunk), "the far column is joined by a trunk");
    }

    @Test
    void noLineOnAPathTheFilterRefuses() {
        // Refuses every path that crosses x = 600, between the second and third columns.
        NetworkPlanner planner = plan(path -> path.stream().allMatch(point -> point.x() < 600)
                || path.stream().allMatch(point -> point.x() > 600));
        List<Link> links = planner.links();
        assertTrue(links.stream().anyMatch(link -> link.path().getFirst().x() < 600), links.toString());
        assertTrue(links.stream().anyMatch(link -> link.path().getFirst().x() > 600), links.toString());
        for (Link link : links) {
            assertFalse(link.path().stream().anyMatch(point -> point.x() < 600)
                    && link.path().stream().anyMatch(point -> point.x() > 600), link.toString());
        }
    }

    @Test
    void theStoreLoadsBackVillagesAndLinesWithTheirStatus() throws Exception {
        NetworkPlanner planner = plan(path -> true);
        planner.setStatus(planner.links().getFirst().key(), Link.Status.BUILT);
        planner.setStatus(planner.links().getLast().key(), Link.Status.BLOCKED);
        new NetworkStore(folder).save(planner);
        NetworkPlanner loaded = new NetworkStore(folder).load(SETTINGS);
        assertEquals(planner.villages(), loaded.villages());
        assertEquals(planner.links(), loaded.links());
        assertEquals(planner.stations(), loaded.stations());
    }
}
