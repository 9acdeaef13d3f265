package net.zennonor.villagerailways.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The planning rules: lines per village, line length, the path filter, ways out and moved lines, and the saved network. */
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
        // A fixed seed gives every test the same village layout.
        Random random = new Random(1);
        List<Village> villages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Columns sit at 0, 380 and 760, plus up to 59 of jitter, so neighbours are 321 to
                // 439 apart, within 450. The last column starts at 1290, which is 471 to 589 from
                // the third, beyond 450.
                int x = i * 380 + random.nextInt(60) + (i == 3 ? 150 : 0);
                int z = j * 380 + random.nextInt(60);
                // Ids i * 10 + j + 1 give 1 to 4, 11 to 14, 21 to 24 and 31 to 34, one per
                // village.
                villages.add(new Village(i * 10 + j + 1, "minecraft:village_plains", new Point(x, z),
                        x - 30, z - 30, x + 30, z + 30, List.of()));
            }
        }
        NetworkPlanner planner = new NetworkPlanner(SETTINGS);
        // This square covers every village, so all of them are planned in one call.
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
        // Squared to match distanceSq, and widened to long before multiplying.
        long maxSq = (long) SETTINGS.maxLength() * SETTINGS.maxLength();
        for (Link link : planner.links()) {
            lines.merge(link.from(), 1, Integer::sum);
            lines.merge(link.to(), 1, Integer::sum);
            // Only a trunk may join villages farther apart than maxLength.
            assertTrue(link.trunk() || centres.get(link.from()).distanceSq(centres.get(link.to())) <= maxSq,
                    link.toString());
        }
        assertTrue(lines.values().stream().allMatch(count -> count <= SETTINGS.maxLinks()), lines.toString());
        // Some village must reach the limit, so the cap is actually exercised.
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

    /** Plans the batches in turn, as the squares around them are explored one after another. */
    private static NetworkPlanner planInTurn(List<List<Village>> batches) {
        NetworkPlanner planner = new NetworkPlanner(SETTINGS);
        planner.markExplored(-1024, -1024, 3071, 3071);
        batches.forEach(batch -> planner.addVillages(batch, path -> true));
        return planner;
    }

    private static Village village(long id, int x, int z, int halfX, int halfZ) {
        return new Village(id, "minecraft:village_plains", new Point(x, z), x - halfX, z - halfZ, x + halfX, z + halfZ,
                List.of());
    }

    private static boolean linked(NetworkPlanner planner, long a, long b) {
        return planner.links().stream().anyMatch(link -> link.key().equals(NetworkPlanner.VillagePair.of(a, b)));
    }

    @Test
    void linesMovedForATrunkSeeTheTrackAsItStands() {
        // 4's trunk to 5 moves the line from 1 off 5's trunk end: not with ways out cached while that line stood.
        NetworkPlanner planner = planInTurn(List.of(List.of(village(1, 829, 262, 47, 26), village(5, 39, 942, 28, 31)),
                List.of(village(2, 301, 446, 56, 43), village(6, 287, 422, 46, 27)),
                List.of(village(3, 65, 1023, 42, 28)), List.of(village(4, 378, 1089, 25, 38))));
        assertTrue(linked(planner, 4, 5), planner.links().toString());
        // 3's trunk fails to move the line from 2 off 6's end; 4's line to 6 must not leave by ways out found without it.
        planner = planInTurn(List.of(List.of(village(1, 646, 604, 34, 35), village(5, 703, 563, 21, 29),
                        village(2, 518, 110, 32, 56), village(6, 899, 521, 27, 37)),
                List.of(village(3, 229, 140, 55, 55)), List.of(village(4, 931, 80, 34, 50))));
        assertTrue(linked(planner, 4, 6), planner.links().toString());
    }

    @Test
    void noWayOutEndsOnABlockedBlockOrOutOfReach() {
        int[] box = {-20, -20, 20, 20};
        // Heading east (0) past x = 5: a wall at x = 6, the window's edge at x = 20, or a length limit of 5 blocks.
        assertNull(ExitFinder.leave(new Point(0, 0), 0, 0, 5, box, (x, z) -> x == 6, 800));
        // With no wall the way runs east until the window edge at x = 20 and finds no way out.
        assertNull(ExitFinder.leave(new Point(0, 0), 0, 0, 20, box, (x, z) -> false, 800));
        assertNull(ExitFinder.leave(new Point(0, 0), 0, 0, 5, box, (x, z) -> false, 5));
        // With a limit of 6, the way out is the straight two-point path to x = 6, the first block
        // past 5.
        assertEquals(List.of(new Point(0, 0), new Point(6, 0)),
                ExitFinder.leave(new Point(0, 0), 0, 0, 5, box, (x, z) -> false, 6));
    }

    @Test
    void theStoreLoadsBackVillagesAndLinesWithTheirStatus() throws Exception {
        NetworkPlanner planner = plan(path -> true);
        // Two statuses that differ from the rest, so the round trip must keep each line's status.
        planner.setStatus(planner.links().getFirst().key(), Link.Status.BUILT);
        planner.setStatus(planner.links().getLast().key(), Link.Status.BLOCKED);
        new NetworkStore(folder).save(planner);
        NetworkPlanner loaded = new NetworkStore(folder).load(SETTINGS);
        // Villages, lines with their status, and stations must all load back equal.
        assertEquals(planner.villages(), loaded.villages());
        assertEquals(planner.links(), loaded.links());
        assertEquals(planner.stations(), loaded.stations());
    }
}
