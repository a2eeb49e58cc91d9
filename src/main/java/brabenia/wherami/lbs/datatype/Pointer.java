/*
 * Base for weighted positions whose natural order is by descending weight, so sorting puts the
 * heaviest first.
 */
package brabenia.wherami.lbs.datatype;

public abstract class Pointer implements Comparable<Pointer>{
	public PointF position = null;
	public double weight = 0;
	
	@Override
	public int compareTo(Pointer second) {
		return -Double.compare(weight, second.weight);
	}
}
