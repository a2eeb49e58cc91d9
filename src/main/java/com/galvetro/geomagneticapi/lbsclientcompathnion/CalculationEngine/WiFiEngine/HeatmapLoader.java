/*
 * Reads the stored WiFi fingerprint file of each area of the current site into one WiFiHeatmap per
 * area, keyed by area id. Each line becomes a WiFiVector that holds a position tagged with the
 * area id and the AP signals that survive filtering; vectors left with no signals are dropped. A
 * malformed position or RSSI makes Double.parseDouble throw, which ends the whole load.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.ApSignal;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.WiFiHeatmap;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.WiFiVector;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.FileManager;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.ProjectSettings;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.TxtTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 1. virtual mac are filtered
 * 2. signal rssi = 0 are filtered
 */
public class HeatmapLoader {

    public static Map<String, WiFiHeatmap> load() throws Exception {
        Map<String, WiFiHeatmap> map = new HashMap<>();
        List<String> allAreaIds = ProjectSettings.getCurSite().getAllAreaIds();
        for (String areaId : allAreaIds) {
            WiFiHeatmap wiFiHeatmap = new WiFiHeatmap();
            String wifiFingerprintPath = FileManager.getWifiFingerprintPath(areaId);
            TxtTool txtTool = new TxtTool(wifiFingerprintPath, TxtTool.TxtMode.read);
            List<String> lines = txtTool.getAllLinesInFile();

            for (String line : lines) {

                /**
                 * fields[0]: pos info, like "413.0,454.0"
                 * else: signals, like "aa:bb:cc:dd:ee:ff,-61"
                 */
                String[] fields = line.split(" ");
                // A line such as "413.0,454.0 aa:bb:cc:dd:ee:ff,-61" splits on single spaces into
                // the position field and one field per AP.
                String[] posInfo = fields[0].split(",");
                Position position = new Position(Double.parseDouble(posInfo[0]), Double.parseDouble(posInfo[1]));
                position.setAreaId(areaId);
                WiFiVector vector = new WiFiVector();
                vector.pos = position;
                vector.floorId = areaId;

                for (int i = 1; i < fields.length; ++i) {
                    String[] signalInfo = fields[i].split(",");
                    // Addresses are normalised with WiFiUtils.uniformApAddress, as WiFiEngine does
                    // for live scans, so the address lookups in CosineSimilarity can match.
                    String apAdd = WiFiUtils.uniformApAddress(signalInfo[0]);

                    // if cur apAdd is a virtual mac, filter it
                    // else, check the signal strength
                    // if 0 then filter
                    // else add to the list
                    if (WiFiUtils.isVirtualMac(apAdd)) {
                        continue;
                    }
                    double apStrength = Double.parseDouble(signalInfo[1]);
                    // treat |rssi| < 1e-6 as 0.0 and filter it
                    if (Math.abs(apStrength) < 1e-6) {
                        continue;
                    }
                    vector.addApSignal(new ApSignal(apAdd, apStrength));
                }
                // A line whose APs were all filtered would otherwise add a fingerprint that shares
                // no AP with any scan and so can only score 0.
                if (!vector.isEmpty()) {
                    wiFiHeatmap.addWiFiVector(vector);
                }
            }
            // The area gets an entry even when its file yields no vectors.
            map.put(areaId, wiFiHeatmap);
        }
        return map;
    }
}
