/*
 * Maps each BSSID to its BinList, creating the list on first use, so every level or range goes
 * through BinList.add and is merged there. The map is written as the entry count, then each key
 * followed by its list.
 */
package brabenia.wherami.lbs.datatype.bin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class ListOfBinList extends HashMap<Short, BinList> implements MRSerial {

	public void add(short bssid, short level) {
		BinList binList = this.get(bssid);
		if (binList == null) {
			binList = new BinList(bssid);
			this.put(bssid, binList);
		}
		binList.add(level);
	}

	public void add(short bssid, short min, short max) {
		BinList binList = this.get(bssid);
		if (binList == null) {
			binList = new BinList(bssid);
			this.put(bssid, binList);
		}
		binList.add(min, max);
	}

	public void add(short bssid, BinList binList) {
		for (Bin bin : binList) {
			add(bssid, bin.minLv, bin.maxLv);
		}
	}

	public void add(ListOfBinList listOfBinList) {
		for (BinList binList : listOfBinList.values()) {
			// Keys by each list's BSSID field, not by its key in the other map.
			add(binList.BSSID, binList);
		}
	}

	@Override
	public void serial(DataOutput out) throws IOException {
		out.writeInt(size());
		for (Map.Entry<Short, BinList> e : entrySet()) {
			out.writeShort(e.getKey());
			e.getValue().serial(out);
		}
	}

	@Override
	public void deserial(DataInput in) throws IOException {
		short BSSID;
		int length = in.readInt();
		for (int i = 0; i < length; ++i) {
			BSSID = in.readShort();
			BinList binList = new BinList(BSSID);
			binList.deserial(in);
			// put replaces any list already under the same key instead of merging.
			put(BSSID, binList);
		}
	}
}
