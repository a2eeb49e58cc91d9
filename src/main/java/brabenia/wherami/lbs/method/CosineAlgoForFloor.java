/*
 * Picks a floor for a Wi‑Fi scan. Filter files are grouped by the building ID each one maps to,
 * and the building whose bin lists best match apList by Completeness is chosen. Each of that
 * building's files has its mean pointers scored by Cosine.findAllSimilarities, and scores above
 * similarityThreshold go into a descending top-KNN list of AreaWeight entries labelled with the
 * file name. The first overload answers only when every kept entry names the same file. The second
 * forms a weight-averaged height and answers with the nearest floor, unless that average sits
 * between two floor heights. Both return "" when no building is chosen and null when the result is
 * judged inaccurate.
 */
package brabenia.wherami.lbs.method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import brabenia.wherami.lbs.datatype.bin.BinFiler;
import brabenia.wherami.lbs.datatype.bin.ListOfBinList;
import brabenia.wherami.lbs.datatype.mean.MeanPointer;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.datatype.raw.APList;
import brabenia.wherami.lbs.utils.Log;

public class CosineAlgoForFloor
{
	/**
	 * Neighbour count; entries past this many survive only while they tie the weight of the entry
	 * before them.
	 */
	private static int KNN = 5;
	/**
	 * Never assigned here, so it keeps the default 0.0 and any positive similarity passes.
	 */
	private static double similarityThreshold;

