package net.zennonor.villagerailways.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays out axis-aligned routes between two points, either as a single step or as a staircase of
 * several steps.
 */
public final class RouteStepper {

    /** Preferred side travel per step. */
    private static final double PREFERRED_RUN = 48;
    /** Spacing between the single-step turn positions offered as candidates. */
    private static final int SINGLE_STEP_SPACING = 32;
    /** Most steps a staircase candidate may have. */
    private static final int MAX_STEPS = 4;
    /** Shifts of the staircase turns along the main axis offered as candidates. */
    private static final int[] STAIRCASE_SHIFTS = {0, 24, -24};

    private RouteStepper() {}

    public static List<Point> route(Point start, Point end, PlannerSettings settings) {
        // Ties go x first, so an equal diagonal run is laid out along X and then Z.
        return route(start, end, Math.abs(end.x() - start.x()) >= Math.abs(end.z() - start.z()), settings);
    }

    public static List<Point> route(Point start, Point end, boolean xFirst, PlannerSettings settings) {
        int longRun = Math.abs(xFirst ? end.x() - start.x() : end.z() - start.z());
        int sideRun = Math.abs(xFirst ? end.z() - start.z() : end.x() - start.x());
        // A side run of zero gives zero steps, and the staircase is then the straight start-to-end
        // line.
        return staircase(start, end, xFirst, sideSteps(longRun, sideRun, settings), 0, settings);
    }

    /**
     * Distinct candidate routes: single steps at several turn positions plus the centred one, and
     * staircases of up to {@value #MAX_STEPS} steps with shifted turns.
     */
    public static List<List<Point>> candidates(Point start, Point end, boolean xFirst, PlannerSettings settings) {
        int longRun = xFirst ? end.x() - start.x() : end.z() - start.z();
        int sideRun = xFirst ? end.z() - start.z() : end.x() - start.x();
        // Equal routes from different turn positions collapse into one entry, because lists
        // compare by their points, while the first-found order is kept.
        Set<List<Point>> routes = new LinkedHashSet<>();
        if (sideRun == 0) {
            routes.add(List.of(start, end));
            return new ArrayList<>(routes);
        }
        int length = Math.abs(longRun);
        int direction = Integer.signum(longRun);
        // Clearance is capped at half the length so at least one turn fits. For example, length
        // 100 with minRun 16 gives offsets 16, 48 and 80.
        int clearance = Math.min(settings.minRun(), length / 2);
        for (int offset = clearance; offset <= length - clearance; offset += SINGLE_STEP_SPACING) {
            routes.add(singleStep(start, end, xFirst, (xFirst ? start.x() : start.z()) + direction * offset));
        }
        // Integer halving truncates toward zero, so with an odd run the centre turn sits half a
        // block nearer the start.
        routes.add(singleStep(start, end, xFirst, (xFirst ? start.x() : start.z()) + longRun / 2));
        // A staircase is offered only while every side piece and every main piece still keeps the
        // minimum run.
        for (int steps = 2; steps <= MAX_STEPS && Math.abs(sideRun) / steps >= settings.minRun()
                && length / (steps + 1) >= settings.minRun(); steps++) {
            for (int shift : STAIRCASE_SHIFTS) {
                routes.add(staircase(start, end, xFirst, steps, shift, settings));
            }
        }
        return new ArrayList<>(routes);
    }

    private static List<Point> singleStep(Point start, Point end, boolean xFirst, int stepBlock) {
        List<Point> points = new ArrayList<>();
        points.add(start);
        add(points, xFirst ? new Point(stepBlock, start.z()) : new Point(start.x(), stepBlock));
        add(points, xFirst ? new Point(stepBlock, end.z()) : new Point(end.x(), stepBlock));
        add(points, end);
        return List.copyOf(points);
    }

    /**
     * The main run split into {@code steps + 1} pieces and the side run into {@code steps}, with
     * the inner turns shifted by {@code middleShift}, clamped so each piece keeps the minimum run.
     */
    static List<Point> staircase(Point start, Point end, boolean xFirst, int steps, int middleShift,
                                 PlannerSettings settings) {
        int longRun = xFirst ? end.x() - start.x() : end.z() - start.z();
        int sideRun = xFirst ? end.z() - start.z() : end.x() - start.x();
        // This is how far the inner turns may slide before a piece falls below minRun. For
        // example, run 120 with 2 steps and minRun 16 gives 40 - 16 = 24. A short run gives 0,
        // which pins the shift.
        int room = Math.max(0, Math.abs(longRun) / (steps + 1) - settings.minRun());
        // The shift is signed by the direction of travel, so a positive shift always moves turns
        // toward the end.
        int shift = Integer.signum(longRun) * Math.clamp(middleShift, -room, room);
        List<Point> points = new ArrayList<>();
        points.add(start);
        int longAt = xFirst ? start.x() : start.z();
        int sideAt = xFirst ? start.z() : start.x();
        for (int leg = 1; leg <= steps + 1; leg++) {
            // The last leg gets no shift and a fraction of exactly 1, so it lands on the end's
            // main coordinate.
            int nextLong = (xFirst ? start.x() : start.z()) + (int) Math.round((double) longRun * leg / (steps + 1))
                    + (leg <= steps ? shift : 0);
            add(points, xFirst ? new Point(nextLong, sideAt) : new Point(sideAt, nextLong));
            longAt = nextLong;
            if (leg <= steps) {
                // At leg == steps the fraction is 1, so the last side position equals the end's
                // exactly.
                sideAt = (xFirst ? start.z() : start.x()) + (int) Math.round((double) sideRun * leg / steps);
                add(points, xFirst ? new Point(longAt, sideAt) : new Point(sideAt, longAt));
            }
        }
        return List.copyOf(points);
    }

    /**
     * One step per {@value #PREFERRED_RUN} blocks of side travel, raised so no step exceeds the
     * maximum run, then lowered until every piece keeps the minimum run.
     */
    static int sideSteps(int longRun, int sideRun, PlannerSettings settings) {
        if (sideRun == 0) {
            return 0;
        }
        // When the side travel outweighs the main run, a single step is used.
        if (longRun < sideRun) {
            return 1;
        }
        // For example, a side run of 100 gives round(100 / 48) = 2 steps.
        int steps = Math.max(1, (int) Math.round(sideRun / PREFERRED_RUN));
        steps = Math.max(steps, Math.ceilDiv(sideRun, settings.maxRun()));
        // Lowering runs after raising, so the minimum run wins and a step may still exceed maxRun.
        while (steps > 1 && (sideRun / steps < settings.minRun() || longRun / (steps + 1) < settings.minRun())) {
            steps--;
        }
        return steps;
    }

    private static void add(List<Point> points, Point point) {
        // Consecutive duplicates come from zero-length legs, through rounding or a zero shift, and
        // are dropped. The list always holds start first, so getLast has an element.
        if (!points.getLast().equals(point)) {
            points.add(point);
        }
    }
}
