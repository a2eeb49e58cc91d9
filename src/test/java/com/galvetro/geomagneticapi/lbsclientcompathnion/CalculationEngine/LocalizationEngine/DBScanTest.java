package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class DBScanTest {

    @Test
    public void groupsDenseNeighbourhoodsWithTheirBorderAndLeavesNoiseOut() {
        List<Position> points = Arrays.asList(
                // 0-3: a dense square, side 1; 4 lies exactly eps from 3 and has too few
                // neighbours of its own, so it joins as a border point.
                new Position(0, 0), new Position(1, 0), new Position(0, 1), new Position(1, 1),
                new Position(2.5, 1),
                // 5-8: a second square, far away
                new Position(10, 10), new Position(11, 10), new Position(10, 11), new Position(11, 11),
                // 9: alone
                new Position(5, 5));

        List<Set<Integer>> clusters = DBScan.getClusters(points, 1.5, 4);

        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(Arrays.asList(5, 6, 7, 8))), clusters);
    }

    @Test
    public void aBorderPointBetweenTwoDenseGroupsDoesNotJoinThem() {
        List<Position> points = Arrays.asList(
                new Position(0, 0), new Position(1, 0), new Position(0, 1), new Position(1, 1),
                // 4 lies exactly eps from 3 and from 6, with too few neighbours to be a core point
                new Position(2.5, 1),
                new Position(4, 0), new Position(4, 1), new Position(5, 0), new Position(5, 1));

        List<Set<Integer>> clusters = DBScan.getClusters(points, 1.5, 4);

        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(Arrays.asList(5, 6, 7, 8))), clusters);
    }
}
