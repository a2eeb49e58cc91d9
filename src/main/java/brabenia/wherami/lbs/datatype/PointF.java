/*
 * Mutable 2D float point with Euclidean distance and a binary form of x then y; a package-private
 * region id tags the route points built by findShortestPath.
 */
package brabenia.wherami.lbs.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import brabenia.wherami.lbs.process.dataaccess.MRSerial;

public class PointF implements MRSerial, Serializable{
	
	public float y;
	public float x;
	/**
	 * Set only by the package-private constructors and not written by serial.
	 */
	int regionId;

	PointF(int regionId, float x, float y) {
		this.x = x;
		this.y = y;
		this.regionId = regionId;
	}
	PointF(int regionId, PointF pt) {
		x = pt.x;
		y = pt.y;
		this.regionId = regionId;
	}
	public PointF() {
		x = y = 0;
	}
	
	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * For example, (0,0) to (3,4) gives sqrt(9 + 16) = 5.
	 */
	public double distance(PointF point) {
		
		return Math.sqrt(Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));
	}
	
	public static PointF parseFromLocation(Location loc) {
		return new PointF(loc.pts[0], loc.pts[1]);
	}
	
	
	public void set(PointF point) {
		x = point.x;
		y = point.y;
	}
	
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Writes x before y; regionId is left out, so deserial leaves it unchanged.
	 */
	@Override
	public void serial(DataOutput out) throws IOException {
		out.writeFloat(x);
		out.writeFloat(y);
	}
	@Override
	public void deserial(DataInput in) throws IOException {
		x = in.readFloat();
		y = in.readFloat();
	}
}
