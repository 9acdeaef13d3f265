/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public double distSqr(Vec3i other) {
        double dx = x - other.getX(), dy = y - other.getY(), dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == getX() && v.getY() == getY() && v.getZ() == getZ();
    }

    @Override public int hashCode() {
        return (getY() + getZ() * 31) * 31 + getX();
    }

    @Override public int compareTo(Vec3i o) {
        return getY() != o.getY() ? Integer.compare(getY(), o.getY())
                : getZ() != o.getZ() ? Integer.compare(getZ(), o.getZ()) : Integer.compare(getX(), o.getX());
    }

    /**
     * The game prints a position like BlockPos{x=1, y=2, z=3}; this stub prints [1, 2, 3].
     */
    @Override public String toString() {
        return "[" + getX() + ", " + getY() + ", " + getZ() + "]";
    }
}
