/*
 * Helpers for weighted positioning: findKNN keeps up to k pointers above a threshold in sorted
 * order, and findWeightedSum averages their positions by weight.
 */
package brabenia.wherami.lbs.method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.datatype.Pointer;

public class Weighting {

	/**
	 * Keeps pointers whose weight exceeds threshold, in the order set by their compareTo, trimmed
	 * to k except that entries tying the weight before them at the cutoff stay; a negative
	 * binarySearch result is turned into its insertion point.
	 */
	public static <P extends Pointer> List<P> findKNN(int k, double threshold, List<P> dists)
	{
		List<P> sortedDists = new ArrayList<P>();
		for ( P d : dists)
		{
			if ( d.weight > threshold)
			{
				int skDistIndex = Arrays.binarySearch(sortedDists.toArray(), d);
				if ( skDistIndex < 0)
					skDistIndex = -1 - skDistIndex;
				sortedDists.add(skDistIndex, d);
				int i = k;
				while ( i < sortedDists.size())
				{
					if ( sortedDists.get(i-1).weight == sortedDists.get(i).weight)
						i++;
					else
						sortedDists.remove(i);
				}
			}
		}
		return sortedDists;
	}
	/**
	 * Example: (0,0) with weight 1 and (4,2) with weight 3 give (3, 1.5); an empty list or a total
	 * weight of zero or less gives null.
	 */
	public static <P extends Pointer> PointF findWeightedSum(List<P> pointers){
		PointF result = new PointF(0,0);
			
			double sum = 0;
			for (P p : pointers)
			{
				result.x += p.position.x * p.weight;
				result.y += p.position.y * p.weight;
				sum += p.weight;
			}
			
			if ( sum>0)
			{
				result.x /= sum;
				result.y /= sum;
				return result;
			}
			else
				return null;
	}
}
