package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

/**
 * One gravity sample (x, y, z in m/s^2) with the sensor timestamp in ns.
 */
public class GravityData {
    public float[] gravValues;
    public long nanoTimestamp;
}
