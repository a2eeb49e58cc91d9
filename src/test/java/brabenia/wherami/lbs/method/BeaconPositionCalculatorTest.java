/*
 * Checks that BeaconPositionCalculator counts only the most recent reading of each beacon: the
 * stub site is installed, three readings of two beacons are added with increasing timestamps, and
 * the calculator's current location is read back.
 */
package brabenia.wherami.lbs.method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import brabenia.wherami.lbs.InstalledSite;
import brabenia.wherami.lbs.datatype.Location;

/** Beacons of the stub site: [1,1] at (200,300) and [1,3] at (800,300) on area 9000 (G/F), heard above -70. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconPositionCalculatorTest {

    @Test
    public void onlyTheNewestReadingOfEachBeaconCounts() throws Exception {
        InstalledSite.install(RuntimeEnvironment.getApplication());
        BeaconPositionCalculator calculator = new BeaconPositionCalculator();
        // Timestamps are offsets from the current clock, so the readings run oldest to newest:
        // 300, 200, then 100 ms ago.
        long now = System.currentTimeMillis();
        calculator.addOneScanRecord(InstalledSite.KEY, "[1,1]", -60, now - 300);
        calculator.addOneScanRecord(InstalledSite.KEY, "[1,3]", -65, now - 200);
        // [1,1] is heard again, now at -68, weaker than [1,3] at -65; the expected point (800,300)
        // is [1,3]'s, so [1,1]'s older -60 reading must no longer count.
        calculator.addOneScanRecord(InstalledSite.KEY, "[1,1]", -68, now - 100);
        Location here = calculator.getCurrentLocation();
        assertEquals(9000, here.areaId);
        assertArrayEquals(new float[]{800, 300}, here.pts, 0);
    }
}
