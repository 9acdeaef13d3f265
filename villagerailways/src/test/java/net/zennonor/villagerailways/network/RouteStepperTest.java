package net.zennonor.villagerailways.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Routes are axis-aligned staircases whose side steps keep to the run limits (32 to 64 blocks). */
class RouteStepperTest {
    private static final PlannerSettings SETTINGS = PlannerSettings.DEFAULT;

    /** The lengths of the legs of a route that run along x ({@code alongX}) or along z. */
    private static List<Integer> legs(List<Point> route, boolean alongX) {
        List<Integer> legs = new ArrayList<>();
        for (int i = 1; i < route.size(); i++) {
            int dx = Math.abs(route.get(i).x() - route.get(i - 1).x());
            int dz = Math.abs(route.get(i).z() - route.get(i - 1).z());
            // A leg that moves on neither axis is left out of both lists, and a diagonal one would
            // land in both.
            if (alongX ? dx > 0 : dz > 0) {
                legs.add(alongX ? dx : dz);
            }
        }
        return legs;
    }

    @Test
    void routesAndCandidatesJoinTheirEndsWithAxisAlignedLegs() {
        Point start = new Point(10, -20);
        Point end = new Point(-390, 130);
        // Copied into an ArrayList because List.of is unmodifiable and addAll follows.
        List<List<Point>> routes = new ArrayList<>(List.of(RouteStepper.route(start, end, SETTINGS)));
        routes.addAll(RouteStepper.candidates(start, end, true, SETTINGS));
        routes.addAll(RouteStepper.candidates(start, end, false, SETTINGS));
        for (List<Point> route : routes) {
            assertEquals(start, route.getFirst());
            assertEquals(end, route.getLast());
            for (int i = 1; i < route.size(); i++) {
                // Exclusive or means exactly one coordinate may change, so a repeated point fails
                // as well as a diagonal.
                assertTrue(route.get(i).x() == route.get(i - 1).x() ^ route.get(i).z() == route.get(i - 1).z(),
                        route.toString());
            }
        }
    }

    @Test
    void sideStepsKeepToTheRunsWhereTheRunsAllowIt() {
        // 70 blocks across: one step would pass the maximum run, so two steps of 35.
        List<Point> route = RouteStepper.route(new Point(0, 0), new Point(300, 70), SETTINGS);
        assertEquals(List.of(35, 35), legs(route, false), route.toString());
        // The x legs around the two 35-block steps must each still reach the minimum run.
        assertTrue(legs(route, true).stream().allMatch(run -> run >= SETTINGS.minRun()), route.toString());
        // Only 90 blocks along: two steps would leave main pieces under the minimum run, so one.
        route = RouteStepper.route(new Point(0, 0), new Point(90, 70), SETTINGS);
        assertEquals(List.of(70), legs(route, false), route.toString());
        assertTrue(legs(route, true).stream().allMatch(run -> run >= SETTINGS.minRun()), route.toString());
    }

    @Test
    void sideTravelOutweighingTheMainRunTakesOneStep() {
        // The 300-block side leg passes the 64-block maximum run, yet stays whole since it exceeds
        // the 100-block main run.
        List<Point> route = RouteStepper.route(new Point(0, 0), new Point(100, 300), true, SETTINGS);
        assertEquals(List.of(300), legs(route, false), route.toString());
    }
}
