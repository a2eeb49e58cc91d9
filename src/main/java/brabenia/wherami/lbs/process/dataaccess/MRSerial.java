/*
 * Contract for types that write their state to a DataOutput and restore it from a DataInput.
 */
package brabenia.wherami.lbs.process.dataaccess;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface MRSerial {
	void serial(DataOutput dataOutput) throws IOException;
	void deserial(DataInput dataInput) throws IOException;
}
