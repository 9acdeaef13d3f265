/*
 * Holds one solved line as parallel per-column arrays, where index i means the same column in each
 * of them and x sets the length. The with methods give back a new plan with one component
 * replaced. All other arrays and the list are shared with the source plan, not copied, so a change
 * to an array shows in both. isRamp and direction read the track and coordinates of chosen
 * columns.
 */
package net.zennonor.villagerailways.profile;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * One line with its track solved: per-column coordinates, deck, terrain and water
 * heights, corners and construction sections.
 *
 * @param sections per-column construction type.
 */
public record TrackPlan(
        int[] x, int[] z,
        int[] track, int[] ground, int[] water,
        boolean[] corner, Section[] sections,
        int[] halts,
        int[] junctions,
        List<TrackPlan> seconds,
        int[] beside,
        boolean western,
        boolean small
) {
    /**
     * Shorter form that always sets small to false.
     */
    public TrackPlan(int[] x, int[] z, int[] track, int[] ground, int[] water,
            boolean[] corner, Section[] sections, int[] halts, int[] junctions,
            List<TrackPlan> seconds, int[] beside, boolean western) {
        this(x, z, track, ground, water, corner, sections, halts, junctions, seconds, beside, western, false);
    }

    public int length() {
        return x.length;
    }

    /**
     * Only the halts array is swapped; every other array reference is reused as is.
     */
    public TrackPlan withHalts(int[] newHalts) {
        return new TrackPlan(x, z, track, ground, water, corner, sections, newHalts, junctions, seconds, beside, western, small);
    }

    public TrackPlan withJunctions(int[] newJunctions) {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, newJunctions, seconds, beside, western, small);
    }

    public TrackPlan withSeconds(List<TrackPlan> newSeconds) {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, junctions, newSeconds, beside, western, small);
    }

    public TrackPlan withWestern(boolean newWestern) {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, junctions, seconds, beside, newWestern, small);
    }

    public TrackPlan withSmall(boolean newSmall) {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, junctions, seconds, beside, western, newSmall);
    }

    /** Whether column {@code i}'s deck is part of a ramp (differs from a neighbour). */
    public boolean isRamp(int i) {
        // End columns have one neighbour to compare. E.g. with track 64, 64, 65, columns 1 and 2
        // count as ramp and column 0 does not.
        return (i > 0 && track[i - 1] != track[i])
                || (i < x.length - 1 && track[i + 1] != track[i]);
    }

    /** Horizontal heading from column {@code a} toward column {@code b}. */
    public Direction direction(int a, int b) {
        // The x difference wins, so a diagonal step with dx 1, dz -1 gives EAST. Identical
        // coordinates fall through to NORTH.
        int dx = x[b] - x[a];
        int dz = z[b] - z[a];
        return dx > 0 ? Direction.EAST
                : dx < 0 ? Direction.WEST
                : dz > 0 ? Direction.SOUTH
                : Direction.NORTH;
    }
}
