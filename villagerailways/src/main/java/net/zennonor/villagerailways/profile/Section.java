package net.zennonor.villagerailways.profile;

/** How a single column of the line is built, derived from deck and terrain heights. */
public enum Section {
    /** Track on the ground; no support, no clearing. */
    FLAT,
    /** Deck up to {@link #MAX_FILL} above the ground, filled beneath. */
    FILL,
    /** Deck higher above the ground, or above water. */
    BRIDGE,
    /** Bank higher than the deck, cut back to deck level. */
    TRENCH,
    /** Deck further below the ground than the trench limit. */
    TUNNEL,
    /** Deck at or below the water surface. */
    TUBE;

    /** Greatest deck height above ground that is filled rather than bridged. */
    public static final int MAX_FILL = 3;

    /** Bank heights up to this are cut away rather than tunnelled through. */
    public static final int MAX_TRENCH = 5;

    /** Classifies deck level {@code track} against one column of terrain. */
    public static Section of(int track, int ground, int water) {
        // Uses the default trench limit MAX_TRENCH.
        return of(track, ground, water, MAX_TRENCH);
    }

    /** As {@link #of(int, int, int)}, with the trench limit {@code maxTrench}. */
    public static Section of(int track, int ground, int water, int maxTrench) {
        // Water is checked first, so a wet column is BRIDGE or TUBE whatever the ground; a deck
        // level with the surface is TUBE.
        if (water != HeightProfile.DRY) {
            return track > water ? BRIDGE : TUBE;
        }
        if (track == ground) {
            return FLAT;
        }
        if (track > ground) {
            // Inclusive limit: 3 above ground is FILL, 4 is BRIDGE.
            return track - ground <= MAX_FILL ? FILL : BRIDGE;
        }
        // Inclusive limit: with the default, 5 below ground is TRENCH and 6 is TUNNEL.
        return ground - track <= maxTrench ? TRENCH : TUNNEL;
    }
}
