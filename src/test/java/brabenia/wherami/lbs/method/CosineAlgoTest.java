/*
 * Tests CosineAlgo.getEstimation on a four-point floor. It returns a position for a scan, or null,
 * and writes the best similarity into the one-element array it is passed. Expectations are checked
 * against Cosine.findSimilarity and against weighted averages of fingerprint coordinates.
 */
package brabenia.wherami.lbs.method;

import static brabenia.wherami.lbs.method.Fingerprints.pointers;
import static brabenia.wherami.lbs.method.Fingerprints.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.datatype.raw.APList;

/** Position on one floor from its mean fingerprints: cosine similarity, KNN, 1/(1-s)^2 weights. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CosineAlgoTest {

    /**
     * Four fingerprints over three access points; the first test's scan lies between the points at
     * (0,0) and (10,0).
     */
    private final MeanPointers floor = pointers(
            "0,0 e1:-40 e2:-70 e3:-90",
            "10,0 e1:-55 e2:-55 e3:-80",
            "20,0 e1:-70 e2:-40 e3:-70",
            "10,10 e1:-80 e2:-80 e3:-40");

    @Test
    public void scanBetweenTwoFingerprintsLandsBetweenThemNearerTheMoreSimilar() {
        APList scan = scan("e1:-52", "e2:-58", "e3:-82");
        double[] top = new double[1];
        PointF p = CosineAlgo.getEstimation(scan, floor, top);
        assertTrue("x " + p.x, p.x > 5 && p.x < 10);
        assertTrue("y " + p.y, p.y >= 0 && p.y < 2);
        // top[0] must equal the similarity of fingerprint (10,0), the closest match to
        // -52/-58/-82.
        assertEquals(Cosine.findSimilarity(floor.get(1).listOfAPMean, scan), top[0], 1e-9);
    }

    @Test
    public void exactMatchDominatesWithoutOverflowing() {
        double[] top = new double[1];
        // The scan equals fingerprint (20,0), so its similarity is 1 and 1/(1-s)^2 divides by
        // zero; the estimate must still be that point, with no NaN or infinity.
        PointF p = CosineAlgo.getEstimation(scan("e1:-70", "e2:-40", "e3:-70"), floor, top);
        assertEquals(20, p.x, 0.01);
        assertEquals(0, p.y, 0.01);
        assertEquals(1, top[0], 1e-9);
    }

    @Test
    public void scanSharingNoAccessPointGivesNoPosition() {
        // top starts at 0.5 to show that it is reset to 0 when no fingerprint shares an access
        // point with the scan.
        double[] top = {0.5};
        assertNull(CosineAlgo.getEstimation(scan("f1:-50", "f2:-60"), floor, top));
        assertEquals(0, top[0], 0);
    }

    @Test
    public void onlyTheTwentyMostSimilarCountPlusTiesWithTheTwentieth() {
        String near = "0,0 e1:-50 e2:-60";
        String[] lines = new String[21];
        for (int i = 0; i < 20; i++) {
            lines[i] = near;
        }
        lines[20] = "100,0 e1:-50 e2:-75";
        // There are twenty identical points at x 0 and one less similar point at x 100; only the
        // top twenty count, so the estimate stays at x 0.
        PointF p = CosineAlgo.getEstimation(scan("e1:-50", "e2:-61"), pointers(lines), new double[1]);
        assertEquals("the 21st, less similar, is left out", 0, p.x, 0);
        lines[20] = "100,0 e1:-50 e2:-60";
        p = CosineAlgo.getEstimation(scan("e1:-50", "e2:-61"), pointers(lines), new double[1]);
        // Once the 21st point ties the twentieth it is kept, and 21 equal weights give x = 100/21,
        // about 4.76.
        assertEquals(100 / 21f, p.x, 0.001);
    }
}
