/*
 * Tuning values for route planning, held together in one immutable record.
 */
package net.zennonor.villagerailways.network;

public record PlannerSettings(
        int maxLinks,
        int maxLength,
        int minRun,
        int maxRun,
        int clearance,
        int stationMargin,
        int stationSpacing,
        int villageMargin,
        int structureMargin,
        double minAngle,
        int maxGroupLinks,
        int maxGroupLength
) {
    /**
     * Values follow declaration order, for example maxLength 1200 and clearance 12.
     */
    public static final PlannerSettings DEFAULT = new PlannerSettings(3, 1200, 32, 64, 12, 8, 12, 16, 8, 30, 3, 2500);
}
