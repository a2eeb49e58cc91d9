package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.List;
import java.util.Map;

public interface WiFiDetectionListener {

    /**
     * the result is a map, key represents floorId, value is top positions
     * 1. key
     * eg. can use enum for floorId like "B3 B2 B1 G"
     * 2. value
     * List stored top candidates
     */
    void onTopPositionsDetected(Map<String, List<Position>> topPositions);
}
