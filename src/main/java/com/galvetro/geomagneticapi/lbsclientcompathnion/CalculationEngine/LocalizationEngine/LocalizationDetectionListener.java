package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.List;

/**
 * Receives calculation results from Localization engine
 */
public interface LocalizationDetectionListener {
    /**
     * @param currentPositions one or more positions that represent the current position
     */
    void onDisplay(List<LocalizationDisplayData> currentPositions);

    /**
     * @param exc the reason of the exception
     */
    void onException(String exc);

    /**
     * @param newLoc the new user's new position
     */
    void onUpdateLocation(Position newLoc);

    /**
     * @param posList initial potential positions by magnetic signal
     */
    void onMagPotentialPos(List<Position> posList);
}
