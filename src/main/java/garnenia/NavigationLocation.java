/*
 * Presents an arbitrary point as a navigation place, labelled with its area name, its building
 * name and its first two coordinates.
 */
package garnenia;

import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.lbs.datatype.Location;

public class NavigationLocation implements NavigationPlaceInterface {
    private List<Building> buildings;
    private Location location;
    private String name;
    public NavigationLocation(Location l,List<Building> b,String language){
        location = l;
        buildings = b;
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
    public void updateText(String lan) {
        String areaName = "";
        String buildingName = "";
        // Each building whose getArea finds the location's area overwrites both names, so the last
        // match wins. With no match both names stay empty, and the label becomes two spaces before
        // the coordinates, for example "  (12.5,3.0)".
        for(Building building:buildings){
            Area area = building.getArea(location.areaId);
            if(area!=null){
                areaName = LanguageController.parseLanJson(area.getName(),lan);
                buildingName = LanguageController.parseLanJson(building.getName(),lan);
            }
        }
        // pts must hold at least two values.
        name = areaName + " " + buildingName + " (" + location.pts[0] + "," + location.pts[1] + ")";
    }

    @Override
    public int getID() {
        return 0;
    }
}
