/*
 * Keeps one process-wide map from 64-bit BSSIDs to short ids issued in order from -32768, and
 * saves or restores the map with its counter.
 */
package brabenia.wherami.lbs.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class BssidMap  extends HashMap<Long, Short> implements MRSerial{
	private static short idCounter = -32768;
	private static BssidMap instance = null;
	private boolean isInit = false;

	private BssidMap() {

	}

	public static BssidMap getInstance() {
		if (instance == null)
			instance = new BssidMap();
		return instance;
	}

	public boolean isInit() {
		return isInit;
	}

	/**
	 * Returns the stored id, or assigns the counter's value and advances it, so repeats of a bssid
	 * get the same id.
	 */
	public short getId(long bssid) {
		synchronized (instance) {
			Short id = get(bssid);
			if (id == null) {
				id = idCounter++;
				put(bssid, id);
			}
			return id;
		}
	}

	/**
	 * Layout is counter, entry count, then a long and a short per entry; deserial reads that
	 * order, replaces contents and sets isInit.
	 */
	public void serial(DataOutput out) throws IOException {
		synchronized (instance) {
			out.writeShort(idCounter);
			out.writeInt(size());
			for (Map.Entry<Long, Short> e : entrySet()) {
				out.writeLong(e.getKey());
				out.writeShort(e.getValue());
			}
		}
	}

	
	public void deserial(DataInput in) throws IOException {
		synchronized (instance) {
			this.idCounter = in.readShort();
			this.clear();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				this.put(in.readLong(), in.readShort());
			}
			this.isInit = true;
		}
	}
}
