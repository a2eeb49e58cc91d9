/*
 * Pairs a position with its per-BSSID level ranges and a weight.
 */
package brabenia.wherami.lbs.datatype.bin;

import brabenia.wherami.lbs.datatype.PointF;

public class BinPointer {
	public PointF position = null;
	public ListOfBinList listOfBinList = null;
	public double weight = 0;
}
