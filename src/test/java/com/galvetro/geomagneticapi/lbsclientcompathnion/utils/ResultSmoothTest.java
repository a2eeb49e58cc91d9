/*
 * Checks that ResultSmooth moves its output toward new position results no faster than walking
 * speed, measured over real sleeps.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResultSmoothTest {

    @Test
    public void reachesATargetWithinOneStepAndApproachesAFarOneAtWalkingSpeed() throws Exception {
        // On the start area 1F, 2 m/s is about 14.8 map pixels a second.
        ResultSmooth smooth = new ResultSmooth();
        smooth.addResult(new Position(100, 100));
        assertEquals(100, smooth.getNextRfPosition().getX(), 1e-9);

        // After 200 ms, about 3 px are allowed at 14.8 px/s, so the 1 px step is reached in full.
        Thread.sleep(200);
        smooth.addResult(new Position(101, 100));
        assertEquals(101, smooth.getNextRfPosition().getX(), 1e-9);

        Thread.sleep(100);
        // After 100 ms, a 100 px jump must move x forward but stay short of the halfway mark at
        // 151, with y unchanged.
        smooth.addResult(new Position(201, 100));
        Position next = smooth.getNextRfPosition();
        assertTrue("moved to " + next.getX(), next.getX() > 101 && next.getX() < 151);
        assertEquals(100, next.getY(), 1e-9);
    }
}
