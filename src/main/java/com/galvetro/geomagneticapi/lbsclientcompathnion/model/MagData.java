package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

/**
 * A geomagnetic reading in world axes (total intensity, vertical and horizontal components), as
 * CrfAlgo compares them; heatmap entries also carry their position. The constructor's fourth value,
 * time and step count are compared by nothing and not kept.
 */
public class MagData {
    private double intensity;
    private double vertical;
    private double horizontal;
    private Position magPosition;

    public MagData(double intensity, double vertical, double horizontal, double magValue3, long timestamp, int stepCount) {
        this.intensity = intensity;
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    public double getIntensity() {
        return intensity;
    }

    public double getVertical() {
        return vertical;
    }

    public double getHorizontal() {
        return horizontal;
    }

    public Position getMagPosition() {
        return magPosition;
    }

    public void setMagPosition(Position magPosition) {
        this.magPosition = magPosition;
    }
}
