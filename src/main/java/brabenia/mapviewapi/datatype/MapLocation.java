/*
 * Identifies a map position by building id, area id and x/y coordinates, with an optional text
 * tag; equality and hashing use only the ids and coordinates, never the tag.
 */
package brabenia.mapviewapi.datatype;

import java.io.Serializable;

public class MapLocation implements Serializable{
	private static final long serialVersionUID = 6125132837615262168L;
	public String tag = "";
	public int buildingId, areaId;
	public float x, y;
	
	public MapLocation(int buildingId, int areaId, float x, float y){
		this.buildingId = buildingId;
		this.areaId = areaId;
		this.x = x;
		this.y = y;
	}
	
	public MapLocation(int buildingId, int areaId, float x, float y, String tag){
		this.buildingId = buildingId;
		this.areaId = areaId;
		this.x = x;
		this.y = y;
		this.tag = tag;
	}
	
	public MapLocation selfCopy(){
		// The copy takes ids and coordinates only, so its tag is the empty default.
		return new MapLocation(buildingId, areaId, x, y);
	}
	
	public boolean equals(Object object){
		MapLocation location;
		boolean flag = (object instanceof MapLocation);
		if(!flag){
			return false;
		}
		
		location = (MapLocation)object;
		if(location != null && flag){
			
			return (location.buildingId == buildingId && location.areaId == areaId && location.x == x && location.y == y);
		}else{
			return false;
		}
	}
	
	public int hashCode(){
		int result = 31 * buildingId + areaId;
		// Both zeros hash to 0 because == in equals treats 0.0f and -0.0f as equal while their
		// floatToIntBits differ; this keeps equal locations on equal hashes.
		result = 31 * result + (x == 0.0f ? 0 : Float.floatToIntBits(x));
		result = 31 * result + (y == 0.0f ? 0 : Float.floatToIntBits(y));
		return result;
	}
	
	public static MapLocation parseFromPointF(android.graphics.PointF pointF, int buildingId, int areaId){
		return new MapLocation(buildingId, areaId, pointF.x, pointF.y);
	}
	
	/**
	 * Leaves this location's tag unchanged.
	 */
	public void set(MapLocation location){
		this.buildingId = location.buildingId;
		this.areaId = location.areaId;
		this.x = location.x;
		this.y = location.y;
	}
	
	public void set(int bId, int aId, float x, float y){
		this.buildingId = bId;
		this.areaId = aId;
		this.x = x;
		this.y = y;
	}
}
