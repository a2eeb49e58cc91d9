/*
 * Pairs a position with per-key mean levels, built from a text line or a binary stream; getPoint
 * hands x and y to clustering.
 */
package brabenia.wherami.lbs.datatype.mean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import brabenia.wherami.lbs.datatype.BssidMap;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.datatype.Pointer;
import brabenia.wherami.lbs.process.dataaccess.MRSerial;
import brabenia.wherami.lbs.utils.Log;

import org.apache.commons.math3.ml.clustering.Clusterable;

public class MeanPointer extends Pointer implements MRSerial, Clusterable {

	public ListOfAPMean listOfAPMean = null;

	public MeanPointer() {

	}
	
	/**
	 * The first space-separated token is x,y; each later token is hexKey:mean after colons become
	 * commas, e.g. "1.5,2 a1:-60" gives position (1.5,2) and mean -60 stored under the id BssidMap
	 * returns for 0xa1.
	 */
	public MeanPointer(String line){
		String mainLine = line.replaceAll(":", ",");
		String[] tokens = mainLine.split(" ");
		String[] pos = tokens[0].split(",");
		this.position = new PointF(Float.parseFloat(pos[0]), Float.parseFloat(pos[1]));
		listOfAPMean = new ListOfAPMean();
		for(int i =1; i< tokens.length; i++){
			if(tokens[i].length() <= 0)continue;
			String[] parts = tokens[i].split(",");
			APMean mean = new APMean();
			// A token lacking a value part is logged and skipped.
			if(parts.length < 2){
				Log.v("encr", "error line: "+ mainLine);
				continue;
			}
			mean.mean = Float.parseFloat(parts[1]);
			listOfAPMean.put(BssidMap.getInstance().getId(Long.parseLong(parts[0], 16)), mean);
		}
	}

	@Override
	public void serial(DataOutput out) throws IOException {
		// Position is written first, then the means; deserial reads back in this same order.
		position.serial(out);
		listOfAPMean.serial(out);
	}

	@Override
	public void deserial(DataInput in) throws IOException {
		position = new PointF();
		position.deserial(in);
		listOfAPMean = new ListOfAPMean();
		listOfAPMean.deserial(in);
	}

	@Override
	public double[] getPoint() {
		return new double[] { position.x, position.y };
	}
}
