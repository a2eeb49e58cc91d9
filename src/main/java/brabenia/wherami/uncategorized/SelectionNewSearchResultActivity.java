/*
 * Search results screen used to pick a facility for navigation. It passes the choice back to
 * NewNewNavigationActivity under extra keys given by the caller. Back closes it through
 * ActivityUtils instead of the default handler.
 */
package brabenia.wherami.uncategorized;

import android.content.Intent;
import android.os.Bundle;

import brabenia.wherami.dataapi.db.table.server.Facility;

import garnenia.NavigationLocationType;

public class SelectionNewSearchResultActivity extends NewNewSearchResultActivity {
    private String type;
    private String place;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These are key names, not values: facilitySelected uses them as the extra names in the
        // reply intent.
        type = intent.getStringExtra(NewNewNavigationActivity.INTENT_TYPE);
        place = intent.getStringExtra(NewNewNavigationActivity.INTENT_PLACE);
    }

    @Override protected void facilitySelected(String siteKey, Facility facility) {
        Intent intent = new Intent(this, NewNewNavigationActivity.class);
        intent.putExtra(type, NavigationLocationType.FACILITY);
        intent.putExtra(place, facility);
        // Reuses the navigation activity already in the task and finishes the ones above it,
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityUtils.startActivityWithoutTransition(this, intent);
    }

    @Override public void onBackPressed() {
        ActivityUtils.finishWithoutTransition(this);
    }
}
