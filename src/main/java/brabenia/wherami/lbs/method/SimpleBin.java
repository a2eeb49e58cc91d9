/*
 * Returns the strongest level among scanned access points whose BSSID has a bin list in lbl and
 * whose level is found there, or null when none match.
 */
package brabenia.wherami.lbs.method;

import brabenia.wherami.lbs.datatype.bin.ListOfBinList;
import brabenia.wherami.lbs.datatype.raw.AP;
import brabenia.wherami.lbs.datatype.raw.APList;

public class SimpleBin
{
	public static Short findMaxLevel(APList apList,ListOfBinList lbl)
	{
		Short maxLevel = null;
        for(AP ap: apList.values()){
            // A level counts only if binarySearch finds it, which needs each bin list sorted.
            if(lbl.containsKey(ap.BSSID) && lbl.get(ap.BSSID).binarySearch(ap.level)>=0)
            {
            	if (maxLevel == null || maxLevel.compareTo(ap.level) < 0)
            	{
            		maxLevel = ap.level;
            	}
            }
        }
        return maxLevel;
	}
}
