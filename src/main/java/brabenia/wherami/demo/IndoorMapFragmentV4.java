/*
 * Hosts an indoor map in a fragment: it registers one drawing layer each for route paths,
 * floor-switch tips, facilities, user positions, route end markers and a tapped mark, and then
 * keeps their backing lists in step with the map. onCreate reads the language and takes one
 * snapshot of the current site data. onCreateView builds the views and layers, then starts a
 * worker thread that waits for images and buildings, builds per-area map info, hands it to the map
 * view on the UI thread and starts a one-second timer that polls the location engine. Floor
 * changes go through initBeforeSwitchFloor, which syncs the building and floor panels and loads
 * that floor's facilities. A pair of follow flags in the map data decides whether new positions
 * move the camera.
 */
package brabenia.wherami.demo;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.ScaleMethod;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetBitmapObserver;
import com.gallatia.imageloader.loader.data.LocalPath;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import evrelio.LocationEngine;

import brabenia.mapviewapi.IMapViewAdapter;
import brabenia.mapviewapi.MapView;
import brabenia.mapviewapi.MyMapViewAdapter;
import brabenia.mapviewapi.datatype.MapAreaInfo;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.IMapItemConroller;
import brabenia.mapviewapi.model.MapCircleP;
import brabenia.mapviewapi.model.MapItem;
import brabenia.mapviewapi.model.MapItemListener;
import brabenia.mapviewapi.model.MapMarker;
import brabenia.mapviewapi.model.MapPath;
import brabenia.mapviewapi.model.MapPathSwitchTip;
import brabenia.mapviewapi.model.MapViewData;
import brabenia.mapviewapi.utils.GlobalMethod;
import brabenia.wherami.common.ui.widget.BuildingSelectPanel;
import brabenia.wherami.common.ui.widget.CompassView;
import brabenia.wherami.common.ui.widget.FloorSelectPanel;
import brabenia.wherami.common.ui.widget.ScaleView;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.dataapi.utils.FutureObserver;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.uncategorized.MyLayer;
import brabenia.wherami.utils.LocationAnimationUtil;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

/**
 * Each layer is backed by a plain list held in a field. Callers change a list and then call
 * notifyDataChanged on the adapter so the map rebuilds the items for that list, which means every
 * list has to keep the same object for the fragment's lifetime.
 */
public class IndoorMapFragmentV4 extends Fragment {
    private final String TAG = IndoorMapFragmentV4.class.getSimpleName();
    /**
     * Bundle key shared by setLan, which writes the language, and onCreate, which reads it back.
     */
    private static final String LAN_TAG = "lan";

    private LinearLayout buildingSelectBt;
    private TextView buildingSelectTv;

    /**
     * A single list feeds both the PATH and PATH_SWITCH_TIP layers, so each route added here is
     * drawn as a line and also as floor-switch tips. navigate clears it before adding, so it holds
     * at most one route at a time.
     */
    private ArrayList<ArrayList<Location>> pathInMapView;
    /**
     * The same list object is handed to LocationAnimationUtil and to the USER_LOCATION layer. The
     * polling timer fills it, and index 0 is treated as the user's own position.
     */
    private ArrayList<UserLocation> userLocations;
    protected ArrayList<MapLocation> clickMark;
    /**
     * Entries are MapLocations whose tag picks the label: "src" shows the starting point text and
     * "des" shows the destination text. navigate only ever adds a "des" entry.
     */
    private ArrayList<MapLocation> srcDes;
    /**
     * Replaced in place by changeFacilities. The detect-layer click listener also scans it to map
     * a clicked id back to a Facility.
     */
    private ArrayList<Facility> facilities;
    protected MapViewData mapViewData;

    protected IMapViewAdapter mapViewAdapter;

    protected ArrayList<MapMarker> mapMarkers;

    private MapView mapView;
    private ScaleView scaleView;
    private CompassView compassView;
    private ImageButton followBt;

    private FloorSelectPanel floorSelectPanel;
    private BuildingSelectPanel buildingSelectPanel;

    private Building currentBuilding;

    private Animator showButtonsAnimator;
    private Animator hideButtonsAnimator;

    private LocationEngine locationEngine;

    private LocationAnimationUtil locationAnimationUtil;

    private OnMyPosDetectedListener mOnMyPosDetectedListener;
    private String currentLanguage;

    private MapItemListener facilitiesClickEventListener;
    private MapView.MapViewClickEventListener mapViewClickEventListener;
    private MapView.MapViewListener mapViewListener;

    private SiteData currentSiteData;

    private View rootView;

    private OnInitedListener onInitedListener;
    private OnFacilitySelectedListener onFacilitySelectedListener = null;

    /**
     * Created once area info has loaded. It is cancelled before being recreated and again in
     * onDestroy.
     */
    private Timer locationTimer = null;

    /**
     * Needed by navigate to convert paths. The polling timer does nothing on a tick while this is
     * null.
     */
    public void setLocationEngine(LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
    }

    public void setOnMyPosDetectedListener(OnMyPosDetectedListener onMyPosDetectedListener) {
        mOnMyPosDetectedListener = onMyPosDetectedListener;
    }

    /**
     * Writes the language into args, which onCreate reads; without it the map shows English.
     */
    public void setLan(String language, Bundle args) {
        args.putString(LAN_TAG, language);
    }

    public void setOnInitedListener(OnInitedListener onInitedListener) {
        this.onInitedListener = onInitedListener;
    }

    public void setOnFacilitySelectedListener(OnFacilitySelectedListener onFacilitySelectedListener) {
        this.onFacilitySelectedListener = onFacilitySelectedListener;
    }

