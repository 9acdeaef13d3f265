package net.zennonor.villagerailways.network;

/** A block column in the plane. */
public record Point(int x, int z) {
    /** Squared distance, in long arithmetic so points across the whole world compare safely. */
    public long distanceSq(Point other) {
        // Widened before subtracting, because int subtraction of distant coordinates could wrap.
        long dx = (long) x - other.x;
        long dz = (long) z - other.z;
        return dx * dx + dz * dz;
    }
}
