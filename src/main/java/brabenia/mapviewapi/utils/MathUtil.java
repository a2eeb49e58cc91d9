/*
 * Static numeric helpers for int arrays and for 2D points given as coordinates or map locations.
 * They find extremes, check for zeros, test for a turn-around, and compute angles, lengths and
 * points along a segment.
 */
package brabenia.mapviewapi.utils;

import brabenia.mapviewapi.datatype.MapLocation;

public class MathUtil {
	public static int max(int[] values) {
		// An empty array returns Integer.MIN_VALUE here; min likewise returns Integer.MAX_VALUE.
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > max) {
				max = values[i];
			}
		}
		return max;
	}
	
	public static int min(int[] values) {
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < values.length; i++) {
			if (values[i] < min) {
				min = values[i];
			}
		}
		return min;
	}

	public static boolean containZero(int[] optionSelected) {
		for (int i = 0; i < optionSelected.length; i++) {
			if (optionSelected[i] == 0) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isTurnAround(MapLocation lastLocation, MapLocation currentLocation,  MapLocation predLocation) {
		float v1_x = lastLocation.x - currentLocation.x;
		float v1_y = lastLocation.y - currentLocation.y;
		float v2_x = predLocation.x - currentLocation.x;
		float v2_y = predLocation.y - currentLocation.y;
		// cos is the cosine of the angle at currentLocation between the directions to the last and
		// the predicted location. Above 0.7, an angle under about 45.6 degrees, the prediction
		// points back toward the last location. Float.compare orders NaN above every value, so
		// coinciding points that make cos NaN also return true.
		float cos = (float) ((v1_x * v2_x + v1_y * v2_y) / (Math.sqrt(v1_x * v1_x + v1_y * v1_y) * Math.sqrt(v2_x * v2_x + v2_y * v2_y)));
		if (Float.compare(cos, 0.7f) > 0) {
			return true;
		}
		return false;
	}
	
	public static double calAngle(float x0, float y0, float x1, float y1) {
		// Converts atan2 to degrees, measured from the +x axis, in the range -180 to 180.
		return Math.atan2(y1 - y0, x1 - x0) / Math.PI * 180;
	}
	
	public static double length(float x0, float y0, float x1, float y1) {
		return Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
	}
	
	public static boolean betweenExclusive(float value, float start, float end) {
		if (value > start && value < end) {
			return true;
		}
		return false;
	}
	
	/**
	 * 求两点所在线段上，距离为dist的点
	 * @return
	 * 		求得的点，如果两点之间的距离不大于dist，返回null
	 */
	public static float[] calPointOnSegment(float x0, float y0, float x1, float y1, float dist) {
		// p is the fraction of the segment to travel. From (0,0) to (10,0) with dist 4, p = 0.4
		// gives the point (4,0).
		double p = dist / length(x0, y0, x1, y1);
		if (p >= 1) {
			return null;
		}
		return new float[]{(float) (x0 + (x1 - x0) * p), (float) (y0 + (y1 - y0) * p)};
	}
}
