/*
 * Maps short keys to AP entries; toListOfBinList feeds each entry's own key and level into a new
 * ListOfBinList, not the map keys.
 */
package brabenia.wherami.lbs.datatype.raw;

import java.util.HashMap;

import brabenia.wherami.lbs.datatype.bin.ListOfBinList;

public class APList extends HashMap<Short, AP>{
	
	
	public APList() {
		super();
	}
	
	public ListOfBinList toListOfBinList(){
		ListOfBinList listOfBinList = new ListOfBinList();
		for(AP ap: this.values()){
			listOfBinList.add(ap.BSSID, ap.level);
		}
		return listOfBinList;
	}
}
