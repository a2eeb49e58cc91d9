package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi fingerprints of one floor, or of several merged, in the order they were added.
 */
public class WiFiHeatmap {
    private List<WiFiVector> wiFiVectorList = new ArrayList<>();

    public void addWiFiVector(WiFiVector wiFiVector) {
        wiFiVectorList.add(wiFiVector);
    }

    public List<WiFiVector> getWiFiVectorList() {
        return wiFiVectorList;
    }
}
