/*
 * Test helpers that build scans, mean fingerprints and per-file level ranges from short strings.
 * Each helper turns hex BSSIDs into short ids through the BssidMap singleton, so scans,
 * fingerprints and bins built here share one id space.
 */
package brabenia.wherami.lbs.method;

import brabenia.wherami.lbs.datatype.BssidMap;
import brabenia.wherami.lbs.datatype.bin.BinFiler;
import brabenia.wherami.lbs.datatype.bin.ListOfBinList;
import brabenia.wherami.lbs.datatype.mean.MeanPointer;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.datatype.raw.AP;
import brabenia.wherami.lbs.datatype.raw.APList;

/** Hand-made fingerprints in the text forms of the site's files ("x,y hexBssid:mean ..."). */
final class Fingerprints {
    private Fingerprints() {
    }

    static short bssid(String hex) {
        // The hex is parsed as a base-16 long before the lookup, so a non-hex string throws
        // NumberFormatException.
        return BssidMap.getInstance().getId(Long.parseLong(hex, 16));
    }

    /** A scan from "hexBssid:level" items. */
    static APList scan(String... items) {
        APList aps = new APList();
        for (String item : items) {
            String[] p = item.split(":");
            AP ap = new AP(bssid(p[0]));
            // The level is parsed as a short; an item with no colon throws
            // ArrayIndexOutOfBoundsException when p[1] is read.
            ap.level = Short.parseShort(p[1]);
            aps.put(ap.BSSID, ap);
        }
        return aps;
    }

    /** Mean fingerprints, one "x,y hexBssid:mean ..." line each. */
    static MeanPointers pointers(String... lines) {
        MeanPointers out = new MeanPointers();
        for (String line : lines) {
            // Each line is parsed by MeanPointer's string constructor and added in line order.
            out.add(new MeanPointer(line));
        }
        return out;
    }

    /** A file's level ranges from "hexBssid:min:max" items. */
    static BinFiler bins(String file, String... items) {
        BinFiler filer = new BinFiler();
        filer.fileName = file;
        filer.listOfBinList = new ListOfBinList();
        for (String item : items) {
            String[] p = item.split(":");
            // min comes before max, as in "a1:-70:-40".
            filer.listOfBinList.add(bssid(p[0]), Short.parseShort(p[1]), Short.parseShort(p[2]));
        }
        return filer;
    }
}
