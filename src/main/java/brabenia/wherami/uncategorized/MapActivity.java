/*
 * Hosts the map fragment beneath a draggable place-detail panel and keeps the two in step. A
 * facility tapped on the map, picked from the fragment's list, or delivered by a new intent fills
 * the panel, marks that facility on the map and shows the panel. A map tap while a marker is
 * present clears both. As the panel settles at a stop level the map is panned or recentred on the
 * shown point, and when the panel crosses its minimum position the fragment's hide or show
 * animator starts. New intents can also start a route on the fragment, and the panel's navigation
 * button opens a navigation screen aimed at the shown place.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import brabenia.mapviewapi.MapView;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.MapItemListener;
import brabenia.wherami.common.ui.widget.base.DragViewPosStat;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;

import garnenia.NavigationLocationType;
import garnenia.NewNewMyDragView;
import garnenia.NewPlaceDetailDragView;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class MapActivity extends Activity {

    /**
     * Request code used when the fragment's search text launches the search screen.
     */
    public static final int SEARCH_RESULT = 0;
    /**
     * Extra keys read by onNewIntent for a route request: each end comes as a LocationType and,
     * for NORMAL, a serialized Location. The five boolean options default to true when absent.
     */
    public static final String INCLUDE_SRC_TYPE = "srcType";
    public static final String INCLUDE_SRC_LOCATION = "srcLoc";
    public static final String INCLUDE_DES_TYPE = "desType";
    public static final String INCLUDE_DES_LOCATION = "desLoc";
    public static final String INCLUDE_LIFT = "includeLift";
    public static final String INCLUDE_ESCA = "includeEsca";
    public static final String INCLUDE_STAIR = "includeStair";
    public static final String INCLUDE_DISABLE_PASS = "disablePass";
    public static final String INCLUDE_NORMAL_PASS = "normalPass";

    private NewPlaceDetailDragView placeDetailView;
    private View map;
    /**
     * Scratch buffers for getLocationOnScreen, allocated once in onCreate and reused on each panel
     * stop; index 1 holds the screen y.
     */
    private int[] pdvLocation;
    private int[] mapViewLocation;
    /**
     * Set true just before the panel is shown or dismissed from code, and cleared by the panel's
     * shown and dismissed callbacks. The utilities layer bottom therefore follows the panel only
     * during those moves, and later position changes leave it alone.
     */
    private boolean needToResizeMap;
    private FullFunctionedMapWithSearchFragment fullFunctionedMapWithSearchFragment;
    /**
     * Whether the fragment's utilities are shown. It starts true in onCreate and flips only when
     * the panel position crosses getMinPos, so each animator starts once per crossing.
     */
    boolean utilsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        map = findViewById(R.id.map);

        placeDetailView = (NewPlaceDetailDragView) findViewById(R.id.place_detail_view);

        pdvLocation = new int[2];
        mapViewLocation = new int[2];


        // The panel gets the current language before any facility is set on it.
        String lan = LanguageController.getLanguage();
        placeDetailView.initLan(lan);

        // Both callbacks clear needToResizeMap once the panel has finished its show or dismiss
        // movement.
        placeDetailView.setOnUIChangedListener(new NewNewMyDragView.OnUIChangedListener() {
            @Override
            public void onShowed() {
                needToResizeMap = false;
            }

            @Override
            public void onDismissed() {
                needToResizeMap = false;
            }
        });

        placeDetailView.setShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        placeDetailView.setSaveBtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        placeDetailView.setOnStopLevelChangedListener(new NewNewMyDragView.OnStopLevelChangedListener() {
            @Override
            public void onStopLevelChanged(DragViewPosStat newStat, DragViewPosStat previousStat) {

                // The point to move to is the facility's logo position when a facility is set,
                // otherwise the panel's plain location. With neither, the listener returns and the
                // map stays put.
                Location location;
                Facility facility = placeDetailView.getFacility();
                if (facility != null) {
                    location = new Location(facility.getAreaID(), new float[]{facility.getLogoLocX(), facility.getLogoLocY()});
                } else {
                    location = placeDetailView.getLocation();
                    if (location == null) {
                        return;
                    }
                }

                // newStat is the stop level the panel reached and previousStat the one it left.
                switch (newStat) {
                    case MIN_POS: {
                        // Only reaching the minimum level from a higher one pans the map toward the
                        // point.
                        switch (previousStat) {
                            case MAX_POS:
                            case INTERMEDIATE_POS:
                                // Copied into a final local so the Runnable can capture it; the
                                // pan itself runs through runOnUiThread.
                                final Location finalLocation = location;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fullFunctionedMapWithSearchFragment.getMapView().moveTowardsSpecificPoint(finalLocation.areaId, finalLocation.pts[0], finalLocation.pts[1]);
                                    }
                                });
                                break;
                        }
                        break;
                    }
                    case INTERMEDIATE_POS: {

                        // When the panel shows an image, reaching the intermediate level does not
                        // recentre the map.
                        if (placeDetailView.getHasImage()) {
                            return;
                        }

                        // Both positions are taken in screen coordinates, so the panel's
                        // intermediate offset and the map's top padding are measured on the same
                        // scale.
                        placeDetailView.getLocationOnScreen(pdvLocation);
                        map.getLocationOnScreen(mapViewLocation);

                        // pdvLocY is the screen y of the panel's top edge at the intermediate
                        // level; mapViewLocY is the top of the map's content below its padding.
                        int pdvLocY = pdvLocation[1] + placeDetailView.getIntermediatePos();
                        int mapViewLocY = mapViewLocation[1] + map.getPaddingTop();

                        // If the panel would start at or above the map's content top, there is no
                        // visible band to centre in, so the map is not moved.
                        if (pdvLocY <= mapViewLocY) {
                            return;
                        }

                        // Center the location vertically in the map area left visible above the detail view
                        float movedDeltaY = (pdvLocY + mapViewLocY) / 2 - mapViewLocY;
                        // Example: with pdvLocY 900 and mapViewLocY 100, movedDeltaY is (900 +
                        // 100) / 2 - 100 = 400, the middle of the 800 px band. The division is
                        // integer, so an odd sum drops half a pixel. centerX is the midpoint of the
                        // map's left and right edges.
                        float centerX = (map.getRight() + map.getLeft()) / 2;

                        fullFunctionedMapWithSearchFragment.mapUnFollow(true);
                        // Places the location's area point at view point (centerX, movedDeltaY).
                        fullFunctionedMapWithSearchFragment.getMapView().moveMapPositionToViewPoint(location.areaId, location.pts[0], location.pts[1], centerX, movedDeltaY);
                        break;
                    }
                }
            }
        });

        placeDetailView.setOnPositionChangedListener(new NewNewMyDragView.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int newPos) {

                // Positions below getMinPos hide the utilities, and positions at or above it show
                // them again. For example, with a minimum of 300, newPos 250 starts the hide
                // animator once, and a later 320 starts the show animator once.
                if (utilsShown && newPos < placeDetailView.getMinPos()) {
                    utilsShown = false;
                    fullFunctionedMapWithSearchFragment.getHideAnimator().start();
                } else if (!utilsShown && newPos >= placeDetailView.getMinPos()) {
                    utilsShown = true;
                    fullFunctionedMapWithSearchFragment.getShowAnimator().start();
                }

                // Only while a show or dismiss started from code is under way does the utilities
                // layer bottom track the panel position.
                if (needToResizeMap) {
                    fullFunctionedMapWithSearchFragment.setUtilsLayerBottom(newPos);
                }
            }
        });

        placeDetailView.setNavigationBtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel drops to its minimum level before the navigation screen opens.
                placeDetailView.slideToMinPos();

                // The destination is the facility when one is set, otherwise the plain location.
                // If neither is set, the intent carries only the start type MY_POS.
                Intent intent = new Intent(MapActivity.this, NewNavigationActivity.class);
                Facility facility = placeDetailView.getFacility();
                if(facility != null) {
                    intent.putExtra(NewNavigationActivity.INTENT_TO_TYPE, NavigationLocationType.FACILITY);
                    intent.putExtra(NewNavigationActivity.INTENT_TO, facility);
                } else if(placeDetailView.getLocation() != null) {
                    intent.putExtra(NewNavigationActivity.INTENT_TO_TYPE, NavigationLocationType.LOCATION);
                    intent.putExtra(NewNavigationActivity.INTENT_TO, placeDetailView.getLocation());
                }

                intent.putExtra(NewNavigationActivity.INTENT_FROM_TYPE, NavigationLocationType.MY_POS);
                startActivity(intent);
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fullFunctionedMapWithSearchFragment = new FullFunctionedMapWithSearchFragment();

        // utilsShown starts true, matching the utilities being visible before the panel first
        // moves.
        utilsShown = true;

        // Tapping a facility item opens its detail panel, and returning true reports the tap as
        // handled. The item's Object is cast to Facility. Long presses return false.
        fullFunctionedMapWithSearchFragment.initFacilitiesClickEvent(new MapItemListener() {
            @Override
            public boolean onClick(BaseMapItem item, Object o, Matrix matrix, int index, float x, float y) {
                showPlaceDetail((Facility) o);
                return true;
            }

            @Override
            public boolean onLongClick(BaseMapItem item, Object o, Matrix matrix, int index, float x, float y) {
                return false;
            }
        });

        fullFunctionedMapWithSearchFragment.setOnFacilitySelectedListener(new FullFunctionedMapFragment.OnFacilitySelectedListener() {
            @Override
            public void onFacilitySelected(Facility facility) {
                showPlaceDetail(facility);
            }
        });

        // The back control finishes this activity.
        fullFunctionedMapWithSearchFragment.initBackClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fullFunctionedMapWithSearchFragment.initTextClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MapActivity.this, NewNewSearchActivity.class), SEARCH_RESULT);
            }
        });

        // A map tap while a marker is present dismisses the detail panel and consumes the tap.
        // Otherwise the handler returns false and leaves the tap unhandled.
        fullFunctionedMapWithSearchFragment.initMapViewClickEventListener(new MapView.MapViewClickEventListener() {
            @Override
            public boolean onClick(float x, float y, Matrix currentMapMatrix, float currentScale) {
                if (fullFunctionedMapWithSearchFragment.hasMarkerOnMap()) {
                    dismissPlaceDetail();
                    return true;
                }

                return false;
            }

            @Override
            public void onLongClick(float x, float y, Matrix currentMapMatrix, float currentScale) {

            }
        });

        // The fragment goes into the same container view that map refers to, which is why the
        // panel's screen position is compared against map.
        fragmentTransaction.add(R.id.map, fullFunctionedMapWithSearchFragment);
        fragmentTransaction.commit();
    }

    /**
     * Handles intents delivered to a running instance by branching on the integer "from" extra,
     * which is -1 when absent. A value of 4 starts a route, 2 moves to a facility, and any other
     * value does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int from = intent.getIntExtra("from", -1);

        if (from == 4) {
            // An open detail panel is dismissed before routing.
            if (placeDetailView.isShowing()) {
                dismissPlaceDetail();
            }

            // MyPos is built from the first entry of the current location list, or is null when
            // that list is null.
            List<UserLocation> currentLocation = NewLocationServiceController.getInstance().getCurrentLocation();
            Location MyPos = currentLocation == null ? null : new Location(currentLocation.get(0).getAreaId(), new float[]{currentLocation.get(0).getPoint().x, currentLocation.get(0).getPoint().y});

            // Both ends resolve the same way. MY_POS takes MyPos, or sets hasNullLoc when MyPos is
            // missing. NORMAL reads the serialized Location from its extra. Any other type throws
            // IllegalStateException.
            LocationType type = (LocationType) intent.getSerializableExtra(INCLUDE_SRC_TYPE);
            Location src = null;
            boolean hasNullLoc = false;
            switch(type) {
                case MY_POS: {
                    if(MyPos == null) {
                        hasNullLoc = true;
                    } else {
                        src = MyPos;
                    }
                    break;
                }
                case NORMAL: {
                    src = (Location) intent.getSerializableExtra(INCLUDE_SRC_LOCATION);
                    break;
                }
                default: {
                    throw new IllegalStateException();
                }
            }

            type = (LocationType) intent.getSerializableExtra(INCLUDE_DES_TYPE);
            Location des = MyPos;
            switch(type) {
                case MY_POS: {
                    if(MyPos == null) {
                        hasNullLoc = true;
                    } else {
                        des = MyPos;
                    }
                    break;
                }
                case NORMAL: {
                    des = (Location) intent.getSerializableExtra(INCLUDE_DES_LOCATION);
                    break;
                }
                default: {
                    throw new IllegalStateException();
                }
            }

            // A missing current position only shows the no_current_pos toast, and no route is
            // started.
            if(hasNullLoc) {
                Toast.makeText(this, LanguageController.getString("no_current_pos"), Toast.LENGTH_SHORT).show();
            } else {
                // Each option defaults to true, so an intent without them allows lifts,
                // escalators, stairs and both pass types.
                boolean includeLift = intent.getBooleanExtra(INCLUDE_LIFT, true);
                boolean includeEsca = intent.getBooleanExtra(INCLUDE_ESCA, true);
                boolean includeStair = intent.getBooleanExtra(INCLUDE_STAIR, true);
                boolean disablePass = intent.getBooleanExtra(INCLUDE_DISABLE_PASS, true);
                boolean normalPass = intent.getBooleanExtra(INCLUDE_NORMAL_PASS, true);

                // A NORMAL end whose Location extra is missing leaves src or des null and throws
                // here.
                if(src == null || des == null) {
                    throw new IllegalStateException();
                }
                fullFunctionedMapWithSearchFragment.navigate(src, des, includeLift, includeEsca, includeStair, disablePass, normalPass, false, true);
            }

        } else if (from == 2){
            Facility facility;
            // For 2, a missing facility extra gives null, which moveTowardsToAnyFacility reports
            // with a toast.
            facility = (Facility) intent.getSerializableExtra("facility");

            moveTowardsToAnyFacility(facility);
        }
    }

    /**
     * Asks the fragment to move toward the facility, handing it a Runnable that shows the
     * facility's detail panel. A null facility only gets the facility_not_found toast.
     */
    private void moveTowardsToAnyFacility(final Facility facility) {

        if (facility != null) {
            fullFunctionedMapWithSearchFragment.moveTowardsToAnyFacility(facility, new Runnable() {
                @Override
                public void run() {
                    showPlaceDetail(facility);
                }
            });
        } else {
            Toast.makeText(this, LanguageController.getString("facility_not_found"), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Fills the panel from the facility plus the current site's info, image future and key, then
     * marks the facility's logo point on the map. needToResizeMap is set before show() so the
     * utilities layer follows the panel until onShowed clears the flag.
     */
    private void showPlaceDetail(Facility facility) {
        SiteManager siteManager = SiteManager.getInstance();
        SiteData siteData = siteManager.getCurrentSiteData();

        placeDetailView.setFacility(facility, siteManager.getCurrentSiteInfo(), siteData.requestImgIdToImgsFuture(), siteData.siteKey);
        fullFunctionedMapWithSearchFragment.setClickMark(new MapLocation(1, facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY()));

        needToResizeMap = true;
        placeDetailView.show();
    }


    /**
     * Mirrors showPlaceDetail: it clears the map mark, sets needToResizeMap so the utilities layer
     * follows the panel until onDismissed, and dismisses the panel.
     */
    private void dismissPlaceDetail() {
        fullFunctionedMapWithSearchFragment.setClickMark(null);
        needToResizeMap = true;
        placeDetailView.dismiss();
    }
}
