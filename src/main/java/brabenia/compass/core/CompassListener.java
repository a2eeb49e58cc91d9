/*
 * Callback that receives a compass heading and whether that reading is accurate.
 */
package brabenia.compass.core;

public interface CompassListener {
	void onDirectionChanged(float direction, boolean accurate);
}
