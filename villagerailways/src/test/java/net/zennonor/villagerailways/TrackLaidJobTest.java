/*
 * Picks the short planned line nearest spawn and moves the player along it. The test checks that
 * each column of its track plan gets a rail once the chunks near the player generate. It also
 * checks that the lines listing moves from building, with a chunk count, to built. rails counts
 * railed columns, listed finds the line's entry in the lines reply, and length measures a link's
 * path.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseRailBlock;
import net.zennonor.villagerailways.network.Link;
import net.zennonor.villagerailways.network.Point;
import net.zennonor.villagerailways.profile.TrackPlan;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Track laid as chunks generate around the player, and the line marked built once all its chunks are. */
class TrackLaidJobTest {
    @TempDir
    Path folder;

    @Test
    void railsFollowThePlayerAlongALineUntilItIsBuilt() throws Exception {
        CraftServer server = Servers.start(folder);
        try {
            // The nearest short line to spawn (about 300 blocks away on this seed).
            Link link = VillageRailways.network().planner().links().stream()
                    .filter(line -> length(line) < 400)
                    .min(Comparator.comparingLong(line -> line.path().stream()
                            .mapToLong(p -> p.distanceSq(new Point(0, 0))).min().orElseThrow()))
                    .orElseThrow();
            TrackPlan plan = VillageRailways.service().planOf(link).orElseThrow();
            Point from = link.path().getFirst();
            Point to = link.path().getLast();
            // Matches the text the lines command prints for this link, from its first path point
            // to its last.
            String entry = ". line " + from.x() + ", " + from.z() + " to " + to.x() + ", " + to.z() + ": ";

            int mid = plan.length() / 2;
            server.command("tp " + plan.x()[mid] + " 120 " + plan.z()[mid]);
            server.tick(60);
            // Columns beyond 32 blocks count as railed, so this equals plan.length() only if every
            // column within reach of the player has a rail.
            assertEquals(plan.length(), rails(server, plan, plan.x()[mid], plan.z()[mid], 32) ,
                    "rails within 32 blocks of the player");
            assertTrue(listed(server, entry).matches(".*blocks, building, [1-9]\\d* of [1-9]\\d* chunks"));

            for (int i = 0; i < plan.length(); i += 48) {
                server.command("tp " + plan.x()[i] + " 120 " + plan.z()[i]);
                server.tick(3);
            }
            server.tick(100);
            // A reach of Integer.MAX_VALUE leaves no column far, so every column must now hold a
            // rail.
            assertEquals(plan.length(), rails(server, plan, 0, 0, Integer.MAX_VALUE));
            assertTrue(listed(server, entry).endsWith("blocks, built"));
        } finally {
            server.stop();
        }
    }

    /** Columns of the plan that hold a rail, counting those farther than reach from x, z as holding one. */
    private static int rails(CraftServer server, TrackPlan plan, int x, int z, int reach) {
        int rails = 0;
        for (int i = 0; i < plan.length(); i++) {
            // Distance is the larger of the x and z gaps: a column 40 blocks east and 10 north of
            // x, z is 40 away, so with reach 32 it counts without its block being read.
            boolean far = Math.max(Math.abs(plan.x()[i] - x), Math.abs(plan.z()[i] - z)) > reach;
            // The ternary binds last, so the column scores 1 when it is far or when its block at
            // the plan's track height is a rail.
            rails += far || server.level().getBlockState(new BlockPos(plan.x()[i], plan.track()[i], plan.z()[i]))
                    .getBlock() instanceof BaseRailBlock ? 1 : 0;
        }
        return rails;
    }

    private static String listed(CraftServer server, String entry) {
        List<String> reply = server.command("villagerailways lines 2000");
        return reply.stream().filter(line -> line.contains(entry)).findFirst()
                .orElseThrow(() -> new AssertionError(entry + " not in " + reply));
    }

    private static int length(Link link) {
        int length = 0;
        // Sums the absolute x and z change of each leg: for the path (0,0), (200,0), (200,50) that
        // gives 200 + 50 = 250.
        for (int i = 1; i < link.path().size(); i++) {
            length += Math.abs(link.path().get(i).x() - link.path().get(i - 1).x())
                    + Math.abs(link.path().get(i).z() - link.path().get(i - 1).z());
        }
        return length;
    }
}
