/*
 * Value holding a building id (default 1), an area id and a coordinate array, with copying setters
 * and value equality.
 */
package brabenia.wherami.lbs.datatype;

import java.io.Serializable;
import java.util.Arrays;

public class Location implements Serializable{

	public float[] pts = new float[2];
	public int buildingId = 1;
	public int areaId;
	
	public Location(int areaId, float[] pts) {
		this.areaId = areaId;
		// Copies the array so later changes by the caller leave this location unchanged.
		this.pts = Arrays.copyOf(pts, pts.length);
	}
	
	public Location selfCopy(){
		Location copy = new Location(areaId, pts);
		copy.buildingId = buildingId;
		return copy;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isLocation = (obj instanceof Location);
		if (!isLocation)
			return false;
		Location loc = (Location) obj;
		// Equal when building id, area id and point arrays match element by element; hashCode
		// combines the same three fields, so equal locations hash alike.
		return (loc != null && isLocation && 
				loc.buildingId == buildingId &&
				loc.areaId == areaId &&
				Arrays.equals(loc.pts, pts));
	}

	@Override
	public int hashCode() {
		return 31 * (31 * buildingId + areaId) + Arrays.hashCode(pts);
	}
	
	/**
	 * Wraps the Android point's x and y in a two-element array.
	 */
	public static Location parseFromPointF(android.graphics.PointF pt, int buildingId, int areaId) {
		
		Location loc = new Location(areaId, new float[]{pt.x, pt.y});
		loc.buildingId = buildingId;
		return loc;
	}



	public void set(Location loc) {
		buildingId = loc.buildingId;
		areaId = loc.areaId;
		pts = Arrays.copyOf(loc.pts, loc.pts.length);
	}
	public void set(int buildingId, int areaId, float[] pts) {
		this.buildingId = buildingId;
		this.areaId = areaId;
		this.pts = Arrays.copyOf(pts, pts.length);
	}
	
}
