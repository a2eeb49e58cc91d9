/*
 * A closed range [minLv, maxLv] held as two shorts and written as minLv then maxLv.
 */
package brabenia.wherami.lbs.datatype.bin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class Bin implements Comparable<Bin>, MRSerial {
	public short minLv;
	public short maxLv;

	public Bin() {

	}

	public Bin(short _min, short _max) {
		minLv = _min;
		maxLv = _max;
	}

	@Override
	public int compareTo(Bin another) {
		// Overlapping bins compare as 0, so a binary search lands on any overlap; for example
		// [3,5] against [5,9] gives 0.
		if (minLv > another.maxLv)
			return 1;
		else if (maxLv < another.minLv)
			return -1;
		return 0;
	}

	@Override
	public void serial(DataOutput out) throws IOException {
		out.writeShort(minLv);
		out.writeShort(maxLv);
	}

	@Override
	public void deserial(DataInput in) throws IOException {
		minLv = in.readShort();
		maxLv = in.readShort();
	}
}
