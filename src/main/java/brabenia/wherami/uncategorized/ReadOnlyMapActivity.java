/*
 * Screen that shows a single facility on a map. It adds a FullFunctionedMapFragment and reads the
 * Facility passed under the "facility" intent extra. Once the map reports it has initialised, it
 * moves the view to that facility and marks its logo position. Back closes the screen through
 * ActivityUtils instead of the default handler.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.List;

import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import wherami.oceanterminal.R;

public class ReadOnlyMapActivity extends Activity {
    private FullFunctionedMapFragment fullFunctionedMapFragment;
    private Facility facility;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_only_map);
        ((HCBackgroundWithTopLeftIcon)findViewById(brabenia.mapviewapi.R.id.background)).setLeftTopIcon(new HCBackController(this));
        fullFunctionedMapFragment = new FullFunctionedMapFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.map, fullFunctionedMapFragment);
        // commit only schedules the transaction, so the listener set below is already in place
        // when the fragment starts, and facility is assigned before the callback can read it.
        transaction.commit();
        UserLocation location = NewLocationServiceController.getInstance().getCurrentLocation().get(0);
        facility = (Facility) getIntent().getSerializableExtra("facility");
        fullFunctionedMapFragment.setOnInitedListener(new FullFunctionedMapFragment.OnInitedListener() {
            @Override public void onInited(List<Building> buildings) {
                fullFunctionedMapFragment.moveTowardsToAnyFacility(facility, new Runnable() {
                    @Override public void run() {
                        // The mark is placed only after the move finishes, from its callback, at
                        // the facility's area and logo coordinates.
                        fullFunctionedMapFragment.setClickMark(new MapLocation(1, facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY()));
                    }
                });
            }
        });
    }

    @Override public void onBackPressed() {
        ActivityUtils.finishWithoutTransition(this);
    }
}
