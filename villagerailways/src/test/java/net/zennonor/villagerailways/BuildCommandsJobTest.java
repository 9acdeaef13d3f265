/*
 * Runs the build, station and profile commands on the shared server from OneServer and checks each
 * text reply against patterns. The too-few profile reply is taken in a @BeforeAll so that it comes
 * before any test can widen the planned area. assertReport holds the layout that build and station
 * reports share, and the profile test also checks the PNG that the reply names.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The commands build, station and profile on one server. */
class BuildCommandsJobTest extends OneServer {
    /** profile 100 at once after start, while only the squares around spawn are planned. */
    static List<String> tooFew;

    /**
     * JUnit runs the inherited startServer first, so server is already up here, and this runs
     * ahead of every test in the class.
     */
    @BeforeAll
    static void tooFewLines() {
        tooFew = server.command("villagerailways profile 100");
    }

    /** The build report: every line present, in order, with all rails in place and powered. */
    private static void assertReport(List<String> reply, String first) {
        assertTrue(reply.getFirst().matches(first + " -?\\d+ \\d+ -?\\d+ to -?\\d+ \\d+ -?\\d+ \\((planned|built)\\):"
                + " [1-9]\\d* blocks, [1-9]\\d* chunks loaded in \\d+ ms"), reply.toString());
        assertEquals("  Rails: all in place", reply.get(1));
        assertTrue(reply.get(2).matches("  Power: [1-9]\\d* powered rails, all within a torch's reach"), reply.get(2));
        // The Second rail line is optional: when it is there the fixed sections start at index 4,
        // otherwise at 3.
        List<String> rest = reply.subList(reply.get(3).startsWith("  Second rail: ") ? 4 : 3, reply.size());
        // Each remaining line is cut just past its ": " so that its figures may vary, except the
        // Dirt line, which must read "none" in full.
        assertEquals(List.of("  Tunnels of 50 or more: ", "  Tubes: ", "  Cave bridges: ", "  Halts: ",
                "  Dirt showing in tunnels: none"), rest.stream().map(line -> line.startsWith("  Dirt")
                ? line : line.substring(0, line.indexOf(": ") + 2)).toList(), reply.toString());
        // A Second rail line, when present, must also end with all rails in place.
        assertTrue(!reply.get(3).startsWith("  Second rail: ") || reply.get(3).endsWith(", all in place"),
                reply.get(3));
    }

    @Test
    void build() {
        assertReport(server.command("villagerailways build 1"), "Line");
    }

    @Test
    void station() {
        assertReport(server.command("villagerailways station 2"), "Station");
    }

    @Test
    void profile() throws Exception {
        Matcher few = Pattern.compile("Only (\\d+) lines planned; run /villagerailways network first")
                .matcher(tooFew.getFirst());
        // The reply must name how many lines are planned, and that count must fall short of the
        // 100 asked for.
        assertTrue(few.matches() && Integer.parseInt(few.group(1)) < 100, tooFew.toString());

        String reply = server.command("villagerailways profile 1").getFirst();
        // Group 1 is the repeated map entry and group 2 the path of the profile PNG.
        Matcher matcher = Pattern.compile("line -?\\d+, -?\\d+ to -?\\d+, -?\\d+: [1-9]\\d* blocks, y -?\\d+ to -?\\d+,"
                + " \\d+ ramp blocks, \\{[A-Z]+=\\d+(, [A-Z]+=\\d+)*} \\(\\d+ ms\\)\\. Profile: (.+profile\\.png)")
                .matcher(reply);
        assertTrue(matcher.matches(), reply);
        // The image must hold more than one colour, as counted by Servers.colours.
        assertTrue(Servers.colours(Path.of(matcher.group(2))) > 1, "one colour");
    }
}
