/*
 * Shows one facility or location on a read-only map fragment and hands routing off to
 * NewNewNavigationActivity. onCreate reads the target from the intent extras, builds the fragment
 * with a Runnable that starts navigation for a result, and places it in the map container. Both
 * back paths either finish quietly when the page was opened from 3D or replay the fragment's
 * navigate button. onNewIntent, for a "from" value of 4, resolves the source, the destination
 * (either may be the user's current position) and the route options, then asks the fragment to
 * draw the route. Results coming back from the navigation screen either close this page or
 * recentre the map on a returned POI.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import brabenia.wherami.activity.Pano360Activity;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.utils.POI;
import brabenia.wherami.utils.TestUtils;

import garnenia.NavigationLocationType;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewReadOnlyMapActivity extends Activity {
    public static final  String BUNDLE_TYPE                = "data_type";
    /**
     * Used both as the BUNDLE_TYPE value that selects the facility branch and as the extra key
     * holding the Facility itself.
     */
    public static final  String BUNDLE_FACILITY            = "facility";
    /**
     * Same double role as BUNDLE_FACILITY: a BUNDLE_TYPE value and the key of the Location extra.
     * It is also the default type when none is given.
     */
    public static final  String BUNDLE_LOCATION            = "location";
    /**
     * Boolean extra. When true, the back actions finish without a transition instead of opening
     * navigation, and route requests turn on 3D redirection in the fragment.
     */
    public static final  String FROM_3D                    = "from3D";
    /**
     * Request code for start activity for result
     */
    public static final  int    REQUEST_CODE               = 2;
    /**
     * Extra keys read by onNewIntent: two LocationType values, two Location values, and five
     * route-option booleans that default to true when absent.
     */
    public static final  String INCLUDE_SRC_TYPE           = "srcType";
    public static final  String INCLUDE_DES_TYPE           = "desType";
    public static final  String INCLUDE_SRC_LOCATION       = "srcLoc";
    public static final  String INCLUDE_DES_LOCATION       = "desLoc";
    public static final  String INCLUDE_LIFT               = "includeLift";
    public static final  String INCLUDE_ESCA               = "includeEsca";
    public static final  String INCLUDE_STAIR              = "includeStair";
    public static final  String INCLUDE_DISABLE_PASS       = "disablePass";
    public static final  String INCLUDE_NORMAL_PASS        = "normalPass";
    public static final  String FORCE_SELECT_SRC_DSC       = "FORCE_SELECT_SRC_DSC";
    private              Location location;
    private              SiteConfig mSiteInfo;
    /**
     * Created in onCreate and used by the back handling, onNewIntent and onActivityResult, so
     * those paths assume onCreate has already run.
     */
    private              NewReadOnlyMapFragment readOnlyMapFragment;
    private boolean from3D = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Hands the current site key to the application before state is saved. onCreate passes the
        // saved bundle back through MyApplication.onActivityRestore before super.onCreate, so that
        // restoration happens first.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(null != savedInstanceState)
            MyApplication.onActivityRestore(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        this.from3D = this.getIntent().getBooleanExtra(FROM_3D,false);
        // Read here because onSaveInstanceState needs its key later.
        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();
        setContentView(R.layout.read_only_map);
        String language = LanguageController.getLanguage();
        HCBackgroundWithTopLeftIcon hbackground = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
        hbackground.setLeftTopIcon(new HCBackController(this));
        // The top-left icon mirrors onBackPressed. From 3D it closes without an animation;
        // otherwise it clicks the fragment's navigate button, which runs the Runnable built below
        // and opens the navigation screen.
        hbackground.getTopLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(from3D){
                    ActivityUtils.finishWithoutTransition(NewReadOnlyMapActivity.this);
                }else {
                    readOnlyMapFragment.getNavigateBt().callOnClick();
                }
            }
        });
        String type = getIntent().getStringExtra(BUNDLE_TYPE);
        // A missing type falls back to the location branch, so callers passing only a Location
        // need no type extra.
        if (type == null) {
            type = BUNDLE_LOCATION;
        }
        if (type.equals(BUNDLE_FACILITY)) {
            final Facility facility = (Facility) getIntent().getSerializableExtra(BUNDLE_FACILITY);
            // The Runnable runs when the fragment's navigate button is clicked. It requests a
            // read-only route from the user's position to this facility and waits for the answer
            // under REQUEST_CODE.
            readOnlyMapFragment = NewReadOnlyMapFragment.newInstance(facility, language, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(NewReadOnlyMapActivity.this, NewNewNavigationActivity.class);
                    intent.putExtra(NewNewNavigationActivity.INTENT_TO_TYPE, NavigationLocationType.FACILITY);
                    intent.putExtra(NewNewNavigationActivity.INTENT_TO, facility);
                    intent.putExtra(NewNewNavigationActivity.INTENT_FROM_TYPE, NavigationLocationType.MY_POS);
                    intent.putExtra(NewNewNavigationActivity.INTENT_IS_READONLY, true);
                    intent.putExtra("forceback", true);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });

        } else if (type.equals(BUNDLE_LOCATION)) {
            location = (Location) getIntent().getSerializableExtra(BUNDLE_LOCATION);
            // Without a location extra, a fixed location (area 9000, point 0,0) is used so the
            // fragment always receives a non-null target.
            if (location == null) {
                location = new Location(9000, new float[]{0, 0});
            }
            // Same navigation request as the facility branch, but it targets the field location,
            // which onCreate assigns before the button can be clicked.
            readOnlyMapFragment = NewReadOnlyMapFragment.newInstance(location, language, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(NewReadOnlyMapActivity.this, NewNewNavigationActivity.class);
                    intent.putExtra(NewNewNavigationActivity.INTENT_TO_TYPE, NavigationLocationType.LOCATION);
                    intent.putExtra(NewNewNavigationActivity.INTENT_TO, location);
                    intent.putExtra(NewNewNavigationActivity.INTENT_FROM_TYPE, NavigationLocationType.MY_POS);
                    intent.putExtra(NewNewNavigationActivity.INTENT_IS_READONLY, true);
                    intent.putExtra("forceback", true);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });
        } else {
            throw new IllegalArgumentException();
        }

        // replace rather than add keeps a single map fragment in the R.id.map container.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.map, readOnlyMapFragment);
        transaction.commit();
    }

    @Override

    protected void onNewIntent(Intent intent) {
        Log.e("bbbccc","onNewIntent");
        super.onNewIntent(intent);
        // Only a "from" value of 4 is handled; any other new intent does nothing beyond the super
        // call.
        int from = intent.getIntExtra("from", -1);
        if (from == 4) {
            List<UserLocation> currMyPos = NewLocationServiceController.getInstance().getCurrentLocation();
            // Only the first reported user location is used, and a null list leaves myPos null.
            Location myPos = currMyPos == null ? null :
                    new Location(currMyPos.get(0).getAreaId(), new float[]{currMyPos.get(0).getPoint().x, currMyPos.get(0).getPoint().y});
            LocationType srcType = (LocationType) intent.getSerializableExtra(INCLUDE_SRC_TYPE);
            Location src;
            boolean noCurrentPos = false;
            // MY_POS takes the current position and flags its absence; NORMAL reads the Location
            // extra; any other type throws.
            switch (srcType) {
                case MY_POS:
                    if (myPos != null) {
                        src = myPos;
                    } else {
                        src = null;
                        noCurrentPos = true;
                    }
                    break;
                case NORMAL:
                    src = (Location) intent.getSerializableExtra(INCLUDE_SRC_LOCATION);
                    break;
                default:
                    throw new IllegalStateException();
            }
            LocationType desType = (LocationType) intent.getSerializableExtra(INCLUDE_DES_TYPE);
            Location des;
            switch (desType) {
                case MY_POS:
                    des = myPos;
                    if (myPos == null)
                        noCurrentPos = true;
                    break;
                case NORMAL:
                    des = (Location) intent.getSerializableExtra(INCLUDE_DES_LOCATION);
                    break;
                default:
                    throw new IllegalStateException();
            }
            // A missing current position at either end shows a toast and returns before the null
            // check below, so only a missing NORMAL location reaches that exception.
            if (noCurrentPos) {
                Toast.makeText(this, LanguageController.getString("no_current_pos"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Every option defaults to true, so a caller that sets none gets lifts, escalators,
            // stairs and both pass types enabled.
            boolean includeLift = intent.getBooleanExtra(INCLUDE_LIFT, true);
            boolean includeEsca = intent.getBooleanExtra(INCLUDE_ESCA, true);
            boolean includeStair = intent.getBooleanExtra(INCLUDE_STAIR, true);
            boolean disableOn = intent.getBooleanExtra(INCLUDE_DISABLE_PASS, true);
            boolean normalOn = intent.getBooleanExtra(INCLUDE_NORMAL_PASS, true);
            if (src == null || des == null) {
                throw new IllegalStateException();
            } else {
                if(this.from3D){
                    readOnlyMapFragment.setDo3DRedirection(from3D);
                }
                // Storing the endpoints in the fragment lets its path-choice listener recompute
                // this same route when the user toggles an option.
                readOnlyMapFragment.setSrcLocations(src);
                readOnlyMapFragment.setDesLocations(des);
                // src != myPos compares references. It is false when the source is the
                // current-position object (MY_POS) and true for a NORMAL source read from the
                // extras.
                readOnlyMapFragment.navigate(src, des, includeLift, includeEsca, includeStair, disableOn, normalOn, src != myPos, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(from3D){
            ActivityUtils.finishWithoutTransition(this);
        }else {
            readOnlyMapFragment.getNavigateBt().callOnClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the navigation request is handled, and myResult defaults to 0
        // when absent.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            int myResult = data.getIntExtra("myResult", 0);
            // RETURN_TO_MAIN_PAGE closes this map as well. RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI
            // parses the POI JSON with Gson and centres the map on that POI.
            if (myResult == Pano360Activity.RETURN_TO_MAIN_PAGE) {
                finish();
            } else if (myResult == Pano360Activity.RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI) {
                String POIString = data.getStringExtra("POI");
                POI poi = (new Gson()).fromJson(POIString, POI.class);
                if (poi != null) {
                    // The floor id is derived from the POI id through TestUtils.getFloorID and
                    // narrowed to int for the fragment call.
                    readOnlyMapFragment.moveTowardsSpecificPointWithInit((int) TestUtils.getFloorID(poi.getId()), poi.getPoint().x, poi.getPoint().y);
                }
            }
        }
    }
}
