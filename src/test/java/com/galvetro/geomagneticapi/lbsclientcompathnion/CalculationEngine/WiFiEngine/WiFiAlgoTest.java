/*
 * Writes a WiFi fingerprint file per floor into the heatmap folder and checks that WiFiAlgo.detect
 * ranks positions per area. Access points with locally administered addresses must be left out of
 * the match. requiredTopSimilaritiesNum is static, so tearDown restores 40.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import android.app.Application;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.ApSignal;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.WiFiVector;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.FileManager;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WiFiAlgoTest {

    @After
    public void tearDown() {
        WiFiAlgo.requiredTopSimilaritiesNum = 40;
    }

    @Test
    public void ranksFingerprintsByTheirSignalsPerFloorIgnoringVirtualAccessPoints() throws Exception {
        new FileManager(RuntimeEnvironment.getApplication());
        // Each line is "x,y" followed by "MAC,rssi" pairs, and the file name's suffix gives the
        // area id checked below. The two 1F fingerprints mirror each other's strengths.
        write("wifi_1F.txt", "10,10 00:1A:00:00:00:0A,-70 00:1A:00:00:00:0B,-80\n20,10 00:1A:00:00:00:0A,-80 00:1A:00:00:00:0B,-70\n");
        // 02:... is a locally administered (virtual) address: heard loudly by the user, it would
        // make this fingerprint the best match.
        write("wifi_2F.txt", "30,30 02:1A:00:00:00:0F,-40 00:1A:00:00:00:0C,-60\n");
        // Two, so that both 1F fingerprints can appear in the top list.
        WiFiAlgo.requiredTopSimilaritiesNum = 2;

        WiFiVector scan = new WiFiVector();
        // The scan gives MACs as lowercase hex without separators, while the files use uppercase
        // with colons, so detect has to match the two forms.
        scan.addApSignal(new ApSignal("001a0000000a", -70));
        scan.addApSignal(new ApSignal("001a0000000b", -80));
        scan.addApSignal(new ApSignal("021a0000000f", -40));
        Map<String, List<Position>> top = new WiFiAlgo().detect(scan);

        List<Double> xs = new ArrayList<>();
        for (Position p : top.get("1F")) {
            assertEquals("1F", p.getAreaId());
            xs.add(p.getX());
        }
        // Both 1F fingerprints, at x 10 and 20, come back.
        assertTrue(xs.contains(10.0) && xs.contains(20.0));
        // The 2F fingerprint shares only the virtual access point with the scan. Once that point
        // is ignored, 2F's list is present but empty.
        assertTrue(top.get("2F").isEmpty());
    }

    private static void write(String name, String text) throws Exception {
        FileWriter writer = new FileWriter(FileManager.getHeatmapFolder() + "/" + name);
        writer.write(text);
        writer.close();
    }
}
