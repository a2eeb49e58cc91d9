package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

/**
 * Search results of the directory flow: the chosen facility opens on its detail screen.
 */
public class DirectoryNewSearchResultActivity extends NewNewSearchResultActivity {
    @Override
    protected void facilitySelected(String siteKey, Facility facility) {
        openDetail(this, facility);
    }

    /**
     * Opens the facility's detail screen, which locates it on the read-only map; the directory
     * flow's favourites lists pick a facility the same way.
     */
    static void openDetail(Activity activity, Facility facility) {
        Intent intent = new Intent(activity, NewDirectoryFacilityDetailActivity.class);
        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, facility);
        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
        ActivityUtils.startActivityWithoutTransition(activity, intent);
    }
}
