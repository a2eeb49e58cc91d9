/*
 * Shows a map screen whose map lives in a fragment, with a bottom panel that shows details for a
 * facility that is tapped, chosen from search or arrived at by intent. onCreate builds the views
 * and wires listeners into the map fragment. Work from onNewIntent is queued in pendingActions
 * until the fragment reports it is initialised; after that the list is null and later work runs at
 * once. selectedFacility is shared by the panel methods, the pause and resume hooks and the click
 * handler that opens follow-up screens, while results from the panorama screen can recentre the
 * map or reopen search.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import evrelio.ConstantValue;
import evrelio.application.SyncDataEvent;

import brabenia.mapviewapi.MapView;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.MapItemListener;
import brabenia.wherami.activity.Pano360Activity;
import brabenia.wherami.common.ui.adapter.BitmapAdapter;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.uncategorized.background.HCSlideMenuController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;
import brabenia.wherami.utils.POI;
import brabenia.wherami.utils.TestUtils;

import garnenia.NewNewImageSwitchView;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewMapActivity extends Activity implements View.OnClickListener {

    /**
     * Either the fragment the fragment manager restored into R.id.map or a fresh instance for the
     * current language; every map action in this class goes through it.
     */
    private NewFullFunctionedMapWithSearchFragment fullFunctionedMapWithSearchFragment;
    private boolean hasAnimation;

    /**
     * Language captured in onCreate and used to pick facility name and description text.
     */
    private String mLan;
    /**
     * Current site config, read in onCreate; its key is handed to the application when state is
     * saved.
     */
    private SiteConfig mSiteInfo;

    /**
     * Bottom detail panel, made visible by showPlaceDetail and hidden by dismissPlaceDetail;
     * clicking it opens the facility detail screen.
     */
    private View placeDetail;

    private TextView placeDetailTitle, placeDetailSubtitle;
    private NewNewImageSwitchView placeDetailIcons;
    private View navigationButton;
    /**
     * Non-null while the panel shows a facility; the delayed icon runnable, the pause and resume
     * hooks and onClick all read it.
     */
    private Facility selectedFacility;

    /**
     * Sent as BUNDLE_FROM whenever this screen opens the search screen.
     */
    public static final int START_FROM_MINE = 0;

    /**
     * Intent extra keys read in onNewIntent when a route is requested; each boolean extra defaults
     * to true when absent.
     */
    public static final String INCLUDE_LIFT = "includeLift";
    public static final String INCLUDE_ESCA = "includeEsca";
    public static final String INCLUDE_STAIR = "includeStair";
    public static final String INCLUDE_DISABLE_PASS = "disablePass";
    public static final String INCLUDE_NORMAL_PASS = "normalPass";
    public static final String INCLUDE_SRC_TYPE = "srcType";
    public static final String INCLUDE_SRC_LOCATION = "srcLoc";
    public static final String INCLUDE_DES_TYPE = "desType";
    public static final String INCLUDE_DES_LOCATION = "desLoc";

    public static final int SEARCH_RESULT = 0;

    /**
     * Runnables from onNewIntent waiting for the map to finish initialising; set to null in
     * onInited to mark the map as ready.
     */
    private ArrayList<Runnable> pendingActions;

    boolean utilsShown;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Passes the site key read in onCreate to the application together with the bundle, before
        // the superclass writes its own state.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("zzz", "onCreate");
        // Application state is restored before super.onCreate, which is where the framework
        // recreates any saved fragments.
        if (savedInstanceState != null)
            MyApplication.onActivityRestore(this, savedInstanceState);
        super.onCreate(savedInstanceState);

        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();

        // Must be non-null before the fragment can report initialisation, since a null list is
        // what tells onNewIntent the map is ready.
        pendingActions = new ArrayList<>();
        setContentView(R.layout.new_activity_map);
        HCSlideMenuWrapper wrapper = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
        wrapper.setSlideMenu(this, new int[]{R.id.slide_menu_map_btn});
        HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
        background.setLeftTopIcon(new HCSlideMenuController(wrapper));

        map = findViewById(R.id.map);
        placeDetail = findViewById(R.id.subContent);
        placeDetail.setOnClickListener(this);
        placeDetailTitle = (TextView) findViewById(brabenia.mapviewapi.R.id.place_detail_title);
        placeDetailSubtitle = (TextView) findViewById(brabenia.mapviewapi.R.id.place_detail_subtitle);
        placeDetailIcons = (NewNewImageSwitchView) findViewById(brabenia.mapviewapi.R.id.place_detail_icons);

        navigationButton = findViewById(brabenia.mapviewapi.R.id.naviBt);
        navigationButton.setOnClickListener(this);
        navigationButton.setContentDescription(LanguageController.getString("oceanterminal_tab_map_place_detail"));

        // With large text on, the enlarged title and subtitle are each held to one line and
        // ellipsized at the end.
        if (ConstantValue.isLargeTextEnabled(this)) {
            ConstantValue.resizeTextView(this, placeDetailTitle);
            ConstantValue.resizeTextView(this, placeDetailSubtitle);
            placeDetailTitle.setEllipsize(TextUtils.TruncateAt.END);
            placeDetailTitle.setSingleLine(true);
            placeDetailSubtitle.setEllipsize(TextUtils.TruncateAt.END);
            placeDetailSubtitle.setSingleLine(true);
        }

        TextView title = (TextView)findViewById(brabenia.mapviewapi.R.id.tv_header_label);
        title.setText(LanguageController.getString("oceanterminal_tab_map_place_detail"));
        // The header uses 14dip for English and 12dip for every other language.
        switch (LanguageController.getLanguage()) {
            case LanguageController.LANGUAGE_EN_KEY:
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                break;
            default:
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

        mLan = LanguageController.getLanguage();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // After recreation the fragment manager already holds the fragment, so it is reused and
        // only a new instance is added below.
        NewFullFunctionedMapWithSearchFragment restoredFragment = (NewFullFunctionedMapWithSearchFragment) getFragmentManager().findFragmentById(R.id.map);
        fullFunctionedMapWithSearchFragment = restoredFragment != null ? restoredFragment : NewFullFunctionedMapWithSearchFragment.newInstance(mLan);
        utilsShown = true;
        // Tapping a facility item on the map opens its panel and consumes the tap.
        fullFunctionedMapWithSearchFragment.initFacilitiesClickEvent(new MapItemListener() {
            @Override
            public boolean onClick(BaseMapItem item, Object data, Matrix matrix, int pointerId, float x, float y) {
                showPlaceDetail((Facility) data);
                return true;
            }

            @Override
            public boolean onLongClick(BaseMapItem item, Object data, Matrix matrix, int pointerId, float x, float y) {
                // Long presses on facility items are not consumed.
                return false;
            }
        });
        fullFunctionedMapWithSearchFragment.setOnFacilitySelectedListener(new FullFunctionedMapFragment.OnFacilitySelectedListener() {
            @Override
            public void onFacilitySelected(Facility facility) {
                showPlaceDetail(facility);
            }
        });
        fullFunctionedMapWithSearchFragment.initOnSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMapActivity.this, NewNewSearchActivityWithInstantSearch.class);
                intent.putExtra(NewNewSearchActivityWithInstantSearch.BUNDLE_FROM, START_FROM_MINE);
                ActivityUtils.startActivityWithoutTransition(NewMapActivity.this, intent);
            }
        });
        fullFunctionedMapWithSearchFragment.initMapViewClickEventListener(new MapView.MapViewClickEventListener() {
            @Override
            public void onLongClick(float x, float y, Matrix mapMatrix, float scale) {

            }

            @Override
            public boolean onClick(float x, float y, Matrix mapMatrix, float scale) {
                // A tap on the map clears the panel and the click mark only when a marker is
                // present, and consumes the tap in that case.
                if (fullFunctionedMapWithSearchFragment.hasMarkerOnMap()) {
                    dismissPlaceDetail();
                    return true;
                }
                // pass onClick to bottom layer if nothing changed
                return false;
            }
        });
        fullFunctionedMapWithSearchFragment.setOnInitedListener(new FullFunctionedMapFragment.OnInitedListener() {
            @Override
            public void onInited(List<Building> loadedBuildings) {
                // Opens the default area of the first loaded building; this relies on at least one
                // building being loaded.
                fullFunctionedMapWithSearchFragment.switchFirstFloor(loadedBuildings.get(0).getDefaultArea());
                // Queued intent work runs in arrival order, then the null list makes onNewIntent
                // run later work directly.
                for (Runnable r : pendingActions)
                    r.run();
                pendingActions = null;
            }
        });
        if (restoredFragment == null)
            fragmentTransaction.add(R.id.map, fullFunctionedMapWithSearchFragment);
        fragmentTransaction.commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with RESULT_OK is handled; a missing myResult extra reads as 0.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                int myResult = data.getIntExtra("myResult", 0);
                Log.d("MapView", "onActivityResult: " + myResult);

                if (myResult == Pano360Activity.RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI) {
                    String poiResult = data.getStringExtra("POI");
                    // The POI comes back as JSON and is parsed with Gson; its floor id is derived
                    // from the POI id by TestUtils.
                    POI poi = new Gson().fromJson(poiResult, POI.class);
                    Log.d("MapView", "onActivityResult: " + (poi != null ? poi.getId() : null));

                    if (poi != null){
                        Log.d("MapView", "onActivityResult: " + "true");
                        fullFunctionedMapWithSearchFragment.moveTowardsSpecificPointWithInit((int)TestUtils.getFloorID(poi.getId()),poi.getPoint().x, poi.getPoint().y);
                    }
                }

                // Checked separately from the centring branch, so one result can both recentre the
                // map and reopen search.
                doSearchFromPan360 = data.getBooleanExtra("doSearchFromPan360", false);
                if (doSearchFromPan360) {
                    Intent searchIntent = new Intent(NewMapActivity.this, NewNewSearchActivityWithInstantSearch.class);
                    searchIntent.putExtra(NewNewSearchActivityWithInstantSearch.BUNDLE_FROM, START_FROM_MINE);
                    ActivityUtils.startActivityWithoutTransition(NewMapActivity.this, searchIntent);
                }
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e("bbbccc", "onNewIntent");
        super.onNewIntent(intent);
        // The clone gives the runnable, which may run later from the queue, its own copy of the
        // intent and its extras.
        final Intent clonedIntent = (Intent)intent.clone();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int from = clonedIntent.getIntExtra("from", -1);
                // A "from" of 4 requests a route and 2 centres on a facility; any other value,
                // including the default -1, does nothing.
                if (from == 4) {
                    // Only the first reported user location is used; a null list leaves
                    // currentLocation null.
                    List<UserLocation> locations = NewLocationServiceController.getInstance().getCurrentLocation();
                    Location currentLocation =
                            locations == null ?
                                    null :
                                    new Location(
                                            locations.get(0).getAreaId(),
                                            new float[]{
                                                    locations.get(0).getPoint().x,
                                                    locations.get(0).getPoint().y});

                    Location src, des;
                    boolean hasCurrentLocation;
                    // MY_POS uses the current position and records whether one exists; NORMAL
                    // takes the location from the extra; any other type throws.
                    switch ((LocationType)clonedIntent.getSerializableExtra(INCLUDE_SRC_TYPE)) {
                        case MY_POS:
                            hasCurrentLocation = currentLocation != null;
                            src = currentLocation;
                            break;

                        case NORMAL:
                            hasCurrentLocation = true;
                            src = (Location)clonedIntent.getSerializableExtra(INCLUDE_SRC_LOCATION);
                            break;

                        default:
                            throw new IllegalStateException();

                    }

                    // For the destination, MY_POS ANDs into the flag set by the source. For
                    // example, a NORMAL source with a MY_POS destination and no fix gives true &&
                    // false, which is false.
                    switch ((LocationType)clonedIntent.getSerializableExtra(INCLUDE_DES_TYPE)) {
                        case MY_POS:
                            hasCurrentLocation = hasCurrentLocation && currentLocation != null;
                            des = currentLocation;
                            break;

                        case NORMAL:
                            des = (Location)clonedIntent.getSerializableExtra(INCLUDE_DES_LOCATION);
                            break;

                        default:
                            throw new IllegalStateException();

                    }

                    // When either end needs the current position and none is known, a toast is
                    // shown and nothing is navigated.
                    if (!hasCurrentLocation) {
                        Toast.makeText(NewMapActivity.this, LanguageController.getString("no_current_pos"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    boolean includeLift = clonedIntent.getBooleanExtra(INCLUDE_LIFT, true);
                    boolean includeEsca = clonedIntent.getBooleanExtra(INCLUDE_ESCA, true);
                    boolean includeStair = clonedIntent.getBooleanExtra(INCLUDE_STAIR, true);

                    boolean acceptDisablePass = clonedIntent.getBooleanExtra(INCLUDE_DISABLE_PASS, true);
                    boolean acceptNormalPass = clonedIntent.getBooleanExtra(INCLUDE_NORMAL_PASS, true);

                    // Reached when a NORMAL end has no location extra.
                    if (src == null || des == null)
                        throw new IllegalStateException();

                    // The second-to-last argument is true when src is not the current-location
                    // object, that is, when the source came from the intent extra.
                    fullFunctionedMapWithSearchFragment.navigate(
                            src, des,
                            includeLift, includeEsca, includeStair,
                            acceptDisablePass, acceptNormalPass,
                            src != currentLocation,
                            true);


                } else if (from == 2) {
                    // A null facility extra is reported by moveTowardsToAnyFacility with a toast
                    // rather than thrown.
                    Facility facility = (Facility) clonedIntent.getSerializableExtra("facility");
                    moveTowardsToAnyFacility(facility);
                }
            }
        };

        // Runs immediately once the map is initialised; otherwise waits for onInited.
        if (pendingActions == null)
            runnable.run();
        else pendingActions.add(runnable);
    }

    private View map;

    @Override
    protected void onPause() {
        // The icon switcher only runs while a facility is selected, so it is paused and resumed
        // only then.
        if (selectedFacility != null) {
            placeDetailIcons.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (selectedFacility != null) {
            placeDetailIcons.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without the default transition animation.
        ActivityUtils.finishWithoutTransition(this);
}

    /**
     * The fragment moves the map toward the facility and is given the panel display as the
     * Runnable it calls back.
     */
    private void moveTowardsToAnyFacility(final Facility f) {
        if (f != null) {
            fullFunctionedMapWithSearchFragment.moveTowardsToAnyFacility(f, new Runnable() {
                @Override
                public void run() {
                    showPlaceDetail(f);
                }
            });
        } else Toast.makeText(this, LanguageController.getString("facility_not_found"), Toast.LENGTH_SHORT).show();
    }

    private void showPlaceDetail(Facility facility) {
        selectedFacility = facility;
        Log.d("MapView", "showPlaceDetail: "+facility.getLogoLocX() + ","+facility.getLogoLocY());
        // Marks the facility's logo position in its area on the map before filling the panel text.
        fullFunctionedMapWithSearchFragment.setClickMark(
                new MapLocation(1, facility.getAreaID(),
                        facility.getLogoLocX(), facility.getLogoLocY()));
        Pair<String, String> nameAndDesc = facility.getNameAndDescForNonMap(mLan);
        placeDetailTitle.setText(nameAndDesc.first);
        placeDetailSubtitle.setText(nameAndDesc.second);

        // Collects the logo id of each of the facility's types and skips types without one; for
        // example, three types with one null logo give two icons.
        final List<Integer> iconIds = new ArrayList<>();
        Type[] types = facility.getMultiTypes();
        for (Type t : types) {
            Integer logoId = t.getLogoID();
            if (logoId != null) iconIds.add(logoId);
        }

        // With no icons the switcher is hidden; otherwise it is filled after a 50 ms delay, and
        // the runnable returns early if the selection was cleared in the meantime.
        if (iconIds.size() == 0) placeDetailIcons.setVisibility(View.GONE);
        else new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedFacility == null) return;
                placeDetailIcons.setVisibility(View.VISIBLE);
                placeDetailIcons.setAdapter(new BitmapAdapter(NewMapActivity.this, SiteManager.getInstance().getCurrentSiteInfo(),
                        iconIds.toArray(new Integer[iconIds.size()])));
                placeDetailIcons.start();
            }
        }, 50);
        // The panel shows at once, while the icons appear after the delay.
        placeDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Overload for a plain location: it only moves the click mark and leaves the panel and
     * selection unchanged.
     */
    private void showPlaceDetail(Location loc) {
        fullFunctionedMapWithSearchFragment.setClickMark(
                new MapLocation(1, loc.areaId, loc.pts[0], loc.pts[1]));
    }


    private void dismissPlaceDetail() {
        // Clearing the selection first also stops a pending delayed icon runnable from showing the
        // icons again.
        selectedFacility = null;
        placeDetail.setVisibility(View.GONE);
        placeDetailIcons.stop();
        placeDetailTitle.setText(null);
        placeDetailSubtitle.setText(null);
        // Passing null removes the click mark from the map.
        fullFunctionedMapWithSearchFragment.setClickMark(null);
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view, so nothing is started.
        Intent intent = null;
        // The navigation button opens the read-only map for the selected facility.
        if (v == navigationButton) {
            intent = new Intent(this, NewReadOnlyMapActivity.class);
            intent.putExtra(NewReadOnlyMapActivity.BUNDLE_TYPE, NewReadOnlyMapActivity.BUNDLE_FACILITY);
            intent.putExtra(NewReadOnlyMapActivity.BUNDLE_FACILITY, selectedFacility);
        } else if (v == placeDetail) {
            // Opening the detail screen also reports a click event to the server, with the value
            // built as the facility id, a bar, and the localised facility name.
            intent = new Intent(this, NewDirectoryFacilityDetailActivity.class);
            intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, selectedFacility);
            ((MyApplication) getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, selectedFacility.getId() + "|" + LanguageController.getString(selectedFacility.getName()));
        }

        if (intent != null) {
            ActivityUtils.startActivityWithoutTransition(this, intent);
        }
    }

    /**
     * Set from the panorama result in onActivityResult; when true, search is reopened right away.
     */
    private boolean doSearchFromPan360 = false;
}
