/*
 * Ranks scans by signal levels: findHighest collects matching levels strongest first, compare
 * ranks two such lists with tiered dBm tolerances, and combineHighest merges digit strings
 * pairwise; readConfig returns its default.
 */
package brabenia.wherami.lbs.method;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import brabenia.wherami.lbs.datatype.bin.ListOfBinList;
import brabenia.wherami.lbs.datatype.raw.AP;
import brabenia.wherami.lbs.datatype.raw.APList;

public class Completeness {

	/**
	 * Scales a standard deviation by 8 and rounds, e.g. 1.3 gives 10.
	 */
	public static int findConfideneceRadius(float std) {		
		return Math.round(std * 8);
	}

	public static class Value{
		public ArrayList<Integer> store = new ArrayList<Integer>();
		
		public Value() {
		}

		@Override
		public String toString() {
			// Adds 120 to each level and concatenates without separators, so -56 and -64 become
			// "6456".
			String text = "";
			Iterator<Integer> iterator = store.iterator();
			while (iterator.hasNext()) {
				text += String.valueOf((iterator.next()+120));
			}
			return text;
		}
	}

	public static Value findHighest(APList aps,
			ListOfBinList listOfBinList) {
		ArrayList<Short> list = new ArrayList<Short>();
		for (AP ap : aps.values()) {
			if (listOfBinList.containsKey(ap.BSSID)) {
				if (listOfBinList.get(ap.BSSID).binarySearch(ap.level) >= 0) {
					list.add(ap.level);
				}
			}
		}
		Collections.sort(list, new Comparator<Short>() {
			@Override
			public int compare(Short lhs, Short rhs) {
				return rhs.compareTo(lhs);
			}
		});
		Value mLevels = new Value();
		for (short db : list) {
			mLevels.store.add((int) db);
		}
		return mLevels;
	}

	/**
	 * Pads odd inputs with "0", then merges two-character pairs, always taking the larger front
	 * pair; "6456" and "60" give "646056", later cut to 41 characters.
	 */
	public static String combineHighest(String highest1, String highest2) {
		if(highest1.length()%2>0) highest1+="0";
		if(highest2.length()%2>0) highest2+="0";
		int index1=0;
		int index2=0;
		String result="";
		while(index1<highest1.length()||index2<highest2.length()){
			String letter1= (index1+2<=highest1.length())?highest1.substring(index1, index1+2):"";
			String letter2= (index2+2<=highest2.length())?highest2.substring(index2, index2+2):"";
			int compare= letter1.compareTo(letter2);
			if(compare>=0)  {
				result+=letter1;
				index1+=2;
			}
			else {
				result+=letter2;
				index2+=2;
			}
		}
		return cut(result, 41);
	}
	
	/**
	 * Shorter strings come back whole; for an odd length, if the first dropped character is '5' or
	 * higher the last kept one is bumped by one code point, so cutting "12750" to 3 gives "128".
	 */
	private static String cut(String str, int lenght){
		if(str.length()<lenght) return str;
		if(lenght%2==1){
			if(str.charAt(lenght)>='5') return str.substring(0, lenght-1)+ (char)((int)str.charAt(lenght-1)+1);
		}
		return str.substring(0, lenght);
	}

	private static int[] cutOff = new int[] { -56, -64, -70, -72, -73, -80,
		-100 };
	private static int[] threshold = new int[] { 0, 1, 5, 6, 7, 9, 19 };

	/**
	 * Uses the first tier whose cutoff either level reaches: -60 vs -66 reaches -64 at tier 1 and
	 * differs by 6 > 1, giving 1; levels both below -100 count as equal.
	 */
	private static int compare(int a, int b, int tier, boolean debug) {
		if (tier >= 7)
			return 0;
		if (a >= cutOff[tier] || b >= cutOff[tier])
			if (Math.abs(a - b) > threshold[tier]) {
				return (a - b) > 0 ? 1 : -1;
			} else
				return 0;
		else
			return compare(a, b, tier + 1, debug);
	}

	private static int compare(int a, int b, boolean debug) {
		return compare(a, b, 0, debug);
	}

	/**
	 * Pads the shorter list with -100 in place, so both Values are modified. A difference at index
	 * 0 decides directly; a later difference counts only if the stronger level also beats the
	 * other list's previous entry and, from index 2, the one before that, otherwise the scan
	 * continues.
	 */
	public static int compare(Value value1, Value value2, boolean debug) {
		int len1=value1.store.size();
		int len2=value2.store.size();
		while(len1<len2) {
			len1+=1;
			value1.store.add(-100);
		}
		while(len1>len2){
			len2+=1;
			value2.store.add(-100);
		}
		int num = Math.min(value1.store.size(), value2.store.size());
		
		for (int i = 0; i < num; i++) {
			int ai = value1.store.get(i);
			int bi = value2.store.get(i);
			int result = compare(ai, bi, debug);
			if (result != 0) {
				if (i > 0) {
					if (result > 0) {
						int res = Completeness.compare(ai,
								value2.store.get(i - 1), debug);
						if (res > 0) {
							if (i > 1) {
								res = Completeness.compare(ai,
										value2.store.get(i - 2), debug);
								if (res > 0)
									return 1;
							} else
								return 1;
						}
					} else {
						int res = Completeness.compare(value1.store.get(i - 1),
								bi, debug);
						if (res < 0) {
							if (i > 1) {
								res = Completeness.compare(value1.store.get(i - 2),
										bi, debug);
								if (res < 0)
									return -1;
							} else
								return -1;
						}

					}

				} else {
					return result;
				}
			}
		}
		
		return 0;
	}

	public static int getTimeCounter() {
		return readConfig("timeCounter", 7000);
	}

	public static int readConfig(String key, int defaultValue){
		return defaultValue;
	}

	public static double readConfig(String key, double defaultValue){
		return defaultValue;
	}

	public static String readConfig(String key, String defaultValue){
		return defaultValue;
	}
}
