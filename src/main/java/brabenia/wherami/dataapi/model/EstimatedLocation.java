/*
 * Pairs an int id and an Android Location with a double estimate, and sorts instances ascending by
 * that estimate.
 */
package brabenia.wherami.dataapi.model;

import android.location.Location;

public class EstimatedLocation implements Comparable<EstimatedLocation>{
	public int id;
	public double estimate;
	public Location location;
	public EstimatedLocation(int id, double estimate, Location location) {
		super();
		this.id = id;
		this.estimate = estimate;
		this.location = location;
	}
	@Override
	public int compareTo(EstimatedLocation another) {
		// Boxing lets Double.compareTo order the values, so NaN sorts after every other estimate
		// and -0.0 sorts before 0.0.
		return ((Double) this.estimate).compareTo(((Double) another.estimate));
	}
}
