/*
 * Mutable two-dimensional float point used by the map datatypes, with Euclidean distance and
 * conversion from a MapLocation's coordinates.
 */
package brabenia.mapviewapi.datatype;

import java.io.Serializable;

public class PointF implements Serializable{
	public float x;
	public float y;
	int regionId;
	
	/**
	 * Only these package-level constructors set regionId; the public ones leave it at 0.
	 */
	PointF(int id,float posX,float posY){
		x=posX;
		y=posY;
		regionId=id;
	}
	
	PointF(int id,PointF point){
		x=point.x;
		y=point.y;
		regionId=id;
	}

	public PointF(){
		x=0;
		y=0;
	}
	
	public PointF(float posX,float posY){
		x=posX;
		y=posY;
	}
	
	public double distance(final PointF point){
		
		return Math.sqrt(Math.pow(x-point.x,2)+Math.pow(y-point.y, 2));
	}
	
	/**
	 * Transform the MapLocation object to PointF
	 * @param location
	 * @return
	 */
	public static PointF parseFromLocation(MapLocation location){
		// The location's building and area ids are dropped.
		return new PointF(location.x, location.y);
	}
	
	public void set(PointF point){
		this.x = point.x;
		this.y = point.y;
	}
	
	public void set(float x, float y){
		this.x = x;
		this.y = y;
	}
}
