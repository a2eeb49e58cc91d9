package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

/**
 * A geomagnetic reading in world axes (total intensity, vertical and horizontal components, and a
 * fourth value), as CrfAlgo compares them; heatmap entries also carry their position.
 */
public class MagData {
    private double intensity;
    private double vertical;
    private double horizontal;
    private double magValue3;
    private long timestamp;
    private int stepCount;
    private Position magPosition;

    public MagData(double intensity, double vertical, double horizontal, double magValue3, long timestamp, int stepCount) {
        this.intensity = intensity;
        this.vertical = vertical;
        this.horizontal = horizontal;
        this.magValue3 = magValue3;
        this.timestamp = timestamp;
        this.stepCount = stepCount;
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

    @Override
    public String toString() {
        return "MagData[" + intensity + ", " + vertical + ", " + horizontal + ", " + magValue3 + ", " + timestamp + ", " + stepCount + "]";
    }
}
