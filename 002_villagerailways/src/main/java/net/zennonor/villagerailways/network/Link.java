package net.zennonor.villagerailways.network;

import java.util.List;

/**
 * One chosen rail between two villages.
 * {@code trunk} marks the link as part of the trunk line
 */
public record Link(long from, long to, List<Point> path, Status status, boolean trunk)
{
    /** Where a chosen line stands in the build */
    public enum Status
    {
        PLANNED, BUILT, BLOCKED
    }

    /** The village pair this link joins, independent of direction */
    public NetworkPlanner.VillagePair key()
    {
        // Both directions give the same key, so (a, b) and (b, a) find the same link.
        return NetworkPlanner.VillagePair.of(from, to);
    }

    /** {@code true} when this link plugs into the given village */
    public boolean connects(long village)
    {
        return from == village || to == village;
    }

    /** The village at the other end; meaningful only when this link {@link #connects} the village */
    public long other(long village)
    {
        // When the village is at neither end, this returns from.
        return from == village? to : from;
    }

    public Link withStatus(Status newStatus)
    {
        // The copy shares this link's path list.
        return new Link(from, to, path, newStatus, trunk);
    }

    public Link withTrunk(boolean newTrunk)
    {
        return new Link(from, to, path, status, newTrunk);
    }
}
