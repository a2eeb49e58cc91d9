package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

/**
 * One magnetometer sample (x, y, z in uT), or a value derived from samples, with the sensor
 * timestamp in ns.
 */
public class MagneticData {
    public float[] magValues;
    public long nanoTimestamp;
}
