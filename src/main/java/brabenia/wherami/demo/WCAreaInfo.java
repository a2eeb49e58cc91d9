/*
 * Holds one area's display data and progress: its names, a state code, a modification timestamp,
 * and the count and indices of finished points. It also builds two display strings from these.
 */
package brabenia.wherami.demo;

import java.util.ArrayList;

public class WCAreaInfo {
    public String buildingName;
    public String areaName;
    public int id;
    public String lastUpdated;

    public static final int AREA_UNMODIFIED = 0;
    public static final int AREA_LOCALLY_MODIFIED = 1;
    public static final int AREA_PENDING = 2;
    public static final int AREA_DB_MODIFIED = 3;

    /**
     * The constants above give codes 0 to 3, and -1 is the default, though the constructor always
     * sets this field.
     */
    public int state = -1;
    public long timestamp;
    public int totalPts;
    public int numPtsDone;
    public ArrayList<Integer> ptsDoneIdx = new ArrayList<Integer>();

    public WCAreaInfo(String areaName, String buildingName, String lastUpdated, int state) {
        this.areaName = areaName;
        this.buildingName = buildingName;
        this.lastUpdated = lastUpdated;
        this.state = state;
    }

    public String getFormattedLastModified() {
        // A timestamp of -1 means not modified. The default of 0 is not -1, so it is formatted as
        // a date.
        if (timestamp == -1) return "Not modified";
        else
            return "Last modified: " + Constants.getDateTimeFromTimestamp(timestamp);
    }

    public String getFormattedName() {
        // Example: areaName "Hall" and buildingName "East" give "Hall - East".
        return areaName + " - " + buildingName;
    }
}
