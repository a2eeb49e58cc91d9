/*
 * A list of MeanPointer, serialized as an int count followed by each pointer's position and means
 * in list order.
 */
package brabenia.wherami.lbs.datatype.mean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class MeanPointers extends ArrayList<MeanPointer> implements MRSerial {

	public MeanPointers() {
		super();
	}


	@Override
	public void serial(DataOutput out) throws IOException {
		out.writeInt(this.size());
		for (MeanPointer pointer : this) {
			pointer.serial(out);
		}
	}

	@Override
	public void deserial(DataInput in) throws IOException {
		// Read pointers are appended, so items already in the list are kept.
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			MeanPointer pointer = new MeanPointer();
			pointer.deserial(in);
			add(pointer);
		}
	}
}
