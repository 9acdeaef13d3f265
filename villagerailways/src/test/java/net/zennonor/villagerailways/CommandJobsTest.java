/*
 * Runs villages, verify, network, map and lines on the shared OneServer and checks their replies
 * with regular expressions. network and map go through Servers.await, which is given the prefix of
 * the reply line to wait for, while the others read server.command's reply directly. count both
 * checks the header line and pulls out its leading number for the size checks that follow.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The commands villages, verify, network, map and lines on one server. */
class CommandJobsTest extends OneServer {

    /** The count the first line starts with, after checking it matches. */
    private static int count(List<String> reply, String regex) {
        // matches() needs the whole first line to fit, and group 1 is the number in front.
        Matcher matcher = Pattern.compile("(\\d+) " + regex).matcher(reply.getFirst());
        assertTrue(matcher.matches(), reply.toString());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void villages() {
        List<String> reply = server.command("villagerailways villages 1000");
        int villages = count(reply, "villages within 1000 blocks \\(\\d+ ms\\)");
        assertTrue(villages > 0);
        // The header plus one line per village, so 3 villages give a 4-line reply.
        assertEquals(villages + 1, reply.size(), reply.toString());
        assertTrue(reply.get(1).matches("  minecraft:village_\\w+ at -?\\d+, -?\\d+, -?\\d+ \\(\\d+ blocks\\), bounds .+"),
                reply.get(1));
        // 5 is below the command's minimum of 16, so the reply is the argument error.
        assertTrue(server.command("villagerailways villages 5").getFirst()
                .startsWith("Integer must not be less than 16"));
    }

    @Test
    void verify() {
        List<String> reply = server.command("villagerailways verify 500");
        assertEquals(1, reply.size(), reply.toString());
        // The count of real villages must be positive and the mismatch count exactly zero.
        Matcher matcher = Pattern.compile("Checked [1-9]\\d* candidate chunks within 500 blocks: ([1-9]\\d*)"
                + " real villages, 0 mismatches").matcher(reply.getFirst());
        assertTrue(matcher.matches(), reply.getFirst());
    }

    @Test
    void network() throws Exception {
        String reply = Servers.await(server, "villagerailways network 500", "Planned in ");
        Matcher matcher = Pattern.compile("Planned in \\d+ ms\\. Network: [1-9]\\d* villages, [1-9]\\d* lines\\."
                + " Map: (.+network\\.png)").matcher(reply);
        assertTrue(matcher.matches(), reply);
        assertTrue(Servers.colours(Path.of(matcher.group(1))) > 1, "one colour");
    }

    @Test
    void map() throws Exception {
        Path png = folder.resolve("world/village_railways/network.png");
        // Deleting the file first means the size check below can only pass on a file the map
        // command wrote.
        Files.deleteIfExists(png);
        String reply = Servers.await(server, "villagerailways map 300", "Network: ");
        assertTrue(reply.matches("Network: [1-9]\\d* villages, [1-9]\\d* lines\\. Map: .+network\\.png"), reply);
        assertTrue(Files.size(png) > 0);
    }

    @Test
    void lines() {
        List<String> reply = server.command("villagerailways lines 1000");
        int lines = count(reply, "lines within 1000 blocks: .*planned.*");
        assertTrue(lines > 0);
        // At most 30 lines are listed after the header, plus one extra line past 30: 45 lines give
        // 30 + 1 + 1 = 32 lines of reply, and 12 give 13.
        assertEquals(Math.min(lines, 30) + 1 + (lines > 30 ? 1 : 0), reply.size(), reply.toString());
        // The first entry is numbered 1 and may carry a "trunk " prefix.
        assertTrue(reply.get(1).matches("  1\\. (trunk )?line .+: \\d+ blocks, \\w+.*"), reply.get(1));
    }
}
