/*
 * Parses a semicolon-separated string into bin lists keyed by BSSID id. In each segment, field 0
 * is a hex BSSID and fields 1, 3, 5… are short values; the other fields are skipped. Example:
 * "a1,-60,9,-70;" gives one list for the id of 0xa1 holding -60 and -70, and the empty trailing
 * segment is ignored.
 */
package brabenia.wherami.lbs.process;

import brabenia.wherami.lbs.datatype.BssidMap;
import brabenia.wherami.lbs.datatype.bin.BinList;
import brabenia.wherami.lbs.datatype.bin.ListOfBinList;

public class ReadString {
    public static ListOfBinList getListOfBinList(String data){

        ListOfBinList list = new ListOfBinList();
        for(String bin : data.split(";")) {
            if(bin.length() > 0) {
                String[] s = bin.split(",");
                BinList binlist = new BinList(BssidMap.getInstance().getId(Long.parseLong(s[0],16)));
                for (int i = 1; i < s.length; i = i + 2) {
                    binlist.add(Short.parseShort(s[i]));
                }
                list.add(binlist.BSSID, binlist);
            }
        }
        return list;
    }
}
