package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

/**
 * One access point heard at one strength (dBm); live scans carry the scan time in microseconds
 * since boot, averaged and fingerprint signals carry 0.
 */
public class ApSignal {
    private String apAddress;
    private double rssi;
    private long microTimestamp;

    public ApSignal(String apAddress, double rssi) {
        this(apAddress, rssi, 0);
    }

    public ApSignal(String apAddress, double rssi, long microTimestamp) {
        this.apAddress = apAddress;
        this.rssi = rssi;
        this.microTimestamp = microTimestamp;
    }

    public String getApAddress() {
        return apAddress;
    }

    public double getRssi() {
        return rssi;
    }

    public long getMicroTimestamp() {
        return microTimestamp;
    }
}
