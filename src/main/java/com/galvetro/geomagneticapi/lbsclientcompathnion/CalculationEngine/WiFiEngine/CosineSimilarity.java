/*
 * Scores how alike a user's WiFi scan and one stored fingerprint are, as the cosine of two vectors
 * keyed by AP address. run builds an address-to-RSSI map for each side and pairs every user AP
 * with the fingerprint's value for it, using 0 when the fingerprint lacks that AP. Both values
 * pass through WiFiUtils.signalDBM2Watt, and the pairs go to getCosineSimilarityFromTuples. The
 * result is snapped to 0 or 1 near either end and otherwise must lie in [0,1], or run throws.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.ApSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CosineSimilarity {

    /**
     * @return similarity range is [0,1] where 0 means totally different
     * 1 means totally same
     */
    public static double run(List<ApSignal> userSignals, List<ApSignal> fpSignals) throws Exception {
        Map<String, Double> apAddNdRssiMapOfUserSignal = buildApAddressAndRssiMap(userSignals);
        Map<String, Double> apAddNdRssiMapOfFpSignal = buildApAddressAndRssiMap(fpSignals);
        List<CosineDotProductTuple> list = new ArrayList<>();
        int cnt = 0;
        // Only user addresses are visited, so an AP seen only in the fingerprint adds nothing to
        // either sum.
        for (String apAddNdRssiKey : apAddNdRssiMapOfUserSignal.keySet()) {
            if (apAddNdRssiMapOfFpSignal.containsKey(apAddNdRssiKey)) {
                CosineDotProductTuple cosineDotProductTuple = new CosineDotProductTuple(
                        WiFiUtils.signalDBM2Watt(apAddNdRssiMapOfUserSignal.get(apAddNdRssiKey)),
                        WiFiUtils.signalDBM2Watt(apAddNdRssiMapOfFpSignal.get(apAddNdRssiKey)));
                list.add(cosineDotProductTuple);
                cnt++;
            } else {
                // A user AP missing from the fingerprint still adds to the user's norm, which
                // lowers the score; cnt counts only the shared APs.
                CosineDotProductTuple cosineDotProductTuple = new CosineDotProductTuple(
                        WiFiUtils.signalDBM2Watt(apAddNdRssiMapOfUserSignal.get(apAddNdRssiKey)),
                        0);
                list.add(cosineDotProductTuple);
            }
        }

        /**
         * if cnt==0, it means signalOfUsers and signalOfFps do not have any same apAdds
         */
        if (cnt == 0) {
            // Also reached when userSignals is empty, since the loop then never runs and cnt stays
            // 0.
            return 0;
        }
        /**
         * calculate similarity based on user signals and fp signals
         */
        double cosineSimilarity = getCosineSimilarityFromTuples(list);
        // Values within 1e-6 of an end are snapped, so rounding error does not trip the range
        // checks below.
        if (Math.abs(cosineSimilarity - 0) < 0.000001) {
            cosineSimilarity = 0;
        } else if (cosineSimilarity < 0) {
            throw new Exception("cosine similarity becomes < 0");
        }
        if (Math.abs(cosineSimilarity - 1) < 0.000001) {
            cosineSimilarity = 1;
        } else if (cosineSimilarity > 1) {
            throw new Exception("cosine similarity becomes > 1");
        }
        return cosineSimilarity;
    }

    /**
     * The map has key = apAdd, value=rssi
     */
    public static Map<String, Double> buildApAddressAndRssiMap(List<ApSignal> signals) {
        // A repeated address keeps the last RSSI put for it.
        Map<String, Double> apAddNdRssiMap = new HashMap<>();
        for (ApSignal s : signals) {
            apAddNdRssiMap.put(s.getApAddress(), s.getRssi());
        }
        return apAddNdRssiMap;
    }

    private static class CosineDotProductTuple {
        private double userRssi;
        private double fpRssi;

        public CosineDotProductTuple(double userRssi, double fpRssi) {
            this.userRssi = userRssi;
            this.fpRssi = fpRssi;
        }

        public double getUserRssi() {
            return userRssi;
        }

        public void setUserRssi(double userRssi) {
            this.userRssi = userRssi;
        }

        public double getFpRssi() {
            return fpRssi;
        }

        public void setFpRssi(double fpRssi) {
            this.fpRssi = fpRssi;
        }
    }

    /**
     * Example: pairs (2,2) and (1,0) give a dot product of 4 and squared norms of 5 and 4, so the
     * result is 4 / sqrt(20) ≈ 0.894.
     */
    private static double getCosineSimilarityFromTuples(List<CosineDotProductTuple> tuples) {

        double dotProduct = 0.0;
        double userTemp = 0.0;
        double fpTemp = 0.0;
        for (CosineDotProductTuple tuple : tuples) {
            dotProduct += tuple.getUserRssi() * tuple.getFpRssi();
            userTemp += tuple.getUserRssi() * tuple.getUserRssi();
            fpTemp += tuple.getFpRssi() * tuple.getFpRssi();
        }
        return dotProduct / Math.sqrt(userTemp * fpTemp);
    }
}