	public static String findFloor(HashMap<String, MeanPointers> fileAreaPointers,
			ArrayList<BinFiler> file_filter_list, HashMap<String, String> fileBuildingIds,
			APList apList)
	{
		HashMap<String, ArrayList<String>> buildingToFiles = new HashMap<String, ArrayList<String>>();
		HashMap<String, ListOfBinList> buildingToBinlist = new HashMap<String, ListOfBinList>();

		// Files whose building ID is null all land under the null key, which HashMap accepts.
		for (BinFiler binfiler : file_filter_list)
		{
			String file = binfiler.fileName;
			String building = fileBuildingIds.get(file);
			ArrayList<String> building_files = buildingToFiles.get(building);
			if (building_files == null)
			{
				building_files = new ArrayList<String>();
				buildingToFiles.put(building, building_files);
				buildingToBinlist.put(building, new ListOfBinList());
			}
			building_files.add(file);
			buildingToBinlist.get(building).add(binfiler.listOfBinList);
		}

		// A building replaces the best only when compare ranks it strictly higher, so on a tie the
		// building iterated first stays; HashMap iteration order is not fixed.
		Completeness.Value highestComplete = new Completeness.Value();
		String building = null;

		for (Map.Entry<String, ListOfBinList> bl : buildingToBinlist.entrySet())
		{
			Completeness.Value cc = Completeness.findHighest(apList, bl.getValue());
			if (Completeness.compare(cc, highestComplete, true) > 0)
			{
				building = bl.getKey();
				highestComplete = cc;
			}
		}
		if (building == null)
		{
			Log.d("rockTestFloor", "no building");
			return "";
		}

		List<AreaWeight> areas = new ArrayList<AreaWeight>();
		for (String file : buildingToFiles.get(building))
		{
			MeanPointers meanPointers = fileAreaPointers.get(file);
			// Called for its effect on the pointers' weight fields, which are read just below.
			Cosine.findAllSimilarities(meanPointers, apList);
			for (MeanPointer meanPointer : meanPointers)
			{
				if (meanPointer.weight > similarityThreshold)
				{
					AreaWeight skWeight = new AreaWeight(file, meanPointer.weight);
					// AreaWeight orders by descending weight, so the binary search keeps areas
					// sorted high to low; a negative result encodes the insertion point as
					// -(point)-1.
					int skWeightIndex = Arrays.binarySearch(areas.toArray(new AreaWeight[0]),
							skWeight);
					if (skWeightIndex < 0)
						skWeightIndex = -1 - skWeightIndex;
					areas.add(skWeightIndex, skWeight);
					// Example with KNN 5 and weights .9 .8 .7 .6 .5 .5 .4: index 5 ties index 4
					// and stays, index 6 differs and is removed, leaving six entries.
					int i = KNN;
					while (i < areas.size())
					{
						if (areas.get(i - 1).weight == areas.get(i).weight)
							i++;
						else
							areas.remove(i);
					}
				}
			}
		}

		// accuracy

		if (areas.size() > 0)
		{
			// Every kept entry must carry the same file name, otherwise the result is null rather
			// than a majority vote.
			String floor = areas.get(0).areaId;

			for (int i = 1; i < areas.size(); i++)
			{
				if (!areas.get(i).areaId.contentEquals(floor))
				{
					Log.d("rockTestFloor", "not accurate");
					return null;
				}
			}
			return floor;
		}else
		{
			return null;
		}
	}
	/**
	 * Same building choice and top-KNN selection as the overload above, then heights from
	 * areaHeight decide the floor; each file of the chosen building needs an entry there, as a
	 * missing one throws NullPointerException during sorting or arithmetic.
	 */
	public static String findFloor(HashMap<String, MeanPointers> fileAreaPointers,
			ArrayList<BinFiler> file_filter_list,HashMap<String, Float> areaHeight
			, HashMap<String, String> fileBuildingIds,
			APList apList)
	{
		HashMap<String, ArrayList<String>> buildingToFiles = new HashMap<String, ArrayList<String>>();
		HashMap<String, ListOfBinList> buildingToBinlist = new HashMap<String, ListOfBinList>();

		for (BinFiler binfiler : file_filter_list)
		{
			String file = binfiler.fileName;
			String building = fileBuildingIds.get(file);
			ArrayList<String> building_files = buildingToFiles.get(building);
			if (building_files == null)
			{
				building_files = new ArrayList<String>();
				buildingToFiles.put(building, building_files);
				buildingToBinlist.put(building, new ListOfBinList());
			}
			building_files.add(file);
			buildingToBinlist.get(building).add(binfiler.listOfBinList);
		}

		Completeness.Value highestComplete = new Completeness.Value();
		String building = null;

		for (Map.Entry<String, ListOfBinList> bl : buildingToBinlist.entrySet())
		{
			Completeness.Value cc = Completeness.findHighest(apList, bl.getValue());
			
			
			if (Completeness.compare(cc, highestComplete, true) > 0)
			{
				building = bl.getKey();
				highestComplete = cc;
			}
		}
		if (building == null)
		{
			Log.d("rockTestFloor", "no building");
			return "";
		}

		ArrayList<Float>  buildingHeights = new ArrayList<Float>();
		List<AreaWeight> areas = new ArrayList<AreaWeight>();
		for (String file : buildingToFiles.get(building))
		{
			buildingHeights.add(areaHeight.get(file));
			MeanPointers meanPointers = fileAreaPointers.get(file);
			Cosine.findAllSimilarities(meanPointers, apList);
			for (MeanPointer meanPointer : meanPointers)
			{
				if (meanPointer.weight > similarityThreshold)
				{
					AreaWeight skWeight = new AreaWeight(file, meanPointer.weight);
					int skWeightIndex = Arrays.binarySearch(areas.toArray(new AreaWeight[0]),
							skWeight);
					if (skWeightIndex < 0)
						skWeightIndex = -1 - skWeightIndex;
					areas.add(skWeightIndex, skWeight);
					int i = KNN;
					while (i < areas.size())
					{
						if (areas.get(i - 1).weight == areas.get(i).weight)
							i++;
						else
							areas.remove(i);
					}
				}
			}
		}

		// Sorted ascending so the scan below finds the first height not below the mean.
		Collections.sort(buildingHeights);
		
		// accuracy
		HashSet<Float> heightSet = new HashSet<Float>();
		{
			double w = 0;
			double sum = 0;
			
			for (int i = 0 ; i < areas.size() ;++i)
			{
				sum +=  areas.get(i).weight * areaHeight.get(areas.get(i).areaId);
				w += areas.get(i).weight;
				heightSet.add(areaHeight.get(areas.get(i).areaId));
			}
			// Weight-averaged height of the kept entries; with no entries w is 0 and the mean is
			// NaN, every comparison fails, heightSet stays empty and the method ends returning
			// null.
			double mean = sum / w;
			int i = 0;
			// i ends at the first height at or above the mean, so heights i-1 and i bracket it.
			while ( i < buildingHeights.size() && buildingHeights.get(i) < mean)
				i++;
			boolean isAccurate = true;
			// A mean below the lowest height or above the highest skips the check and counts as
			// accurate.
			if ( i > 0  && i < buildingHeights.size())
			{
				// Example with heights 0, 4, 8 and mean 3.9: i is 1, diff is 0.04, and 3.9 lies
				// between 0.04 and 3.96, so the result is rejected; a mean of 3.97 falls in the
				// margin and passes.
				float diff = (buildingHeights.get(i) - buildingHeights.get(i-1))*0.01f;
				if ( buildingHeights.get(i-1) + diff < mean && mean < buildingHeights.get(i) - diff)
				{
					isAccurate = false;
					
				}
			}
			if ( !isAccurate ){
				Log.d("rockTestFloor", "not accurate");
				return null;
			}
		}
		// Recomputes the same weighted mean, then picks the building file whose height is nearest
		// to it.
		Float min = null;
		String minAreaId= null;
		{
			double w = 0;
			double sum = 0;
			
			for (int i = 0 ; i < areas.size() ;++i)
			{
				sum +=  areas.get(i).weight * areaHeight.get(areas.get(i).areaId);
				w += areas.get(i).weight;
			}
			double mean = sum / w;
			// Searches the entries of areaHeight that belong to the chosen building; on equal
			// distance the first one iterated stays.
			for (Map.Entry<String, Float> e : areaHeight.entrySet())
			{
				if (!buildingToFiles.get(building).contains(e.getKey()))
					continue;
				if ( min == null || Math.abs(mean- e.getValue()) < Math.abs(min - mean))
				{
					minAreaId = e.getKey();
					min = e.getValue();
				}
			}
			// The nearest floor must also be the height of at least one kept entry, otherwise
			// null.
			if ( heightSet.contains(min))
				return minAreaId;
			else
				return null;
		}
	
		
	}

	/**
	 * Pairs a file name with a similarity weight; natural order is descending by weight.
	 */
	private static class AreaWeight implements Comparable<AreaWeight>
	{
		public AreaWeight(String areaId, double weight)
		{
			super();
			this.areaId = areaId;
			this.weight = weight;
		}

		public String areaId;
		public double weight;

		@Override
		public int compareTo(AreaWeight another)
		{
			// Negating Double.compare puts larger weights first, e.g. 0.9 before 0.5.
			return -Double.compare(this.weight, another.weight);
		}

	}
}
