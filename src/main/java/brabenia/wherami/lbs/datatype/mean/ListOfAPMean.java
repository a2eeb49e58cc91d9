/*
 * Maps short keys to APMean values, serialized as an int count then one short key and float per
 * entry.
 */
package brabenia.wherami.lbs.datatype.mean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class ListOfAPMean extends HashMap<Short, APMean> implements
		MRSerial {

	public ListOfAPMean() {
		super();
	}

	@Override
	public void serial(DataOutput out) throws IOException {
		out.writeInt(size());
		for (Map.Entry<Short, APMean> entry : entrySet()) {
			out.writeShort(entry.getKey());
			entry.getValue().serial(out);
		}
	}

	@Override
	public void deserial(DataInput in) throws IOException {
		// Entries go in through put, so existing entries stay and a repeated key keeps its last
		// value.
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			Short BSSIDId = in.readShort();
			APMean apMean = new APMean();
			apMean.deserial(in);
			put(BSSIDId, apMean);
		}
	}
}
