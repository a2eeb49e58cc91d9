/*
 * Estimates a position: scores all mean points, keeps up to KNN of them via Weighting.findKNN,
 * reports the first returned point's score in topSimilarity[0], and returns
 * Weighting.findWeightedSum over weights 1/(1-s)^2.
 */
package brabenia.wherami.lbs.method;

import java.util.List;

import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.datatype.mean.MeanPointer;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.datatype.raw.APList;

public class CosineAlgo {

	private static int KNN = Completeness.readConfig("cosineKNN", 20);
	private static double similarityThreshold = Completeness.readConfig("cosineSimilarityThreshold", 0.0);

	public static PointF getEstimation(APList aps, MeanPointers meanPointers,
			double[] topSimilarity) {
		Cosine.findAllSimilarities(meanPointers, aps);

		List<MeanPointer> KNears = Weighting.findKNN(KNN, similarityThreshold,
				meanPointers);
		float min_x = Float.MAX_VALUE;
		float min_y = Float.MAX_VALUE;
		float max_x = Float.MIN_VALUE;
		float max_y = Float.MIN_VALUE;
		for (MeanPointer meanPointer : KNears) {
			min_x = Math.min(min_x, meanPointer.position.x);
			min_y = Math.min(min_y, meanPointer.position.y);
			max_x = Math.max(max_x, meanPointer.position.x);
			max_y = Math.max(max_y, meanPointer.position.y);
		}
		// Read before the weights are overwritten below, so the caller gets the raw similarity.
		if(KNears.size()>0) topSimilarity[0]=KNears.get(0).weight;
		else topSimilarity[0]=0;
		for(MeanPointer meanPointer : KNears)	{
			// Similarity is capped at 0.9999 so the weight stays finite: 0.9 gives 1/0.01 = 100,
			// and 0.9999 gives 1e8.
			double dif=1-Math.min(meanPointer.weight, 0.9999);
			meanPointer.weight =1/ (dif*dif);
		}
		
		return Weighting.findWeightedSum(KNears);
	}
}
