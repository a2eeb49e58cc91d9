/*
 * Keeps only the first three constructor values, and magValue3, timestamp and stepCount are taken
 * and dropped. The position stays null until setMagPosition sets it, and it can be replaced later,
 * unlike the three readings, which nothing changes after construction.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

/**
 * The float form of MagData, as CrfAlgo2 compares it.
 */
public class MagData2 {
    private float intensity;
    private float vertical;
    private float horizontal;
    private Position magPosition;

    public MagData2(float intensity, float vertical, float horizontal, float magValue3, long timestamp, int stepCount) {
        this.intensity = intensity;
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    public float getIntensity() {
        return intensity;
    }

    public float getVertical() {
        return vertical;
    }

    public float getHorizontal() {
        return horizontal;
    }

    public Position getMagPosition() {
        return magPosition;
    }

    public void setMagPosition(Position magPosition) {
        this.magPosition = magPosition;
    }
}
