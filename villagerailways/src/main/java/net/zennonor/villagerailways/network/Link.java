package net.zennonor.villagerailways.network;

import java.util.List;

/**
 * A route between two villages. A {@code trunk} link or one with {@code twoTracks} is served by
 * two-track stations.
 */
public record Link(long from, long to, List<Point> path, Status status, boolean trunk, boolean twoTracks) {
    /** A link on one track unless it is a trunk. */
    public Link(long from, long to, List<Point> path, Status status, boolean trunk) {
        // Defaults twoTracks to false, so only trunk decides whether stations get two tracks.
        this(from, to, path, status, trunk, false);
    }

    public enum Status {
        PLANNED, BUILT, BLOCKED
    }

    public NetworkPlanner.VillagePair key() {
        return NetworkPlanner.VillagePair.of(from, to);
    }

    /** Whether the stations of this link need two tracks. */
    public boolean twoTrackStation() {
        return trunk || twoTracks;
    }

    public boolean connects(long village) {
        return from == village || to == village;
    }

    public long other(long village) {
        // Assumes the village is one of the two ends; any other id returns from.
        return from == village ? to : from;
    }

    /**
     * These copies rebuild every other field by hand, so a new component must be passed through
     * here too.
     */
    public Link withStatus(Status newStatus) {
        return new Link(from, to, path, newStatus, trunk, twoTracks);
    }

    public Link withTrunk(boolean newTrunk) {
        return new Link(from, to, path, status, newTrunk, twoTracks);
    }
}
