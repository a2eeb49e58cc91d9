/*
 * Scores how well a scan matches each mean point by cosine similarity of powers converted by
 * dbm2Watt, writing the score into each pointer's weight. findSimilarity uses every scanned key,
 * while findSimilarity2 needs more than half of them known and then uses only the lowest levels.
 */
package brabenia.wherami.lbs.method;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import brabenia.wherami.lbs.datatype.mean.APMean;
import brabenia.wherami.lbs.datatype.mean.ListOfAPMean;
import brabenia.wherami.lbs.datatype.mean.MeanPointer;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.datatype.raw.AP;
import brabenia.wherami.lbs.datatype.raw.APList;

public class Cosine {

	public static void findAllSimilarities(MeanPointers meanPointers,
			APList aps) {
		for (MeanPointer meanPointer : meanPointers) {
			meanPointer.weight = findSimilarity(meanPointer.listOfAPMean, aps);
		}
	}

	/**
	 * Scanned keys missing from the mean point still add their power to the scan's norm, lowering
	 * the score; keys only in the mean point are ignored. With no shared key the result is 0
	 * instead of a division by zero.
	 */
	public static double findSimilarity(ListOfAPMean listOfMean, APList aps) {
		
		double nominator=0;
		double denominatorMean=0;
		double denominatorAPs=0;
		for(AP ap: aps.values()){
			APMean apMean = listOfMean.get(ap.BSSID);
			if(apMean == null){				
				double power= UnitConvertor.dbm2Watt(ap.level);
				denominatorAPs+=(power*power);
			}else{
				double normalMean=UnitConvertor.dbm2Watt(apMean.mean);
				double normalAP= UnitConvertor.dbm2Watt(ap.level);
				nominator+= normalMean*normalAP;
				denominatorMean+=(normalMean*normalMean);
				denominatorAPs+=(normalAP*normalAP);
			}
		}
		if(denominatorMean>0) return nominator/Math.sqrt(denominatorMean*denominatorAPs);
		return 0;
	}


	
	
public static void findAllSimilarities2(MeanPointers meanPointers,
			APList aps) {
		for (MeanPointer meanPointer : meanPointers) {
			meanPointer.weight = findSimilarity2(meanPointer.listOfAPMean, aps);
		}
	}

	
	public static double findSimilarity2(ListOfAPMean listOfMean, APList aps) {
		
		// pairs of (level, index in aps.values()) for APs known to the mean point
		List<AbstractMap.SimpleEntry<Integer, Integer>> listOfBeacons=new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
		// count tracks the position in aps.values() iteration, which the later lookup relies on
		// staying the same.
		int count=0;
		for(AP ap: aps.values()){
			if(listOfMean.containsKey(ap.BSSID)){
				listOfBeacons.add(new AbstractMap.SimpleEntry<Integer, Integer>((int)ap.level, count));
				
			}
			++count;
		}
		
		// Returns 0 unless more than half of the scanned keys are known to the mean point.
		if(listOfBeacons.size()*2<=aps.size()) return 0;
		Collections.sort(listOfBeacons,
				new Comparator<AbstractMap.SimpleEntry<Integer,Integer>>() {

					@Override
					public int compare(
							AbstractMap.SimpleEntry<Integer, Integer> lhs,
							AbstractMap.SimpleEntry<Integer, Integer> rhs) {
						return lhs.getKey().compareTo(rhs.getKey());
					}
				});
		
		while(!listOfBeacons.isEmpty() && ((listOfBeacons.size())+1)*2>aps.size()) listOfBeacons.remove(listOfBeacons.size()-1);
		
		
		// After trimming, e.g. 10 scanned and 8 known keeps the 4 lowest levels, since removal
		// stops once (size+1)*2 <= 10; the sums below use only those.
		double nominator =0;
		double denominatorMean=0;
		double denominatorAPs=0;
		for(AbstractMap.SimpleEntry<Integer, Integer> pair: listOfBeacons){
			AP ap = aps.values().toArray(new AP[]{})[pair.getValue()];		
			APMean apMean = listOfMean.get(ap.BSSID);
			if(apMean == null){				
				double power= UnitConvertor.dbm2Watt(ap.level);
				denominatorAPs+=(power*power);
			}else{
				double normalMean=UnitConvertor.dbm2Watt(apMean.mean);
				double normalAP= UnitConvertor.dbm2Watt(ap.level);
				nominator+= normalMean*normalAP;
				denominatorMean+=(normalMean*normalMean);
				denominatorAPs+=(normalAP*normalAP);
			}
		}
		// Same cosine formula as findSimilarity, over the trimmed subset only.
		if(denominatorMean>0) return nominator/Math.sqrt(denominatorMean*denominatorAPs);
		return 0;
	}
	
	
	

}
