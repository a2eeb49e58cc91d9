package com.galvetro.geomagneticapi.lbsclientcompathnion.model;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * The signals of one scan, or of one fingerprint together with where (pos, floorId) it was taken.
 */
public class WiFiVector {
    public List<ApSignal> apSignalList = new ArrayList<>();
    public Position pos;
    public String floorId;

    public void addApSignal(ApSignal apSignal) {
        apSignalList.add(apSignal);
    }

    public boolean isEmpty() {
        return apSignalList.isEmpty();
    }
}
