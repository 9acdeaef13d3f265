package net.zennonor.villagerailways.profile;

/**
 * How the track profile gets cut into the land.
 */
public record TrackSettings(int cutDepth, int pillarSpacing, boolean seaTubes) {

    /**
     * One shared default; record fields are final, so it never changes.
     */
    public static final TrackSettings DEFAULT = new TrackSettings(5, 9, false);
}
