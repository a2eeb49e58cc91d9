/*
 * Holds one float mean and writes or reads it as exactly four bytes through the MRSerial pair of
 * methods.
 */
package brabenia.wherami.lbs.datatype.mean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class APMean implements MRSerial {

	public float mean;

	@Override
	public void serial(DataOutput out) throws IOException {
		out.writeFloat(mean);
	}

	@Override
	public void deserial(DataInput in) throws IOException {
		mean = in.readFloat();
	}
}
