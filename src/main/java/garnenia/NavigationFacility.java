/*
 * Presents a Facility as a navigation place. Its location is the facility's area with the exit
 * points when isExit is true and the entrance points otherwise. Its name is the first element of
 * the facility's name and description pair in the given language.
 */
package garnenia;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.lbs.datatype.Location;

public class NavigationFacility implements NavigationPlaceInterface {
    private Facility facility;
    private Location location;

    private String name;

    public Facility getFacility() {
        return facility;
    }

    public NavigationFacility(Facility f,String language,boolean isExit){
        facility = f;
        location = new Location(f.getAreaID(),isExit?f.getExits():f.getEntrances());

        updateText(language);
    }
    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public int getID() {
        return facility.getId();
    }

    @Override
    public void updateText(String lan) {
        // getName returns this cached value until updateText runs again with another language.
        name = facility.getNameAndDescForNonMap(lan).first;
    }
}
