package net.zennonor.villagerailways.network;

/** Axis-aligned block bounds in the plane. */
public record Box(int minX, int minZ, int maxX, int maxZ) {
    /** Whether the bounds cover any cell of a corner run, widened by {@code margin} blocks. */
    public boolean touches(Point first, Point second, int margin) {
        // Compares the run's bounding rectangle with the widened bounds, so either point may hold
        // the larger coordinate.
        return Math.max(first.x(), second.x()) >= minX - margin
                && Math.min(first.x(), second.x()) <= maxX + margin
                && Math.max(first.z(), second.z()) >= minZ - margin
                && Math.min(first.z(), second.z()) <= maxZ + margin;
    }
}
