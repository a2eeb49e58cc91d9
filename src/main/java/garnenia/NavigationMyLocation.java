/*
 * Represents the user's current position as a navigation place labelled with the localised
 * "button_my_location" string.
 */
package garnenia;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.lbs.datatype.Location;

public class NavigationMyLocation implements NavigationPlaceInterface {
    private String name;
    /**
     * A single shared Location with area -1 and no points. Every instance returns this same object
     * from getLocation.
     */
    public static Location MyLocation = new Location(-1,new float[]{});

    @Override
    public Location getLocation() {
        return MyLocation;
    }


    @Override
    public String getName() {
        return name;
    }

    public NavigationMyLocation(String language){
        updateText(language);
    }

    @Override
    public void updateText(String lan) {
        name =  LanguageController.getString("button_my_location",lan);
    }

    @Override
    public int getID() {
        return 0;
    }
}
