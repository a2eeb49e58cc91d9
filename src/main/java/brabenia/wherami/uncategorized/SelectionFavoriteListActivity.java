/*
 * Favourites list used to pick a facility for navigation. The picked facility goes back to
 * NewNewNavigationActivity under extra keys that the launching intent supplied.
 */
package brabenia.wherami.uncategorized;

import android.content.Intent;
import android.os.Bundle;

import brabenia.wherami.dataapi.db.table.server.Facility;

import garnenia.NavigationLocationType;

public class SelectionFavoriteListActivity extends AbstractFavoriteListActivity {
    private String type;
    private String place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra(NewNewNavigationActivity.INTENT_TYPE);
        place = getIntent().getStringExtra(NewNewNavigationActivity.INTENT_PLACE);

    }

    @Override protected void facilitySelected(String siteKey, Facility facility) {
        Intent intent = new Intent(this, NewNewNavigationActivity.class);
        // type and place hold key names read from the launching intent, so the caller chooses
        // which extras receive the type and the facility.
        intent.putExtra(type, NavigationLocationType.FACILITY);
        intent.putExtra(place, facility);
        // CLEAR_TOP with SINGLE_TOP returns to the existing navigation activity, closing screens
        // above it, and hands it this intent through onNewIntent rather than creating a new
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityUtils.startActivityWithoutTransition(this, intent);
    }
}
