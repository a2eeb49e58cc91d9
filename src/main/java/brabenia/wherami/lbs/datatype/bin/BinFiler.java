/*
 * Groups a file name, per-BSSID level ranges, a Completeness.Value and a nullable maximum level on
 * a Pointer.
 */
package brabenia.wherami.lbs.datatype.bin;

import brabenia.wherami.lbs.datatype.Pointer;
import brabenia.wherami.lbs.method.Completeness;

public class BinFiler extends Pointer {
	public String fileName = null;
	public ListOfBinList listOfBinList = null;
	public Completeness.Value value = new Completeness.Value();
	public Short maxLevel = null;
}
