/*
 * Common view of a navigation endpoint: its location, display name and numeric ID, plus
 * relocalisation inherited from TextUpdater.
 */
package garnenia;

import brabenia.wherami.lbs.datatype.Location;

public interface NavigationPlaceInterface extends TextUpdater{
    public Location getLocation();
    public String getName();
    public int getID();
}
