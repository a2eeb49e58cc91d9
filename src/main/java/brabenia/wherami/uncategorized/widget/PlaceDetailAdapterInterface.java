/*
 * Declares what a place detail view reads and does for one place: text fields, an image location
 * delivered through a Future, phone text paired with an int array, a Location, a favourite flag
 * with a toggle, share and save tags, a target screen for localizing, and icon ids.
 */
package brabenia.wherami.uncategorized.widget;

import android.util.Pair;

import com.gallatia.imageloader.loader.data.ResourceLocation;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.lbs.datatype.Location;

public interface PlaceDetailAdapterInterface {

    String getName();
    String getAddress();
    String getOpeningHour();
    String getWebsite();
    String getDesc();
    String getTypeDesc();
    Future<ResourceLocation> getImagePath();
    Pair<String, int[]> getPhoneDetailStrAndPhoneRanges();
    Location getLocation();
    boolean isFavour();
    void changeFavourState();
    Facility getFacility();
    TargetActivity localizeTo();
    String getShareTag();
    String getSaveTag();
    boolean isFavourListFull();

    public enum TargetActivity { READ_ONLY_MAP}

    public void updateTextLan(String lan);

    public Integer [] getIconIds();
}
