package brabenia.wherami.uncategorized;

import android.content.Intent;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

/**
 * Favourites of the directory flow: the chosen facility opens on its detail screen, which locates
 * it on the read-only map.
 */
public class DirectoryFavoriteListActivity extends AbstractFavoriteListActivity {
    @Override
    protected void facilitySelected(String siteKey, Facility facility) {
        Intent intent = new Intent(this, NewDirectoryFacilityDetailActivity.class);
        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, facility);
        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
        ActivityUtils.startActivityWithoutTransition(this, intent);
    }
}
