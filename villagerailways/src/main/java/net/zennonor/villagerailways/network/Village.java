/*
 * Village record whose compact constructor stores an unmodifiable copy of the building boxes,
 * turning null into an empty list. touches and hitsBuilding test a segment's rectangle against the
 * margin-widened village bounds or building boxes.
 */
package net.zennonor.villagerailways.network;

import java.util.List;

public record Village(long id, String structure, Point center, int minX, int minZ, int maxX, int maxZ,
                      List<Box> buildings) {

    public Village {
        buildings = buildings == null ? List.of() : List.copyOf(buildings);
    }

    public boolean touches(Point a, Point b, int margin) {
        // Bounds are inclusive: a segment ending exactly margin blocks outside still touches.
        return Math.max(a.x(), b.x()) >= minX - margin && Math.min(a.x(), b.x()) <= maxX + margin
                && Math.max(a.z(), b.z()) >= minZ - margin && Math.min(a.z(), b.z()) <= maxZ + margin;
    }

    /** True when the segment crosses any building box within the margin. */
    public boolean hitsBuilding(Point a, Point b, int margin) {
        for (Box box : buildings) {
            if (box.touches(a, b, margin)) {
                return true;
            }
        }
        return false;
    }
}
