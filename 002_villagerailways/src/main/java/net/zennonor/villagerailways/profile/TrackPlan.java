package net.zennonor.villagerailways.profile;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * A planned track, measured out block by block from its start.
 *
 * <p>The per-block arrays ({@link #x}, {@link #z}, {@link #track}, {@link #ground},
 * {@link #water}, {@link #corner}) share one indexing, running from {@code 0}
 * to {@link #length()} minus one.
 */
public record TrackPlan
(
    int[] x,
    int[] z,
    int[] track,
    int[] ground,
    int[] water,
    boolean[] corner,
    Section[] sections,
    int[] halts,
    int[] junctions,
    List<TrackPlan> seconds,
    int[] beside,
    boolean western
)
{
    /**
     * Taken from x; the other per-block arrays must be as long.
     */
    public int length()
    {
        return x.length;
    }

    /**
     * The new plan shares every other array with this one instead of copying it.
     */
    public TrackPlan withHalts(int[] halts)
    {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, junctions, seconds, beside, western);
    }

    public TrackPlan withJunctions(int[] junctions)
    {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, junctions, seconds, beside, western);
    }

    public TrackPlan withSeconds(List<TrackPlan> seconds)
    {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, junctions, seconds, beside, western);
    }

    public TrackPlan withWestern(boolean western)
    {
        return new TrackPlan(x, z, track, ground, water, corner, sections, halts, junctions, seconds, beside, western);
    }

    /**
     * Whether the track height differs from a neighbouring block at the index.
     */
    public boolean isRamp(int index)
    {
        // The ends only compare inward, so a one-block plan is never a ramp.
        return (index > 0 && track[index - 1] != track[index]) || (index < x.length - 1 && track[index + 1] != track[index]);
    }

    /**
     * The direction from the block at {@code from} towards the block at {@code to}.
     */
    public Direction direction(int from, int to)
    {
        int dx = x[to] - x[from];
        int dz = z[to] - z[from];
        // A change in x wins over z. For example, (3, 5) to (3, 6) gives SOUTH, and equal blocks
        // give NORTH.
        if (dx > 0)
        {
            return Direction.EAST;
        }
        if (dx < 0)
        {
            return Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
