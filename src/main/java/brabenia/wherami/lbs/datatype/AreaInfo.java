/*
 * Describes one mapped area: its names and ids, scale, north orientation, GPS polygon, altitude,
 * UTM zone and two six-coefficient arrays for converting between map XY and UTM. The zone and
 * arrays are filled key by key, either from a whole JSON object or from single key/value pairs,
 * and both paths dispatch by key prefix to setConstants. Areas order by altitude, highest first,
 * then by larger area id.
 */
package brabenia.wherami.lbs.datatype;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

public class AreaInfo implements Comparable<AreaInfo>{
	
	public String mAreaName;
	public String mBuildingName;
	public int mAreaId;
	public int mBuildingId;
	public boolean mIsClicked;
	public float mNorthOrientation;
	public double mScale;
	public float[] mGpsPolygon;
	
	/*Altitude*/
	public float altitude;
	
	/*UTM constants*/
	public char latZone; 			// e.g. N
	public int lngZone; 			// e.g. 17
	
	/*Map Path and Utm-map constants*/
	public String mMapPath = "";
	public double xyToConstants[] = new double[6]; // xyToUtm constants
	public double toXyConstants[] = new double[6]; // UtmToXy constants
	
	public AreaInfo() { }
	
	public AreaInfo(String buildingName, String areaName, int areaId, double scale, float northOrientation, float[] gpsPolygon){
		mAreaName = areaName;
		mBuildingName = buildingName;
		mAreaId = areaId;
		mIsClicked = false;
		mScale = scale;
		mNorthOrientation = northOrientation;
		// The sized array is dropped at once, so mGpsPolygon ends up as the caller's own array and
		// later changes to it show here.
		mGpsPolygon = new float[gpsPolygon.length];
		mGpsPolygon = gpsPolygon;
	}
	
	/**
	 * Checks each top-level key and skips nested objects; an error on one key, such as a
	 * non-numeric value, is logged and the loop goes on.
	 */
	public void setConverstionConstant(JSONObject json) {
		
		Iterator<String> keys = json.keys();
		
		while (keys.hasNext()) {
			
			String key = keys.next();
			
			try {
			
				if (!(json.get(key) instanceof JSONObject)) {
					
					/*UTM to XY constants*/
					if (key.startsWith("utm_xy"))
						setConstants(toXyConstants, key, json.getString(key));
					/*XY to UTM constants*/
					else if (key.startsWith("xy_utm"))
						setConstants(xyToConstants, key, json.getString(key));
					/*latZone*/
					else if (key.equalsIgnoreCase("LatZone"))
						latZone = json.getString(key).charAt(0);
					/*lngZone*/
					else if (key.equalsIgnoreCase("LngZone"))
						lngZone = json.getInt(key);
				}
				
			} catch (Exception e) {
				Log.i("dev", "set conversion constant(): " + e.toString());
			}
		}
	}
	
	/**
	 * Same dispatch for one pair, but parse errors reach the caller and unmatched keys are
	 * ignored.
	 */
	public void setConversionConstant(String key, String value) {
		/*UTM to XY constants*/
		if (key.startsWith("utm_xy"))
			setConstants(toXyConstants, key, value);
		/*XY to UTM constants*/
		else if (key.startsWith("xy_utm"))
			setConstants(xyToConstants, key, value);
		/*latZone*/
		else if (key.equalsIgnoreCase("LatZone"))
			latZone = value.charAt(0);
		/*lngZone*/
		else if (key.equalsIgnoreCase("LngZone"))
			lngZone = Integer.valueOf(value);
	}
	
	/**
	 * Since 'a' is 97, key xy_utm_c with value 2.5 stores 2.5 at index 2; a last letter past 'f'
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void setConstants(double[] array, String key, String value) {
		
		double v = Double.valueOf(value);
		// the last character of the key ('a'..'f') selects the index
		array[key.charAt(key.length() - 1) - 97] = v;
	}

	@Override
	public int compareTo(AreaInfo another) {
		
		if (altitude > another.altitude) {
			return -1;
		} else if (altitude < another.altitude)
			return 1;
		else {
			if (mAreaId > another.mAreaId) {
				return -1;
			} else if (mAreaId < another.mAreaId)
				return 1;
			else return 0;
		}
	}
	
	public void setBuildingId(int id) {
		mBuildingId = id;
	}
	
	public int getBuildingId() {
		return mBuildingId;
	}
}
