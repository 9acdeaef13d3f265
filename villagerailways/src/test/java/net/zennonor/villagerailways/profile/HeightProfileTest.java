/*
 * Tests HeightProfile.plan, which turns per-column ground and water heights, corner flags and
 * start and end heights into a deck height per column, or null when the end height can't be
 * reached. Checks cover one-block steps, ramp length, flat station ends and corners, clearance
 * over water, and where Section.of switches from trench to tunnel.
 */
package net.zennonor.villagerailways.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules of the deck's vertical shape, and where a cut becomes a tunnel. */
class HeightProfileTest {
    private static final int DRY = HeightProfile.DRY;

    /**
     * Every column is set to DRY, so plan sees no water anywhere.
     */
    private static int[] dry(int columns) {
        int[] water = new int[columns];
        Arrays.fill(water, DRY);
        return water;
    }

    @Test
    void climbsInShortRampsAwayFromTheEndsAndCorners() {
        int columns = 152;
        int corner = 76;
        int[] ground = new int[columns];
        for (int i = 0; i < columns; i++) {
            // Ground rises a block every 8 columns, so column 76 is 64 + 9 + 12 = 85.
            ground[i] = 64 + i / 8 + (i >= corner ? 12 : 0); // a slope with a 12-block cliff at the corner
        }
        boolean[] corners = new boolean[columns];
        corners[corner] = true;
        int[] deck = HeightProfile.plan(ground, dry(columns), corners, 64, 94);
        int ramp = 0;
        for (int i = 1; i < columns; i++) {
            int step = deck[i] - deck[i - 1];
            assertTrue(Math.abs(step) <= 1, "column " + i);
            // A level step resets the count, so this catches any unbroken climb longer than
            // MAX_RAMP.
            ramp = step == 0 ? 0 : ramp + 1;
            assertTrue(ramp <= HeightProfile.MAX_RAMP, "ramp at column " + i + ": " + Arrays.toString(deck));
        }
        // The inclusive bound also checks column STATION_FLAT, at both the start and the mirrored
        // end.
        for (int i = 0; i <= HeightProfile.STATION_FLAT; i++) {
            assertEquals(64, deck[i], "column " + i);
            assertEquals(94, deck[columns - 1 - i], "column " + (columns - 1 - i));
        }
        for (int i = corner - 2; i <= corner + 2; i++) {
            assertEquals(deck[corner], deck[i], "column " + i + " beside the corner");
        }
    }

    @Test
    void waterColumnsLieAboveTheWater() {
        int columns = 80;
        int[] ground = new int[columns];
        int[] water = dry(columns);
        Arrays.fill(ground, 64);
        for (int i = 30; i < 50; i++) {
            ground[i] = 56;
            water[i] = 64;
        }
        int[] deck = HeightProfile.plan(ground, water, new boolean[columns], 64, 64);
        for (int i = 30; i < 50; i++) {
            // Strictly above, so the deck must be at 65 or higher over water at 64.
            assertTrue(deck[i] > water[i], "column " + i);
        }
    }

    @Test
    void noProfileWhenTheEndHeightIsOutOfReach() {
        // Too short for a ramp clear of both station ends.
        int[] ground = new int[20];
        Arrays.fill(ground, 64);
        assertNotNull(HeightProfile.plan(ground, dry(20), new boolean[20], 64, 64));
        // A one-block rise is still refused on these 20 columns.
        assertNull(HeightProfile.plan(ground, dry(20), new boolean[20], 64, 65));
    }

    @Test
    void groundHigherAboveTheDeckThanTheCutDepthIsATunnel() {
        // With a cut depth of 3, ground 3 above the deck stays a trench, and 4 above makes a
        // tunnel.
        assertEquals(Section.TRENCH, Section.of(64, 67, DRY, 3));
        assertEquals(Section.TUNNEL, Section.of(64, 68, DRY, 3));
    }
}
