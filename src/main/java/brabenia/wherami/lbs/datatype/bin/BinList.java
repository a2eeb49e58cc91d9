/*
 * Keeps one BSSID's ranges as sorted, disjoint Bins; add merges each new range into any bins it
 * overlaps or touches. The list is written as a count followed by each bin. deserial re-adds the
 * bins, so the input is merged again.
 */
package brabenia.wherami.lbs.datatype.bin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class BinList extends ArrayList<Bin> implements MRSerial {
	public short BSSID;

	public BinList(short _id) {
		BSSID = _id;
	}

	public int binarySearch(Bin bin) {
		return Arrays.binarySearch(toArray(), bin);
	}

	public int binarySearch(short level) {
		return Arrays.binarySearch(toArray(), new Bin(level, level));
	}

	@Override
	public boolean add(Bin bin) {
		// Arrays.binarySearch over a copy returns the index of an overlapping bin, or -(insertion
		// point) - 1.
		int i = binarySearch(bin);
		if (i < 0) { // not found
			super.add(-i - 1, bin);
		} else { // found, widen the overlapping bin and absorb neighbours
			if (get(i).minLv > bin.minLv) {
				get(i).minLv = bin.minLv;
				while (i > 0 && get(i).minLv <= get(i - 1).maxLv) {
					get(i).minLv = (short) Math.min(get(i).minLv, get(i - 1).minLv);
					remove(--i);
				}
			}
			// Widening may reach further bins. Adding [2,8] to [1,3],[8,9] widens [1,3] to [1,8],
			// then absorbs [8,9] to make [1,9].
			if (get(i).maxLv < bin.maxLv) {
				get(i).maxLv = bin.maxLv;
				while (i + 1 < size() && get(i).maxLv >= get(i + 1).minLv) {
					get(i).maxLv = (short) Math.max(get(i).maxLv, get(i + 1).maxLv);
					remove((i + 1));
				}
			}
		}

		margeAll();
		return true;
	}

	// merges adjacent bins whose ranges touch
	public void margeAll() {
		int i = 0;
		while (i < size() - 1) {
			// Ranges one apart merge, so [1,3],[4,6] becomes [1,6]; continue retests the grown
			// bin.
			if (get(i).maxLv + 1 == get(i + 1).minLv) {
				get(i).maxLv = get(i + 1).maxLv;
				remove(i + 1);
				continue;
			}
			++i;
		}
	}

	public void add(short _min, short _max) {
		add(new Bin(_min, _max));
	}

	public void add(short _lv) {
		add(new Bin(_lv, _lv));
	}

	@Override
	public void serial(DataOutput out) throws IOException {
		out.writeInt(size());
		for (Bin bin : this)
			bin.serial(out);
	}

	@Override
	public void deserial(DataInput in) throws IOException {
		int length = in.readInt();
		for (int i = 0; i < length; ++i) {
			Bin bin = new Bin();
			bin.deserial(in);
			add(bin);
		}
	}
}
