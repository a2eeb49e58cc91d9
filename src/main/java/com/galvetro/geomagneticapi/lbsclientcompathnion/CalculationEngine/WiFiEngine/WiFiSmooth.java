/*
 * Averages recent RSSI readings per AP into one smoothed WiFiVector. addWiFiVector appends each
 * reading to its AP's list only when it is newer than that list's last entry, which keeps every
 * list in ascending time order, and it tracks the newest timestamp seen. getCurWiFiVector averages
 * each AP's readings that lie within a time window of that newest timestamp, then trims the
 * expired ones from the cache.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.StepCounter.StepCounterEngine;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.ApSignal;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.WiFiVector;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.DebugTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiSmooth {

    /**
     * A reading expires once it is more than this far behind newestTime; the window is 15 s when
     * idle and 3 s while StepCounterEngine reports walking.
     */
    private static final long signalLifePeriodWhileIdle = 15000000L;// us
    private static final long signalLifePeriodWhileWalking = 3000000L;// us
    private static final String tag = "MyWiFiSmooth";

    private Map<String, List<ApSignal>> apSignalCache;
    private long newestTime = 0;

    public WiFiSmooth() {
        this.apSignalCache = new HashMap<>();
    }

    public void addWiFiVector(WiFiVector rawVector) {
        for (ApSignal apSignal: rawVector.apSignalList) {
            List<ApSignal> signalList = apSignalCache.get(apSignal.getApAddress());
            if (signalList == null) {
                signalList = new ArrayList<>();
                apSignalCache.put(apSignal.getApAddress(), signalList);
            }
            if (signalList.isEmpty()) {
                signalList.add(apSignal);
            } else if (signalList.get(signalList.size() - 1).getMicroTimestamp() < apSignal.getMicroTimestamp()) {
                signalList.add(apSignal);
            }
            newestTime = Math.max(newestTime, apSignal.getMicroTimestamp());
        }
    }

    public WiFiVector getCurWiFiVector() {

        DebugTool.printLog(tag, "************** start smooth WiFi *******************");

        if (newestTime == 0) {
            // Null until at least one reading with a nonzero timestamp has arrived.
            return null;
        }

        long signalLifePeriod = StepCounterEngine.isWalking == true ? signalLifePeriodWhileWalking : signalLifePeriodWhileIdle;
        WiFiVector smoothedVector = new WiFiVector();
        for (Map.Entry<String, List<ApSignal>> entry: apSignalCache.entrySet()) {
            String apAddr = entry.getKey();
            List<ApSignal> apSignalList = entry.getValue();
            if (apSignalList == null || apSignalList.isEmpty()) {
                continue;
            }
            double rssiSum = 0.0;
            int outdateCnt = 0;
            for (ApSignal apSignal: apSignalList) {
                long timeDiff = newestTime - apSignal.getMicroTimestamp();
                // Example: with newestTime 20,000,000 us and the idle window of 15,000,000,
                // readings at 4,000,000 (-70), 10,000,000 (-60) and 19,000,000 (-50) leave one
                // expired and give an average of -55.
                if (timeDiff > signalLifePeriod) {
                    outdateCnt++;
                } else {
                    rssiSum += apSignal.getRssi();
                }
            }
            if (apSignalList.size() - outdateCnt > 0) {
                double rssiAverage = rssiSum / (apSignalList.size() - outdateCnt);
                smoothedVector.addApSignal(new ApSignal(apAddr, rssiAverage));
                DebugTool.printLog(tag, apAddr + ": " + (apSignalList.size() - outdateCnt) + " signals, average: " + rssiAverage);
            }
            DebugTool.printLog(tag, "before: apSignalList.size() = " + apSignalList.size());
            // Expired readings form a prefix because each list is kept in ascending time order, so
            // clearing the first outdateCnt entries removes exactly those. An AP whose readings
            // have all expired keeps an empty list and is skipped on later calls.
            apSignalList.subList(0, outdateCnt).clear();
            DebugTool.printLog(tag, "after: apSignalList.size() = " + apSignalList.size());
        }

        DebugTool.printLog(tag, "Got " + smoothedVector.apSignalList.size() + " aps");
        DebugTool.printLog(tag, "************** finish smooth WiFi *******************");

        return smoothedVector;
    }
}