    /**
     * Shows a route and can move the camera to its start. The work is posted to mapView, so it
     * runs on the UI thread and needs onCreateView to have run already. The converted path must
     * hold at least one location, because both its first and last elements are read. A null path
     * throws at once, before anything is posted.
     */
    public void navigate(final ArrayList<LocationEngine.Location> path, final boolean isFree, final boolean moveTowardsStartingPoint) {
        if (path == null) {
            throw new IllegalArgumentException();
        }
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // Drops any earlier route and destination so that only the new route is drawn.
                clearNavigationPath();
                List<Location> underlyingPath = locationEngine.getLocationOriginalList(path);
                // The last point of the converted path becomes the destination marker. Its tag
                // "des" makes the PATH_SRC_DEST layer label it as the destination, and its
                // building id is fixed at 0.
                srcDes.add(new MapLocation(0, underlyingPath.get(underlyingPath.size() - 1).areaId,
                        underlyingPath.get(underlyingPath.size() - 1).pts[0], underlyingPath.get(underlyingPath.size() - 1).pts[1], "des"));
                pathInMapView.add((ArrayList<Location>) underlyingPath);
                // One notify rebuilds the path, switch-tip and end-marker layers together.
                mapViewAdapter.notifyDataChanged();

                Location startingPoint = underlyingPath.get(0);

                // While follow mode is off, mapUnFollow(isFree) recomputes the location-following
                // flag: isFree true clears it, and false keeps it only if the user's position is
                // on screen.
                if (!mapViewData.isMapFolow()) {
                    mapUnFollow(isFree);
                }

                // moveTowardsSpecificPointWithInit also switches the floor panels when the start
                // point lies on another area.
                if (moveTowardsStartingPoint) {
                    moveTowardsSpecificPointWithInit(startingPoint.areaId, startingPoint.pts[0], startingPoint.pts[1]);
                }
            }
        });
    }

    /**
     * Empties both route lists but does not notify the adapter. Anyone calling this alone has to
     * call notifyDataChanged, or the old route stays on screen.
     */
    public void clearNavigationPath() {
        pathInMapView.clear();
        srcDes.clear();
    }


    public void initMapViewClickEventListener(MapView.MapViewClickEventListener mapViewClickEventListener) {
        this.mapViewClickEventListener = mapViewClickEventListener;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to "en" both when there are no arguments and when the bundle has no language
        // key.
        currentLanguage = getArguments() == null ? "en" : getArguments().getString(LAN_TAG, "en");
        // Taken once. Every later request for buildings, images, areas and facilities goes through
        // this same site snapshot.
        currentSiteData = SiteManager.getInstance().getCurrentSiteData();
    }

    public Animator getShowButtonsAnimator() {
        return showButtonsAnimator;
    }

    public Animator getHideButtonsAnimator() {
        return hideButtonsAnimator;
    }

    /**
     * Registers two layers over the same pathInMapView list, each at the index given by its
     * MyLayer ordinal. For every route, the PATH controller builds a MapPath and the
     * PATH_SWITCH_TIP controller builds a MapPathSwitchTip. Both controllers copy the route in the
     * same way.
     */
    protected void initPathLayer() {
        pathInMapView = new ArrayList<>();
        mapViewData.putItems(MyLayer.PATH.name(), pathInMapView, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem mapItem, Object o) {
                // Each Location becomes a MapLocation that carries its building, its area and
                // pts[0] and pts[1] as x and y.
                ArrayList<Location> data = (ArrayList<Location>) o;
                ArrayList<MapLocation> naviPath = new ArrayList<>();
                for (Location location : data) {
                    naviPath.add(new MapLocation(location.buildingId, location.areaId, location.pts[0], location.pts[1]));
                }
                ((MapPath) mapItem).setmNaviPath(naviPath);
                ((MapPath) mapItem).updateAreaInfos(mapView.getAreaInfos());
                ((MapPath) mapItem).updateSite(SiteManager.getInstance().getCurrentSiteInfo());
            }

            @Override
            public BaseMapItem initMapItem() {
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.up_or_down)).getBitmap();
                // Scales the floor-change icon to 30dp square. The false argument turns off bitmap
                // filtering for the scale.
                bitmap = Bitmap.createScaledBitmap(bitmap, GlobalMethod.dip2px(30, getActivity()), GlobalMethod.dip2px(30, getActivity()), false);
                MapPath mapPath = new MapPath(getActivity(), bitmap, mapView.getAreaInfos(), SiteManager.getInstance().getCurrentSiteInfo());
                // The path line takes no taps itself, since both handlers return false.
                mapPath.setMapItemListener(new MapItemListener() {
                    @Override
                    public boolean onClick(BaseMapItem mapItem, Object tag, Matrix matrix, int areaId, float x, float y) {
                        return false;
                    }

                    @Override
                    public boolean onLongClick(BaseMapItem mapItem, Object tag, Matrix matrix, int areaId, float x, float y) {
                        return false;
                    }
                });
                return mapPath;
            }

            @Override
            public MapLocation getLocation(Object data) {
                // Route items have no single anchor point, so no location is reported for them.
                return null;
            }
        }, MyLayer.PATH.ordinal());
        mapViewData.putItems(MyLayer.PATH_SWITCH_TIP.name(), pathInMapView, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem mapItem, Object o) {
                ArrayList<Location> data = (ArrayList<Location>) o;
                ArrayList<MapLocation> naviPath = new ArrayList<>();
                for (Location location : data) {
                    naviPath.add(new MapLocation(location.buildingId, location.areaId, location.pts[0], location.pts[1]));
                }
                ((MapPathSwitchTip) mapItem).setmNaviPath(naviPath);
                ((MapPathSwitchTip) mapItem).updateAreaInfos(mapView.getAreaInfos());
                ((MapPathSwitchTip) mapItem).updateSite(SiteManager.getInstance().getCurrentSiteInfo());
            }

            @Override
            public BaseMapItem initMapItem() {
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.up_or_down)).getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap, GlobalMethod.dip2px(30, getActivity()), GlobalMethod.dip2px(30, getActivity()), false);
                MapPathSwitchTip mapPathSwitchTip = new MapPathSwitchTip(getActivity(), bitmap, mapView.getAreaInfos(), SiteManager.getInstance().getCurrentSiteInfo());
                mapPathSwitchTip.setMapItemListener(new MapItemListener() {
                    @Override
                    public boolean onClick(BaseMapItem mapItem, Object tag, Matrix matrix, int areaId, float x, float y) {
                        // A tap on a switch tip moves the camera to the tip's jump target,
                        // switching floors first if the target is on another area. It returns true
                        // to mark the tap as handled.
                        MapLocation mapLocation = ((MapPathSwitchTip) mapItem).getmJumpToLocation();
                        Log.d("rockclick", "jump to " + mapLocation.areaId);
                        moveTowardsSpecificPointWithInit(mapLocation.areaId, mapLocation.x, mapLocation.y);
                        return true;
                    }

                    @Override
                    public boolean onLongClick(BaseMapItem mapItem, Object tag, Matrix matrix, int areaId, float x, float y) {
                        return false;
                    }
                });
                return mapPathSwitchTip;
            }

            @Override
            public MapLocation getLocation(Object data) {
                return null;
            }
        }, MyLayer.PATH_SWITCH_TIP.ordinal());
    }

    /**
     * Registers the facility layer. Its anonymous controller keeps state of its own: the image
     * table once it has loaded, and a per-facility cache of logo bitmaps. updateMapItem decides
     * visibility from the current scale, picks logo, name and address flags, composes up to four
     * logos into one icon and sets the label text.
     */
    protected void initFacilitiesLayer() {
        facilities = new ArrayList<>();
        mapViewData.putItems(MyLayer.MAP_DATA_FACILITY.name(), facilities, new IMapItemConroller() {
            // Bit flags that are ORed together. For example, LOGO and NAME together give 3, which
            // shows a logo with the name under it.
            private static final int DIS_LOGO = 1;
            private static final int DIS_NAME = 2;
            private static final int DIS_ADRESS = 4;
            // Stays null until the image future delivers. Until then the logo branch is skipped
            // and markers keep whatever icon they already have.
            private HashMap<Integer, Img> imgIdToImgs;
            // Maps a facility id to a map from slot index (0 to 3) to bitmap. Image-loader
            // callbacks write into the inner maps, so each inner map is locked while it is read or
            // written.
            private ConcurrentHashMap<Integer, HashMap<Integer, Bitmap>> facilityIdToIcons = new ConcurrentHashMap<>();

            {
                // Runs once when the controller is built. The observer removes itself after the
                // first delivery, stores the table on the UI thread and notifies the adapter so
                // markers are rebuilt with their logos. If the fragment is detached when the data
                // arrives, the table is never stored.
                currentSiteData.requestImgIdToImgsFuture().addObserver(new FutureObserver<HashMap<Integer, Img>>() {
                    @Override
                    public void update(FutureListenable observable, final HashMap<Integer, Img> imgs) {
                        observable.removeObserver(this);
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgIdToImgs = imgs;
                                    mapViewAdapter.notifyDataChanged();
                                }
                            });
                        }
                    }
                });
            }


            @Override
            public void updateMapItem(BaseMapItem mapItem_, Object o) {
                Facility facility = (Facility) o;
                boolean isValid = true;
                try {
                    // The visible range is a JSON object with optional "from" and "to" bounds in
                    // the same meters-per-centimeter unit as viewScaleOnScreen. A difference is
                    // rounded to tenths before it is tested. For example, with from 2.0 and a
                    // scale of 1.96, the difference 0.04 rounds to 0 and the marker stays visible.
                    // With a scale of 1.9, the difference 0.1 rounds to 1, which is above 0, so
                    // the marker is hidden.
                    JSONObject obj = new JSONObject(facility.getVisibleRange());
                    if (obj.has("from")) {
                        double from = obj.getDouble("from") - viewScaleOnScreen;
                        long f = Math.round(from * 10);
                        if (f > 0) {
                            isValid = false;
                        }
                    }
                    if (obj.has("to")) {
                        double to = viewScaleOnScreen - obj.getDouble("to");
                        long t = Math.round(to * 10);
                        if (t > 0) {
                            isValid = false;
                        }
                    }
                } catch (JSONException e) {
                    isValid = false;
                }
                MapMarker mapMarker = (MapMarker) mapItem_;

                mapMarker.setDisplayState(isValid);
                mapMarker.setClickable(isValid);

                // Hidden markers keep their last icon, text and location, because everything after
                // this line is skipped.
                if (!isValid)
                    return;

                // Closed facilities show their map name as text only, whatever their logo settings
                // are.
                if (facility.isClosed()) {
                    mapMarker.setmText(facility.getNameOnMap(currentLanguage));
                    mapMarker.setDisplayOnlyText(true);
                } else {

                    List<Integer> logoIds = new ArrayList<>();

                    Integer typeLogoId;
                    boolean hasFacilityLogo;
                    Integer logoID = facility.getLogoID();
                    // A logo id of -1 counts the same as null: the facility has no logo of its
                    // own.
                    if (logoID != null && logoID != -1) {
                        hasFacilityLogo = true;
                    } else {
                        hasFacilityLogo = false;
                    }
                    int disFlag = 0;
                    // logo
                    if (hasFacilityLogo) {
                        logoIds.add(logoID);
                        disFlag |= DIS_LOGO;
                    } else {
                        // Without the facility's own logo, the flags come from its types. Each
                        // type's displayLogo code maps to flags, and the flags are ORed across all
                        // types. For example, one type with code 1 and another with code 0 give
                        // LOGO|NAME, and only the first type's logo id is collected. Types whose
                        // displayLogo is null add nothing.
                        Type[] types = facility.getMultiTypes();
                        if (types.length != 0) {
                            for (Type type : types) {
                                Integer displayLogo = type.getDisplayLogo();
                                if (displayLogo != null) {
                                    int typeFlag;
                                    switch (displayLogo) {
                                        case 0: // only name
                                            typeFlag = DIS_NAME;
                                            break;
                                        case 1: // only logo
                                            typeFlag = DIS_LOGO;
                                            break;
                                        case 3: // logo and name
                                            typeFlag = DIS_LOGO | DIS_NAME;
                                            break;
                                        case 4: // logo and address
                                            typeFlag = DIS_LOGO | DIS_ADRESS;
                                            break;
                                        case 100: // not show
                                            typeFlag = 0;
                                            break;
                                        // Any code not listed, 2 included, means the address is
                                        // shown.
                                        default: // only address
                                            typeFlag = DIS_ADRESS;
                                            break;
                                    }
                                    disFlag |= typeFlag;

                                    if ((typeFlag & DIS_LOGO) == DIS_LOGO && !hasFacilityLogo &&
                                            (typeLogoId = type.getLogoID()) != null) {
                                        logoIds.add(typeLogoId);
                                    }
                                }
                            }
                        }
                    }
                    float iconWidth = mapMarker.getmWidth();
                    float iconHeight = mapMarker.getmHeight();

                    if ((disFlag & DIS_LOGO) == DIS_LOGO) {
                        if (imgIdToImgs != null) {
                            int facilityId = facility.getId();
                            // A facility shows at most four logos, laid out as a 2x2 grid when
                            // there are more than one.
                            int maxIcon = 4;
                            final int size = logoIds.size() > maxIcon ? maxIcon : logoIds.size();
                            final HashMap<Integer, Bitmap> iconsMap;
                            // Loads start only the first time a facility is seen. Later updates
                            // reuse the inner map, even if the loads for it have not finished yet.
                            if (!facilityIdToIcons.containsKey(facilityId)) {
                                iconsMap = new HashMap<>();
                                facilityIdToIcons.put(facilityId, iconsMap);
                                for (int i = 0; i < logoIds.size() && i != maxIcon; i++) {
                                    Img img = imgIdToImgs.get(logoIds.get(i));
                                    if (img == null) {
                                        Log.e("crash", facilityId + " " + logoIds.get(i));
                                    }
                                    String imgPath = img == null ? null : img.getImPath();
                                    if (imgPath != null) {
                                        final int finalI = i;
                                        // Loads run asynchronously. Each callback stores its
                                        // bitmap at its own slot, and once every slot is filled it
                                        // asks the map for a redraw. It posts that redraw only
                                        // when the callback runs off the main thread.
                                        ImageLoader.getInstance().loadImage(new GetBitmapObserver() {
                                            @Override
                                            public void onGetBitmap(Bitmap bitmap) {
                                                HashMap<Integer, Bitmap> map = facilityIdToIcons.get(facilityId);
                                                synchronized (map) {
                                                    map.put(finalI, bitmap);
                                                    if (map.size() == size) {
                                                        if (Looper.getMainLooper() != Looper.myLooper()) {
                                                            mapView.postInvalidate();
                                                        }
                                                    }
                                                }
                                            }
                                        }, new BitmapInfo(new LocalPath(DataPath.getDataPath(SiteManager.getInstance().getCurrentSiteInfo(), imgPath)), null, null, ScaleMethod.FIT));
                                    } else {
                                        // Nothing to load for this slot, so it is counted as empty.
                                        synchronized (iconsMap) {
                                            // Slots with no image path are filled with null so the
                                            // filled count can still reach size and composition is
                                            // not blocked forever.
                                            iconsMap.put(i, null);
                                        }
                                    }
                                }
                            } else {
                                iconsMap = facilityIdToIcons.get(facilityId);
                            }

                            synchronized (iconsMap) {
                                // Fewer filled slots than expected means loads are still pending.
                                // Returning here keeps the marker as it was and does not set its
                                // location on this pass.
                                if (iconsMap.size() < size) {
                                    // icons not loaded yet
                                    return;
                                } else if (iconsMap.size() > 1) {
                                    // For example, with a 64 by 64 icon: innerPadding is 8, the
                                    // canvas is 88 by 88, and each logo is drawn at half scale.
                                    // Slot i goes in column i%2 and row i/2 at x = (col+1)*8 +
                                    // col*32 and y = (row+1)*8 + row*32. That gives x and y values
                                    // of 8 or 48.
                                    float innerPadding = iconWidth * 1.0f / 8;
                                    float backgroundPadding = 3 * innerPadding;
                                    float cvsWidth = iconWidth + backgroundPadding, cvsHeight = iconHeight + backgroundPadding;
                                    Bitmap bitmap = Bitmap.createBitmap((int) cvsWidth, (int) cvsHeight, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint();
                                    paint.setColor(getResources().getColor(brabenia.mapviewapi.R.color.trans10_black));
                                    canvas.drawRoundRect(new RectF(0, 0, cvsWidth, cvsHeight), innerPadding, innerPadding, paint);
                                    // Reading by index works because the slot keys are always 0 up
                                    // to size minus 1.
                                    for (int i = 0; i < iconsMap.size(); i++) {
                                        Bitmap iconBitmap = iconsMap.get(i);
                                        if (iconBitmap != null) {
                                            Matrix matrix = new Matrix();
                                            matrix.postScale(0.5f, 0.5f);
                                            // With exactly two logos, the second is moved down to
                                            // y = 2*8 + 32 = 48, so the pair sits on a diagonal,
                                            // top-left and bottom-right, instead of side by side.
                                            if (i == 1 && iconsMap.size() == 2) {
                                                matrix.postTranslate((i % 2 + 1) * innerPadding + i % 2 * iconWidth / 2, 2 * innerPadding + iconHeight / 2);
                                            } else {
                                                matrix.postTranslate((i % 2 + 1) * innerPadding + i % 2 * iconWidth / 2, (i / 2 + 1) * innerPadding + i / 2 * iconHeight / 2);
                                            }
                                            canvas.drawBitmap(iconBitmap, matrix, null);
                                        }
                                    }
                                    mapMarker.setmIcon(bitmap);
                                    mapMarker.setDisplayOnlyText(false);
                                } else if (iconsMap.size() == 1) {
                                    mapMarker.setmIcon(iconsMap.get(0));
                                    mapMarker.setDisplayOnlyText(false);
                                } else {
                                    // A facility whose logo flag is set but that has no logo ids
                                    // at all ends up as text only.
                                    mapMarker.setDisplayOnlyText(true);
                                }
                            }
                        }
                    } else {
                        // With no logo flag, the icon is cleared, and the check below then
                        // switches the marker to text only.
                        mapMarker.setmIcon(null);
                    }

                    // The name comes first. If both name and a non-empty address are shown, a
                    // newline separates them.
                    String text = "";
                    if ((disFlag & DIS_NAME) == DIS_NAME) {
                        text += facility.getNameOnMap(currentLanguage);
                    }
                    if ((disFlag & DIS_ADRESS) == DIS_ADRESS) {
                        String address = facility.getAddress();
                        if (address != null && address.length() > 0) {
                            if (!text.isEmpty())
                                text += "\n";
                            text += LanguageController.parseAddress(address, currentLanguage);
                        }
                    }

                    if (text == null || text.isEmpty()) {
                        mapMarker.setmText("");
                    } else {
                        mapMarker.setmText(text);
                    }
                }

                // Any marker without an icon, including one still waiting on the image table, is
                // drawn as text only.
                if (mapMarker.getmIcon() == null) {
                    mapMarker.setDisplayOnlyText(true);
                }

                // The marker's position is the facility's logo point, with the building id fixed
                // at 1.
                mapMarker.setmLocation(new MapLocation(1, facility.getAreaID(),
                        facility.getLogoLocX(), facility.getLogoLocY()));
                mapMarker.setClickable(true);
            }

            @Override
            public BaseMapItem initMapItem() {
                // The marker size is one fifteenth of the screen width.
                MapMarker mapMarker = new MapMarker(getActivity(), null, GlobalMethod.getScreenWidth(getActivity()) / 15, true);
                mapMarker.setText("", GlobalMethod.dip2px(13, getActivity()), 0xFF4B4A47, 0xFFF3EDDC);
                mapMarker.setmIsDrawOnBottom(false);
                mapMarker.setMapItemListener(new MapItemListener() {
                    @Override
                    public boolean onClick(BaseMapItem mapItem, Object tag, Matrix matrix, int areaId, float x, float y) {
                        // Taps are forwarded to the listener set through initFacilitiesClickEvent.
                        // Without one, the tap is reported as not handled.
                        return facilitiesClickEventListener == null ? false : facilitiesClickEventListener.onClick(mapItem, tag, matrix, areaId, x, y);
                    }

                    @Override
                    public boolean onLongClick(BaseMapItem mapItem, Object tag, Matrix matrix, int areaId, float x, float y) {
                        return facilitiesClickEventListener == null ? false : facilitiesClickEventListener.onLongClick(mapItem, tag, matrix, areaId, x, y);
                    }
                });
                // New markers take no taps until updateMapItem has judged them visible.
                mapMarker.setClickable(false);
                return mapMarker;
            }

            @Override
            public MapLocation getLocation(Object o) {
                // A null facility gives a null location. Otherwise the location matches the one
                // set in updateMapItem.
                Facility facility = (Facility) o;
                if (facility != null) {
                    return new MapLocation(1, facility.getAreaID(),
                            facility.getLogoLocX(), facility.getLogoLocY());
                } else {
                    return null;
                }
            }
        }, MyLayer.MAP_DATA_FACILITY.ordinal());
    }

    /**
     * LocationAnimationUtil shares the userLocations list with this layer, so it can move the
     * entries the layer draws. mapView must already be assigned before this runs.
     */
    protected void initUserLocationLayer() {
        //user location
        userLocations = new ArrayList<>();
        locationAnimationUtil = new LocationAnimationUtil(mapView, userLocations);
        mapViewData.putItems(MyLayer.USER_LOCATION.name(), userLocations, new IMapItemConroller() {
                    @Override
                    public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                        UserLocation userLocation = (UserLocation) o;

                        ((MapCircleP) baseMapItem).setmLocation(new MapLocation(1, userLocation.getAreaId(), userLocation.getPoint().x, userLocation.getPoint().y));
                        ((MapCircleP) baseMapItem).setmRangeRadius(userLocation.getRadius());
                    }

                    @Override
                    public BaseMapItem initMapItem() {
                        MapCircleP userLocationIcon = new MapCircleP(null, 0xFFFF0000, 0xFFFFFFFF,
                                GlobalMethod.getScreenWidth(getActivity()) / 40);
                        userLocationIcon.setText("", GlobalMethod.dip2px(13, getActivity()), 0xFFFFFFFF, 0xFFFF0000);
                        // The accuracy circle starts at radius 0 and gets its real radius from
                        // each update.
                        userLocationIcon.setRangeCircle(0.0f, 0x1EFF0000);
                        return userLocationIcon;
                    }

                    @Override
                    public MapLocation getLocation(Object o) {
                        UserLocation userLocation = (UserLocation) o;
                        return new MapLocation(1, userLocation.getAreaId(), userLocation.getPoint().x, userLocation.getPoint().y);
                    }
                },
                MyLayer.USER_LOCATION.ordinal());
    }

    /**
     * When the target is on a different area than the one shown, the floor and building panels are
     * updated and that floor's facilities are requested. The camera move itself starts at once,
     * without waiting for those requests.
     */
    public void moveTowardsSpecificPointWithInit(int areaId, float x, float y) {
        if (areaId != mapView.getAreaId()) {
            initBeforeSwitchFloor(areaId);
        }
        mapView.moveTowardsSpecificPoint(areaId, x, y);
    }

    /**
     * Does nothing until the first position arrives. Index 0 is used as the user's own position.
     */
    private void moveTowardsMyLocation() {
        if (userLocations == null || userLocations.size() == 0) {
            return;
        }
        UserLocation myLocation = userLocations.get(0);
        moveTowardsSpecificPointWithInit(myLocation.getAreaId(), myLocation.getPoint().x, myLocation.getPoint().y);

    }

    /**
     * Registers the route end-marker layer. Markers are a fixed 60dp wide, are not scaled with the
     * map, and draw their label above the icon.
     */
    protected void initPathSrcDestLayer() {
        srcDes = new ArrayList<>();
        mapViewData.putItems(MyLayer.PATH_SRC_DEST.name(), srcDes, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                MapLocation mapLocation = (MapLocation) o;
                ((MapMarker) baseMapItem).setmLocation(new MapLocation(mapLocation.buildingId, mapLocation.areaId,
                        mapLocation.x, mapLocation.y));
                // The tag must not be null, because equals is called on it. Tags other than "src"
                // and "des" give an empty label.
                if (mapLocation.tag.equals("src")) {
                    ((MapMarker) baseMapItem).setmText(LanguageController.getString("starting_point"));
                } else if (mapLocation.tag.equals("des")) {
                    ((MapMarker) baseMapItem).setmText(LanguageController.getString("destination"));
                } else {
                    ((MapMarker) baseMapItem).setmText("");
                }
            }

            @Override
            public BaseMapItem initMapItem() {
                Bitmap icon = ((BitmapDrawable) getActivity().getResources().getDrawable(brabenia.mapviewapi.R.drawable.ic_location_blue)).getBitmap();
                int bWidth = (int) Global.dip2px(60);
                MapMarker marker = new MapMarker(getActivity(), null,
                        icon,
                        bWidth, false);
                marker.setmIsScaleWithMap(false);
                marker.setmIsDrawOnBottom(true);
                marker.setIsTextDrawOnTop(true);
                marker.setText("", GlobalMethod.dip2px(13, getActivity()), 0xFFFF0000, 0xFFFFFFFF);
                return marker;
            }

            @Override
            public MapLocation getLocation(Object o) {
                return (MapLocation) o;
            }
        }, MyLayer.PATH_SRC_DEST.ordinal());
    }

    /**
     * Registers the tapped-place layer. setClickMark keeps at most one entry in it.
     */
    protected void initClickMarkLayer() {
        clickMark = new ArrayList<>();
        mapViewData.putItems(MyLayer.CLICKED_MARK.name(), clickMark, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                MapLocation mapLocation = (MapLocation) o;
                ((MapItem) baseMapItem).setmLocation(new MapLocation(mapLocation.buildingId, mapLocation.areaId,
                        mapLocation.x, mapLocation.y));
            }

            @Override
            public BaseMapItem initMapItem() {
                Bitmap icon = ((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.place)).getBitmap();
                int bWidth = (int) Global.dip2px(60);
                MapMarker marker = new MapMarker(getActivity(), null,
                        icon,
                        bWidth, false);
                marker.setmIsScaleWithMap(false);
                marker.setmIsDrawOnBottom(true);
                return marker;
            }

            @Override
            public MapLocation getLocation(Object o) {
                return (MapLocation) o;
            }
        }, MyLayer.CLICKED_MARK.ordinal());
    }

    /**
     * Subclasses can supply another layout here. Any layout used must contain every view id that
     * onCreateView looks up.
     */
    protected View initRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_full_functioned_map, container, false);
    }

    protected View getRootView() {
        return rootView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("kkk", "onCreateView");
        rootView = initRootView(inflater, container);
        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.setMapViewListener(new MapView.MapViewListener() {
            // The last value sent to scaleView, kept so the scale bar is only updated when the
            // scale actually changes.
            private float oneCMDistanceM;
            private MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();

            @Override
            public void onTranslate(float offsetX, float offsetY, Matrix matrix) {
                // Any pan leaves map-follow mode. Location-following survives only while the
                // user's position is still on screen.
                mapUnFollow(!mapView.isLocationDisplayOnScreen());
            }

            @Override
            public void onScale(float scaleCenterX, float scaleCenterY, Matrix matrix) {

                mapUnFollow(!mapView.isLocationDisplayOnScreen());

                mReusableMatrixExtractor.setMatrix(matrix);
                float currentScaleX = mReusableMatrixExtractor.getScaleX();
                // Works out the meters shown by one centimeter of screen: pixels per centimeter,
                // divided by the matrix x scale, divided by the area's own scale. For example,
                // with 100 pixels per centimeter, a zoom of 2 and an area scale of 10, the result
                // is 100 / 2 / 10 = 5.
                float currentMScale = (float) (Global.PIXEL_FOR_ONE_CM / currentScaleX / mapView.getAreaInfos().get(mapView.getAreaId()).mScale);
                if (currentMScale != oneCMDistanceM) {
                    oneCMDistanceM = currentMScale;
                    scaleView.update(oneCMDistanceM);
                }
                // Stored so the facility controller can test each facility's visible range against
                // the current zoom.
                viewScaleOnScreen = currentMScale;
            }

            @Override
            public void onAreaSwitchFinished(int newAreaId) {

            }

            @Override
            public void onRotate(float rotate, float pX, float pY, Matrix matrix, boolean fromUser) {
                // Only rotations made by the user leave follow mode. The compass turns for every
                // rotation.
                if (fromUser) {
                    mapUnFollow(!mapView.isLocationDisplayOnScreen());
                }
                compassView.turn(rotate);
            }

            @Override
            public void onMove(int areaId, float centerX, float centerY) {

            }

            @Override
            public void onLongClick(float x, float y, Matrix matrix, float scale) {
                mapUnFollow(!mapView.isLocationDisplayOnScreen());
                if (mapViewClickEventListener != null)
                    mapViewClickEventListener.onLongClick(x, y, matrix, scale);
            }

            @Override
            public boolean onClick(float x, float y, Matrix matrix, float scale) {
                mapUnFollow(!mapView.isLocationDisplayOnScreen());
                return mapViewClickEventListener == null ? false : mapViewClickEventListener.onClick(x, y, matrix, scale);
            }
        });


         // One slot for each MyLayer value, because each layer is registered at its ordinal. The
         // init calls below depend on this object and on mapView both being set.
         mapViewData = new MapViewData(MyLayer.values().length);
        mapViewAdapter = new MyMapViewAdapter(mapViewData);
        mapView.setAdapter(mapViewAdapter);

        initPathLayer();
        initFacilitiesLayer();
        initUserLocationLayer();
        initPathSrcDestLayer();
        initClickMarkLayer();

        // The detected layer id is matched against facility ids, and every match is passed on.
        // onFacilitySelectedListener has to be set before such clicks arrive, since it is called
        // without a null check.
        mapViewAdapter.setOnMapDetectLayerClickedListener(new IMapViewAdapter.OnMapDetectLayerClickedListener() {
            @Override
            public void onMapDetectLayerClicked(int detectLayer) {

                // detectLayer is matched against facility ids.
                for (Facility facility : facilities) {
                    if (facility.getId() == detectLayer)
                        onFacilitySelectedListener.onFacilitySelected(facility);
                }

            }
        });


        scaleView = (ScaleView) rootView.findViewById(R.id.scale_view);
        compassView = (CompassView) rootView.findViewById(R.id.compass_view);

        followBt = (ImageButton) rootView.findViewById(R.id.follow_bt);
        followBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFollow();
            }
        });

        floorSelectPanel = (FloorSelectPanel) rootView.findViewById(R.id.floor_select_pannel);
        floorSelectPanel.setOnFloorSelectedListener(new FloorSelectPanel.OnFloorSelectedListener() {
            @Override
            public void onFloorSelected(Area area) {
                // Choosing the floor that is already shown does nothing.
                if (area.getId().equals(mapView.getAreaId())) return;
                switchFloor(area);
            }
        });

        buildingSelectPanel = (BuildingSelectPanel) rootView.findViewById(brabenia.mapviewapi.R.id.building_select_layout);
        buildingSelectBt = (LinearLayout) rootView.findViewById(R.id.buildingtext);
        buildingSelectTv = (TextView) rootView.findViewById(brabenia.mapviewapi.R.id.buildingname);
        buildingSelectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildingSelectPanel.show();
            }
        });

        buildingSelectPanel.setOnBuildingSelectedListener(new BuildingSelectPanel.OnBuildingSelectedListener() {
            @Override
            public void onBuildingSelected(Building building) {
                // Building names are stored as language JSON and are parsed for display before the
                // floor switch.
                buildingSelectTv.setText(LanguageController.parseLanJson(building.getName()));
                switchFloor(building.getDefaultArea());
            }
        });


        // Off the UI thread, this waits on the image and building futures, builds a MapAreaInfo
        // for every area, pauses, and then does the map setup and starts the timer on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FutureListenable<HashMap<Integer, Img>> imgIdToImgsFuture = currentSiteData.requestImgIdToImgsFuture();

                // For example, with a site key "k", the format becomes the app directory followed
                // by "/wherami/k/%s", and the relative image path replaces %s.
                String imagePathFormat = DataPath.getAppDirectory() + "/wherami/" + SiteManager.getInstance().getCurrentSiteInfo().key + "/%s";
                HashMap<Integer, Img> imgIdToImgs;
                final TreeMap<Integer, MapAreaInfo> areaInfos = new TreeMap<>();
                try {
                    imgIdToImgs = imgIdToImgsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    imgIdToImgs = new HashMap<>();
                }
                FutureListenable<List<Building>> buildingFuture = currentSiteData.requestAllBuildings();
                List<Building> buildings;
                try {
                    buildings = buildingFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<>();
                }
                for (Building building : buildings) {
                    for (Area area : building.getAreaList()) {
                        Img img;
                        String imgPath, clickPath;
                        boolean isSvg;
                        // An area gets an image only when its Img exists and has a non-empty path.
                        // It is treated as SVG only when the MIME type is exactly "image/svg+xml".
                        if ((img = imgIdToImgs.get(area.getImgId())) != null &&
                                !TextUtils.isEmpty(imgPath = img.getImPath())) {
                            imgPath = String.format(imagePathFormat, imgPath);
                            isSvg = img.getType().equals("image/svg+xml");
                        } else {
                            imgPath = null;
                            isSvg = false;
                        }

                        // The per-area click map is expected at "click/<areaId>" under the site
                        // directory. It is passed as null when that file does not exist.
                        clickPath = String.format(imagePathFormat, "click/" + area.getId());

                        if (!new File(clickPath).exists()) {
                            clickPath = null;
                        }

                        MapAreaInfo info = new MapAreaInfo(building.getName(), area.getName(), area.getId(),
                                building.getScale(), building.getNorth().floatValue(), imgPath, isSvg,
                                clickPath, area.getImgCenterX(), area.getImgCenterY());

                        areaInfos.put(area.getId(), info);
                    }
                }

                Log.d("kelvin_tag", "start to sleep");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // If the fragment has been detached by now, nothing further happens: area infos
                // are not set and the timer is not started.
                final Activity activity = getActivity();

                if (activity != null) {
                    final List<Building> finalBuildings = buildings;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Runnable firstSwitchRunnable;
                            mapView.setAreaInfos(areaInfos);
                            // Without an onInitedListener, the first building's default area is
                            // shown, which needs at least one building. With a listener, the
                            // listener receives the building list and chooses what to show.
                            if (onInitedListener == null) {
                                firstSwitchRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        switchFirstFloor(finalBuildings.get(0).getDefaultArea());
                                    }
                                };
                            } else {
                                firstSwitchRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        onInitedListener.onInited(finalBuildings);
                                    }
                                };
                            }
                            firstSwitchRunnable.run();

                            // poll the location engine every second
                            if (locationTimer != null) locationTimer.cancel();
                            // The true flag makes this a daemon timer thread.
                            locationTimer = new Timer("location informUpdateStart map", true);

                            // Runs immediately and then every 1000 ms. Each tick moves to the UI
                            // thread because it changes userLocations, the map view and the follow
                            // flags.
                            locationTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (locationEngine != null) {
                                                final List<UserLocation> locations = locationEngine.getLastKnownLocation();
                                                if (locations != null && locations.size() > 0) {
                                                    Log.e("rock_test", "have locs");
                                                    Log.e("MainActivity", "get locs:" + locations.get(0).getAreaId() + "," + locations.get(0).getPoint().toString());
                                                    // On the first position: store it, center the camera
                                                    // on it and turn follow mode on.
                                                    if (userLocations.size() == 0) {
                                                        userLocations.addAll(locations);
                                                        moveTowardsMyLocation();
                                                        mapFollow();
                                                    } else {
                                                        Log.e("kkmm", mapViewData.isMapFolow() + " " + mapViewData.isLocationFollowing());
                                                        // On the same area, the new positions go to
                                                        // locationAnimationUtil instead of replacing the
                                                        // list directly.
                                                        if (locations.get(0).getAreaId().equals(mapView.getAreaId())) {
                                                            Log.e("kkmm", "same");
                                                            locationAnimationUtil.setTarget(locations);
                                                        } else {
                                                            // On a different area, the list is replaced, and the
                                                            // camera moves (switching floors as needed) only
                                                            // while the map or location is being followed.
                                                            Log.e("kkmm", "switch");
                                                            userLocations.clear();
                                                            userLocations.addAll(locations);
                                                            if (mapViewData.isMapFolow() || mapViewData.isLocationFollowing()) {
                                                                Log.e("kkmm", "real move");
                                                                moveTowardsMyLocation();
                                                            }
                                                        }


                                                        // report the latest locations
                                                        if (mOnMyPosDetectedListener != null) {
                                                            mOnMyPosDetectedListener.onMyPosDetected(locations);
                                                        }
                                                    }
                                                    Log.e("kkmm", "have ui change");
                                                    mapViewAdapter.notifyDataChanged();
                                                } else {
                                                    // When the engine has no position, the list is
                                                    // cleared so the user's dot disappears.
                                                    userLocations.clear();
                                                    mapViewAdapter.notifyDataChanged();
                                                }
                                            }

                                        }
                                    });
                                }
                            }, 0, 1000);
                        }
                    });
                }
            }
        }).start();

        // The hide animators take alpha (and scale, for the follow button) to 0, and the show
        // animators take them back to 1. The holder variables are reassigned between the two sets,
        // so each set gets its own targets.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        final ObjectAnimator followBtHideAnimation = ObjectAnimator.ofPropertyValuesHolder(followBt, alpha, sx, sy);
        final ObjectAnimator floorSelectorHideAnimation = ObjectAnimator.ofPropertyValuesHolder(floorSelectPanel, alpha);
        final ObjectAnimator buildingPanelHideAnimation = ObjectAnimator.ofPropertyValuesHolder(buildingSelectPanel, alpha);
        final ObjectAnimator buildingBtHideAnimation = ObjectAnimator.ofPropertyValuesHolder(buildingSelectBt, alpha);
        alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
        final ObjectAnimator floorSelectorShowAnimation = ObjectAnimator.ofPropertyValuesHolder(floorSelectPanel, alpha);
        final ObjectAnimator followBtShowAnimation = ObjectAnimator.ofPropertyValuesHolder(followBt, alpha, sx, sy);
        final ObjectAnimator buildingPanelShowAnimation = ObjectAnimator.ofPropertyValuesHolder(buildingSelectPanel, alpha);
        final ObjectAnimator buildingBtShowAnimation = ObjectAnimator.ofPropertyValuesHolder(buildingSelectBt, alpha);
        AnimatorSet showButtonAnimatorSet = new AnimatorSet();
        showButtonAnimatorSet.play(floorSelectorShowAnimation).with(followBtShowAnimation).with(buildingPanelShowAnimation).with(buildingBtShowAnimation);
        AnimatorSet hideButtonsAnimatorSet = new AnimatorSet();
        hideButtonsAnimatorSet.play(floorSelectorHideAnimation).with(followBtHideAnimation).with(buildingPanelHideAnimation).with(buildingBtHideAnimation);
        hideButtonsAnimator = hideButtonsAnimatorSet;
        // Each set plays its four animations together over 200 ms. Callers get the sets through
        // getShowButtonsAnimator and getHideButtonsAnimator.
        hideButtonsAnimator.setDuration(200);
        showButtonsAnimator = showButtonAnimatorSet;
        showButtonsAnimator.setDuration(200);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (locationAnimationUtil != null) {
            locationAnimationUtil.release();
        }
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        mapView.release();
        super.onDestroy();
    }

    /**
     * Two asynchronous steps, each with an observer that removes itself after one delivery. When
     * the building list arrives, the building panel is filled once, currentBuilding is updated if
     * the area belongs to another building, and the floor is selected. Then the facilities for
     * areaId are requested, and they replace the current list only if that floor is still selected
     * when they arrive.
     */
    private void initBeforeSwitchFloor(final int areaId) {
        currentSiteData.requestAllBuildings().addObserver(new FutureObserver<List<Building>>() {
            @Override
            public void update(FutureListenable observable, final List<Building> buildings) {
                observable.removeObserver(this);

                final Activity activity = getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The building panel is filled only while its adapter is empty. With
                            // zero or one building the panel stays hidden, and with more it is
                            // shown with the first building selected.
                            if (buildingSelectPanel.getAdapter().getCount() == 0) {
                                int count = buildings.size();
                                switch (count) {
                                    case 0:
                                        buildingSelectPanel.setVisibility(View.GONE);
                                        break;
                                    case 1:
                                        buildingSelectPanel.setVisibility(View.GONE);
                                        buildingSelectPanel.setBuildings(buildings);
                                        buildingSelectPanel.select(buildings.get(0).getId());
                                        break;
                                    default:
                                        buildingSelectPanel.setBuildings(buildings);
                                        buildingSelectPanel.select(buildings.get(0).getId());
                                        buildingSelectPanel.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }

                            boolean needsSwitch = false;

                            for (final Building building : buildings) {
                                for (Area area : building.getAreaList()) {
                                    if (area.getId().equals(areaId)) {
                                        // A switch is needed the first time, and whenever the area
                                        // belongs to a building other than the current one. The
                                        // break only ends the scan of that building's areas.
                                        if (currentBuilding == null || !building.getId().equals(currentBuilding.getId())) {
                                            currentBuilding = building;
                                            needsSwitch = true;
                                        }
                                        break;
                                    }
                                }
                            }

                            if (needsSwitch) {
                                IndoorMapFragmentV4.this.onBuildingSwitch(currentBuilding);
                            }

                            floorSelectPanel.select(areaId);
                        }

                    });
                }

                // The facility request is made whether or not the activity is still attached. Only
                // applying the result needs the activity.
                currentSiteData.requestFacilitiesFutureByAreaIds(areaId).addObserver(new FutureObserver<List<Facility>>() {
                    @Override
                    public void update(FutureListenable observable, final List<Facility> facilities) {
                        observable.removeObserver(this);

                        final Activity activity = getActivity();

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Results for a floor that is no longer selected are dropped,
                                    // so a quick series of floor changes cannot leave another
                                    // floor's facilities on screen.
                                    if ((floorSelectPanel.getSelectedFloor().getId() == areaId)) {
                                        IndoorMapFragmentV4.this.changeFacilities(facilities);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public void switchFirstFloor(Area area) {
        switchFloor(area, true, true);
    }

    /**
     * Leaves follow mode with location-following cleared, prepares the panels and facilities, and
     * then lets the map view switch with the given animation flags.
     */
    protected void switchFloor(Area area, boolean isAnimation, boolean isFirst) {

        mapUnFollow(true);

        initBeforeSwitchFloor(area.getId());

        mapView.switchFloor(area, isAnimation, isFirst);
    }

    /**
     * The same as the three-argument form, except that the map view's own switchFloor decides how
     * the switch is made.
     */
    protected void switchFloor(Area area) {

        mapUnFollow(true);

        initBeforeSwitchFloor(area.getId());

        mapView.switchFloor(area);
    }

    /**
     * Brings the building panel, the floor list and the building label in line with the building,
     * and makes sure the floor panel is visible.
     */
    private void onBuildingSwitch(Building building) {
        buildingSelectPanel.select(building.getId());
        floorSelectPanel.setFloors(building.getAreaList());
        if (floorSelectPanel.getVisibility() != View.VISIBLE) {
            floorSelectPanel.setVisibility(View.VISIBLE);
        }
        buildingSelectTv.setText(LanguageController.parseLanJson(building.getName()));
    }

    /**
     * For example, isFree true always clears location-following. With isFree false,
     * location-following stays on only while the user's position is on screen.
     */
    public void mapUnFollow(boolean isFree) {
        mapViewData.setMapFollow(false);
        mapViewData.setLocationFollowing(!isFree && mapView.isLocationDisplayOnScreen());
        mapView.setFollowArrowDirection(false);
        followBt.setImageResource(R.drawable.ic_target_black);
        followBt.postInvalidate();
    }

    /**
     * Turns on both follow flags and the arrow direction, swaps the button icon, and centers on
     * the user's position if there is one.
     */
    public void mapFollow() {
        mapViewData.setMapFollow(true);
        mapViewData.setLocationFollowing(true);
        mapView.setFollowArrowDirection(true);
        followBt.setImageResource(R.drawable.ic_target);
        followBt.postInvalidate();

        moveTowardsMyLocation();
    }

    public void initFacilitiesClickEvent(MapItemListener facilitiesClickEventListener) {
        this.facilitiesClickEventListener = facilitiesClickEventListener;
    }

    /**
     * Adds the position and redraws. The polling timer may later clear or replace the list.
     */
    public void addUserLocation(UserLocation userLocation) {
        userLocations.add(userLocation);
        mapViewAdapter.notifyDataChanged();
    }

    /**
     * The contents are replaced in place because the facility layer holds a reference to this
     * exact list. Assigning a new list to the field would cut it off from the layer.
     */
    public void changeFacilities(List<Facility> facilities) {
        this.facilities.clear();
        this.facilities.addAll(facilities);
        mapViewAdapter.notifyDataChanged();
    }

    /**
     * Keeps at most one mark. Passing null clears it.
     */
    public void setClickMark(MapLocation mapLocation) {
        clickMark.clear();
        if (mapLocation != null) clickMark.add(mapLocation);
        mapViewAdapter.notifyDataChanged();
    }

    protected String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Leaves follow mode first. For a found facility, afterInit runs and then the camera moves,
     * both on the UI thread. A null facility shows a not-found toast at once.
     */
    public void moveTowardsToAnyFacility(final Facility facility, final Runnable afterInit) {
        mapUnFollow(true);
        if (facility == null) {
            Toast.makeText(getActivity(), LanguageController.getString("facility_not_found"), Toast.LENGTH_SHORT).show();
            return;
        }
        currentSiteData.requestInitLoading(new Runnable() {
            @Override
            public void run() {
                FutureListenable<List<Building>> buildingFuture = currentSiteData.requestAllBuildings();
                List<Building> buildings;
                try {
                    buildings = buildingFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<>();
                }
                Building containingBuilding = null;
                // Every building is checked, so if more than one building contains the area, the
                // last one wins.
                for (final Building building : buildings) {
                    Area area = building.getArea(facility.getAreaID());
                    if (area != null) {
                        containingBuilding = building;
                    }
                }
                Area target = null;
                if (containingBuilding != null) {
                    FutureListenable<HashMap<Integer, Area>> areaIdToAreasFuture = currentSiteData.requestAreaIdToAreas();
                    HashMap<Integer, Area> areaIdToAreas;
                    try {
                        areaIdToAreas = areaIdToAreasFuture.getData();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        areaIdToAreas = new HashMap<>();
                    }
                    target = areaIdToAreas.get(facility.getAreaID());
                    if (target != null) {

                        Activity activity = getActivity();

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (afterInit != null)
                                        afterInit.run();
                                    moveTowardsSpecificPointWithInit(facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY());

                                }
                            });
                        }
                        // Returning here skips the not-found toast, even when the activity has
                        // gone and nothing was posted.
                        return;
                    }
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, LanguageController.getString("facility_not_found"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * Reports only the tapped-place mark in clickMark, not the marker list.
     */
    public boolean hasMarkerOnMap() {
        return clickMark.size() != 0;
    }

    public int getMarkerCount() {
        return mapMarkers.size();
    }

    public boolean hasCustomMarkerOnMap() {
        return mapMarkers.size() == 0 ? false : true;
    }

    /**
     * Meters per screen centimeter, taken from the last onScale or setViewScaleOnScreen call.
     */
    public float getViewScaleOnScreen() {
        return viewScaleOnScreen;
    }

    /**
     * Also redraws the scale bar. The next onScale overwrites this value.
     */
    public void setViewScaleOnScreen(float viewScaleOnScreen) {
        this.viewScaleOnScreen = viewScaleOnScreen;
        scaleView.update(viewScaleOnScreen);
    }

    /**
     * Starts at 1 until the first scale event, which is the value facility visibility ranges are
     * tested against before then.
     */
    private float viewScaleOnScreen = 1;

    public interface OnFacilitySelectedListener {
        void onFacilitySelected(Facility facility);
    }

    public interface OnInitedListener {
        void onInited(List<Building> buildings);
    }

    public interface OnMyPosDetectedListener {
        void onMyPosDetected(List<UserLocation> locations);
    }

}
