/*
 * Runs CrfAlgo2 on a five-point heatmap and neighbour list written into FileManager's heatmap
 * folder. The result is limited to the single best position. Each test feeds magnetic readings,
 * then run is called and the x of topTotalPotentialPos is read.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine;

import android.app.Application;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagData2;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.FileManager;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrfAlgo2Test {
    private CrfAlgo2 crf;

    /**
     * A corridor of five points 10 px apart, each next to the one before and after it; the fifth
     * reads the same field as the second.
     */
    @Before
    public void setUp() throws Exception {
        // The FileManager is built with the test application before write asks it for the heatmap
        // folder.
        new FileManager(RuntimeEnvironment.getApplication());
        // The readings 40, 50, 60, 70, 50 in the first column line up with the x positions 0, 10,
        // 20, 30, 40 in the fifth.
        write("heatmap.txt", "40 0 0 0 0 0 1F\n50 0 0 0 10 0 1F\n60 0 0 0 20 0 1F\n70 0 0 0 30 0 1F\n50 0 0 0 40 0 1F\n");
        // Line i lists point i together with the points next to it, by index.
        write("neighbor.txt", "0 1\n0 1 2\n1 2 3\n2 3 4\n3 4\n");
        crf = new CrfAlgo2();
        // topPotentialNum is static, so tearDown puts back 200 for other tests.
        CrfAlgo2.topPotentialNum = 1;
    }

    @After
    public void tearDown() {
        CrfAlgo2.topPotentialNum = 200;
    }

    @Test
    public void aReadingMatchingTwoPlacesPicksTheOneNextToThePreviousMatch() {
        crf.inputMagData(new MagData2(40, 0, 0, 0, 0, 0));
        crf.inputMagData(new MagData2(50, 0, 0, 0, 0, 0));
        // 40 matches only point 0; 50 then matches points 1 and 4, and only point 1 (x = 10) is
        // next to point 0.
        assertEquals(10, top(), 1e-9);
    }

    @Test
    public void aLongRunOfPoorMatchesKeepsItsRankingInsteadOfUnderflowing() {
        for (int i = 0; i < 30; i++) {
            crf.inputMagData(new MagData2(140, 0, 0, 0, 0, 0));
        }
        // Every reading of 140 is nearest the field 70 of point 3 (x = 30). After 30 poor matches
        // the ranking must still put that point first.
        assertEquals(30, top(), 1e-9);
    }

    private double top() {
        crf.run();
        List<Position> top = crf.getResult().topTotalPotentialPos;
        // Exactly one position, as topPotentialNum is 1.
        assertEquals(1, top.size());
        return top.get(0).getX();
    }

    private static void write(String name, String text) throws Exception {
        FileWriter writer = new FileWriter(FileManager.getHeatmapFolder() + "/" + name);
        writer.write(text);
        writer.close();
    }
}
