package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.List;

/**
 * What one fusion cycle found: the magnetic and Wi-Fi candidates it used, the smoothed result
 * (null when none was found) and the detected area.
 */
public class LocalizationDisplayData {
    public final List<Position> magPosList;
    public final List<Position> wifiPosList;
    public final Position resultPos;
    public final String detectedAreaId;

    public LocalizationDisplayData(List<Position> magPosList, List<Position> wifiPosList, Position resultPos, String detectedAreaId) {
        this.magPosList = magPosList;
        this.wifiPosList = wifiPosList;
        this.resultPos = resultPos;
        this.detectedAreaId = detectedAreaId;
    }
}
