/*
 * Ranks stored fingerprints against a live WiFi scan and groups the best matches' positions by
 * area. The constructor merges every area's heatmap from HeatmapLoader into one flat list and
 * records each AP address seen in it. detect then trims the scan to those addresses, scores every
 * fingerprint with CosineSimilarity, keeps the highest few in a bounded min-heap and files their
 * positions under their floorId. Heap entries hold indices into the merged list, so that list must
 * not change between scoring and lookup.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.ApSignal;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.WiFiHeatmap;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.WiFiVector;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.ProjectSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class WiFiAlgo {
    /**
     * Upper bound on the fingerprints returned by one detect call across all areas; fewer come
     * back when fewer fingerprints exist.
     */
    public static int requiredTopSimilaritiesNum = 40;
    private static final String tag = "MyWiFiAlgo";

    private WiFiHeatmap allWiFiHeatmap = new WiFiHeatmap();
    private Set<String> allWiFiApAdds = new HashSet<>();
    private List<String> allAreaIds;

    public WiFiAlgo() {
        try {
            allAreaIds = ProjectSettings.getCurSite().getAllAreaIds();
            Map<String, WiFiHeatmap> allfpDatas = HeatmapLoader.load();
            for (Map.Entry<String, WiFiHeatmap> floorDataEntry : allfpDatas.entrySet()) {
                WiFiHeatmap floorData = floorDataEntry.getValue();
                for (WiFiVector fpVector : floorData.getWiFiVectorList()) {
                    allWiFiHeatmap.addWiFiVector(fpVector);
                    for (ApSignal signal : fpVector.apSignalList) {
                        allWiFiApAdds.add(signal.getApAddress());
                    }
                }
            }
        } catch (Exception e) {
            // A load failure is only printed, and whatever was merged before it stays in place for
            // detect to use.
            e.printStackTrace();
        }
    }

    public Map<String, List<Position>> detect(WiFiVector userVector) {
        // This replaces the caller's apSignalList, so the vector passed in is changed in place.
        filterUselessAps(userVector);

        Map<String, List<Position>> topPositionsByArea = new HashMap<>();
        for (String areaId : allAreaIds) {
            // Every area gets a list up front, so an area with no match maps to an empty list
            // rather than being absent.
            topPositionsByArea.put(areaId, new ArrayList<Position>());
        }

        try {
            List<WiFiVector> fpVectorList = allWiFiHeatmap.getWiFiVectorList();
            Queue<FpVectorIndexAndSimilarity> heap = getTopCandidates(userVector);
            // Iterating a PriorityQueue follows no sorted order, so each area's list is not ranked
            // by similarity.
            for (FpVectorIndexAndSimilarity fpVectorIndexAndSimilarity : heap) {
                WiFiVector fpVector = fpVectorList.get(fpVectorIndexAndSimilarity.fpVectorIndex);
                List<Position> positions = topPositionsByArea.get(fpVector.floorId);
                positions.add(fpVector.pos);
            }
        } catch (Exception e) {
            // If scoring throws, no positions have been added yet, so every area's list stays
            // empty.
            e.printStackTrace();
        }
        return topPositionsByArea;
    }

    private void filterUselessAps(WiFiVector userVector) {
        List<ApSignal> apSignalList = new ArrayList<>();
        for (ApSignal apSignal : userVector.apSignalList) {
            if (allWiFiApAdds.contains(apSignal.getApAddress())) {
                apSignalList.add(apSignal);
            }
        }
        userVector.apSignalList = apSignalList;
    }

    /**
     * Find top candidates using similarity computation
     */
    private Queue<FpVectorIndexAndSimilarity> getTopCandidates(WiFiVector userVector) throws Exception {
        List<WiFiVector> fpVectorList = allWiFiHeatmap.getWiFiVectorList();
        List<FpVectorIndexAndSimilarity> fpVectorIndexAndSimilarityList = new ArrayList<>();
        for (int i = 0; i < fpVectorList.size(); ++i) {
            WiFiVector fpVector = fpVectorList.get(i);
            double cosSimilarity = CosineSimilarity.run(userVector.apSignalList, fpVector.apSignalList);
            FpVectorIndexAndSimilarity fpVectorIndexAndSimilarity = new FpVectorIndexAndSimilarity(i, cosSimilarity);
            fpVectorIndexAndSimilarityList.add(fpVectorIndexAndSimilarity);
        }

        int heapSize;
        if (requiredTopSimilaritiesNum < fpVectorIndexAndSimilarityList.size()) {
            heapSize = requiredTopSimilaritiesNum;
        } else {
            heapSize = fpVectorIndexAndSimilarityList.size();
        }

        Queue<FpVectorIndexAndSimilarity> heap = new PriorityQueue<>(heapSize + 1,
                new Comparator<FpVectorIndexAndSimilarity>() {
                    @Override
                    public int compare(FpVectorIndexAndSimilarity o1, FpVectorIndexAndSimilarity o2) {
                        return Double.compare(o1.similarity, o2.similarity);
                    }
                });

        // The heap is a min-heap on similarity: after each add, polling past heapSize drops the
        // weakest entry, leaving the heapSize best. Example with heapSize 2 and scores 0.3, 0.9,
        // 0.5: the third add brings the size to 3 and poll removes 0.3, leaving 0.5 and 0.9. With
        // no fingerprints heapSize is 0, so each add is polled at once and the heap comes back
        // empty.
        for (FpVectorIndexAndSimilarity item : fpVectorIndexAndSimilarityList) {
            heap.add(item);
            if (heap.size() == heapSize + 1) {
                heap.poll();
            }
        }
        return heap;
    }

    private class FpVectorIndexAndSimilarity {
        /**
         * index in the list of all fingerprints
         */
        int fpVectorIndex;
        /**
         * calculated by CosineSimilarity.java
         */
        double similarity;

        FpVectorIndexAndSimilarity(int fpVectorIndex, double similarity) {
            this.fpVectorIndex = fpVectorIndex;
            this.similarity = similarity;
        }
    }
}
