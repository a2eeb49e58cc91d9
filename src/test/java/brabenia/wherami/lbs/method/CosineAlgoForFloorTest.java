/*
 * Tests CosineAlgoForFloor.findFloor and Completeness.compare. findFloor picks a floor file name
 * from the mean fingerprints of each file, each file's level ranges and a file-to-building map.
 * The @Before method builds a three-file site, which a test may change before calling findFloor
 * through the helper. Expected results are a file name, an empty string when no file hears the
 * scan, or null when the floor is unsure.
 */
package brabenia.wherami.lbs.method;

import static brabenia.wherami.lbs.method.Fingerprints.bins;
import static brabenia.wherami.lbs.method.Fingerprints.pointers;
import static brabenia.wherami.lbs.method.Fingerprints.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import brabenia.wherami.lbs.datatype.bin.BinFiler;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.method.Completeness.Value;

/**
 * Floor choice: building B1 has floors (files) 11 and 12, building B2 has floor 21. Floor 11 hears
 * a1/a2, floor 12 hears a3/a4, B2 hears b1/b2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CosineAlgoForFloorTest {

    /**
     * Both maps are keyed by file name; binFiles holds the same names in list order, and one test
     * reorders it to change which file's candidates rank first.
     */
    private final HashMap<String, MeanPointers> fingerprints = new HashMap<>();
    private final ArrayList<BinFiler> binFiles = new ArrayList<>();
    private final HashMap<String, String> buildings = new HashMap<>();

    @Before
    public void site() {
        binFiles.add(bins("11", "a1:-70:-40", "a2:-80:-50"));
        binFiles.add(bins("12", "a3:-70:-40", "a4:-80:-50"));
        // Items are bssid:min:max; floor 21's ranges are wide (-90 to -40), and one test narrows
        // them to end at -70 so that b1 at -42 falls outside.
        binFiles.add(bins("21", "b1:-90:-40", "b2:-90:-40"));
        buildings.put("11", "B1");
        buildings.put("12", "B1");
        buildings.put("21", "B2");
        // Floor 11 gets five fingerprints, the count the tie test later fills with identical
        // points; each line is x,y followed by bssid:mean pairs.
        fingerprints.put("11", pointers("0,0 a1:-45 a2:-60", "5,0 a1:-50 a2:-58", "10,0 a1:-55 a2:-55",
                "0,5 a1:-48 a2:-65", "5,5 a1:-52 a2:-62"));
        fingerprints.put("12", pointers("0,0 a3:-45 a4:-60", "5,0 a3:-50 a4:-55"));
        fingerprints.put("21", pointers("0,0 b1:-50 b2:-50"));
    }

    private String findFloor(String... scan) {
        return CosineAlgoForFloor.findFloor(fingerprints, binFiles, buildings, scan(scan));
    }

    @Test
    public void scanHeardInNoFileGivesEmptyName() {
        // c1 and c2 lie in no file's bins, so no floor can be chosen and findFloor returns the
        // empty string, not null.
        assertEquals("", findFloor("c1:-40", "c2:-50"));
    }

    @Test
    public void buildingIsChosenByLevelsInsideItsBinsNotBySimilarity() {
        // b1 is heard loudest, but louder than B2's bins ever saw it; a1 lies inside B1's bins.
        binFiles.set(2, bins("21", "b1:-90:-70", "b2:-90:-70"));
        // Floor 21's only fingerprint now equals the scan, so by similarity alone floor 21 would
        // win.
        fingerprints.put("21", pointers("0,0 b1:-42 a1:-62"));
        // a1 at -62 lies inside floor 11's range of -70 to -40, while b1 at -42 is above floor
        // 21's new maximum of -70. B1 is therefore chosen, and within B1 floor 11 is the floor
        // that hears a1.
        assertEquals("11", findFloor("b1:-42", "a1:-62"));
    }

    @Test
    public void candidateFromAnotherFloorTiedWithTheFifthMakesTheFloorUnsure() {
        String here = "0,0 a1:-46 a2:-61";
        // Five fingerprints on floor 11, each equal to the scan used below.
        fingerprints.put("11", pointers(here, here, here, here, here));
        binFiles.add(0, binFiles.remove(1)); // floor 12's candidates are ranked first
        fingerprints.put("12", pointers("0,0 a1:-46 a2:-62"));
        // Floor 12's point differs from the scan only in a2 (-62 against -61), so it scores below
        // floor 11's five exact matches and is dropped as a sixth candidate.
        assertEquals("a weaker sixth candidate is trimmed", "11", findFloor("a1:-46", "a2:-61"));
        fingerprints.put("12", pointers(here));
        // Floor 12's point now equals the scan too and ties with floor 11's fifth, so the kept
        // candidates span two floors and findFloor returns null.
        assertNull(findFloor("a1:-46", "a2:-61"));
    }

    /**
     * Builds a Completeness.Value whose store holds the given dBm levels in the order given.
     */
    private static Value levels(int... dbm) {
        Value v = new Value();
        for (int l : dbm) {
            v.store.add(l);
        }
        return v;
    }

    @Test
    public void weakerLevelsNeedAWiderGapToDecideCompleteness() {
        // A 2 dB gap at -60 against -62 gives 1. The same 2 dB gap at -75 against -77 gives 0. At
        // -75 against -86, the 11 dB gap gives 1 again.
        assertEquals(1, Completeness.compare(levels(-60), levels(-62), false));
        assertEquals(0, Completeness.compare(levels(-75), levels(-77), false));
        assertEquals(1, Completeness.compare(levels(-75), levels(-86), false));
    }
}
