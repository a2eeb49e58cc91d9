/*
 * Displays an interactive indoor map with several layers: the route, floor-change tips along the
 * route, facility markers, the user's position, route endpoint markers and a single tapped mark.
 * Each layer is registered in a MapViewData together with a list owned by this fragment and an
 * IMapItemConroller that turns list entries into drawable items, so a change reaches the screen
 * when the list is edited and mapViewAdapter.notifyDataChanged is called. onCreateView wires the
 * widgets and gesture callbacks, then starts a background thread that builds per-area MapAreaInfo
 * entries, installs them on the UI thread, opens a floor and starts a one-second poll of the
 * user's location. Floor and building changes go through initBeforeSwitchFloor, which refreshes
 * the building and floor panels and reloads the facilities of the target area. Follow mode is
 * dropped on every map gesture and comes back through the follow button or a five-second handler
 * callback.
 */
package brabenia.wherami.uncategorized;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.ScaleMethod;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetBitmapObserver;
import com.gallatia.imageloader.loader.data.LocalPath;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import evrelio.application.SyncDataEvent;

import brabenia.compass.core.CompassListener;
import brabenia.compass.core.NewCompassManager;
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
import brabenia.wherami.activity.Pano360Activity;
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
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.dataapi.utils.FutureObserver;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.utils.LocationAnimationUtil;
import brabenia.wherami.utils.SynchronizedCounter;
import brabenia.wherami.utils.TestUtils;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

/**
 * Reads its language from the arguments in onCreate and its site from SiteManager, and keeps all
 * layer lists and UI state in fields; most mutations of those lists happen on the UI thread, with
 * mapViewAdapter.notifyDataChanged called afterwards.
 */
public class FullFunctionedMapFragment extends Fragment {
    /**
     * Argument key that setLan writes; onCreate throws if the arguments lack it.
     */
    private static final String LAN_TAG = "lan";
    /**
     * Delay in milliseconds before the posted myRunnable calls mapFollow, so 5000 restores
     * following five seconds after the most recent mapUnFollow.
     */
    private static final int TIME_TO_WAIT = 5000;

    /**
     * When true, doPathGeneration opens the 360 view after it processes each route, and
     * startPan360View passes the flag on as an extra.
     */
    public void setDo3DRedirection(boolean do3DRedirection) {
        this.do3DRedirection = do3DRedirection;
    }

    private boolean do3DRedirection = false;

    protected View getRootView() {
        return rootView;
    }

    /**
     * Called on the UI thread once the area infos are installed; when a listener is set, the
     * fragment does not open a floor itself, so the listener has to pick one.
     */
    public interface OnInitedListener {
        void onInited(List<Building> buildings);
    }

    /**
     * Fired from the adapter's detect-layer click for each loaded facility whose id equals the
     * clicked index; it is called without a null check, so it has to be set before such clicks can
     * arrive.
     */
    public interface OnFacilitySelectedListener{
        void onFacilitySelected(Facility facility);
    }

    public FloorSelectPanel getFloorSelectPanel() {
        return floorSelectPanel;
    }

    private OnInitedListener onInitedListener;
    private OnFacilitySelectedListener onFacilitySelectedListener = null;

    public void setOnInitedListener(OnInitedListener onInitedListener) {
        this.onInitedListener = onInitedListener;
    }

    /**
     * Called from the location poll with each new non-empty fix, except the very first one, which
     * centres and follows instead.
     */
    public interface OnMyPosDetectedListener{
        void onMyPosDetected(List<UserLocation> userLocations);
    }
    public void setOnMyPosDetectedListener(OnMyPosDetectedListener onMyPosDetectedListener) {
        this.mOnMyPosDetectedListener = onMyPosDetectedListener;
    }
    private OnMyPosDetectedListener mOnMyPosDetectedListener;

    /**
     * Map widget, its adapter and the layered data model; all three are created in onCreateView
     * and used by every layer controller.
     */
    private MapView mapView;
    private IMapViewAdapter mapViewAdapter;
    private MapViewData mapViewData;

    private ScaleView scaleView;
    private ImageView followBt;
    private FloorSelectPanel floorSelectPanel;
    private BuildingSelectPanel buildingSelectPanel;

    private CompassView compassView;
    /**
     * Built in onCreateView with a duration of 200 ms: both sets animate the floor panel, building
     * panel and building label by alpha, and the follow button by alpha and scale; the host starts
     * them through the getters.
     */
    private Animator showButtonsAnimator, hideButtonsAnimator;
    private View rootView;
    /**
     * Language code from the arguments, used for facility names and for parsing addresses.
     */
    private String currentLanguage;
    private SiteData currentSiteData;

    /**
     * Writes only into the given bundle and changes no field; the same bundle must reach
     * setArguments before onCreate runs, otherwise onCreate throws.
     */
    public void setLan(String lan, Bundle arguments){
        arguments.putString(LAN_TAG, lan);
    }

    /**
     * Host callback for taps and long presses on the map; the map listener always calls
     * mapUnFollow first and then forwards here, if it is set.
     */
    private MapView.MapViewClickEventListener mapViewClickEventListener;

    /**
     * Host callback for taps on facility markers; every facility marker forwards to it, and the
     * tap is not consumed when it is null.
     */
    private MapItemListener facilitiesClickEventListener;

    public void initMapViewClickEventListener(MapView.MapViewClickEventListener mapViewClickEventListener){
        this.mapViewClickEventListener = mapViewClickEventListener;
    }

    public void initFacilitiesClickEvent(MapItemListener mapItemListener){
        facilitiesClickEventListener = mapItemListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null and must hold LAN_TAG; a missing language stops creation
        // with IllegalStateException.
        String lan = getArguments().getString(LAN_TAG);
        if(lan == null){
            throw new IllegalStateException();
        }
        currentLanguage = lan;

        // Site data is captured once, and every image, building, area and facility request in this
        // fragment goes through it.
        currentSiteData = SiteManager.getInstance().getCurrentSiteData();
    }

    public Animator getShowButtonsAnimator() {
        return showButtonsAnimator;
    }

    public Animator getHideButtonsAnimator() {
        return hideButtonsAnimator;
    }

    /**
     * Areas of the building last switched to by onBuildingSwitch; stays null until a building
     * switch happens and is handed to Pano360Activity as a Serializable extra.
     */
    private List<Area> areasLocal;

    /**
     * One entry per route. The same list backs both the PATH and PATH_SWITCH_TIP layers, so each
     * route produces a line and its switch tips; navigate replaces its content.
     */
    private ArrayList<ArrayList<Location>> path;
    private ArrayList<Advertisement> happenings;
    private ArrayList<Facility> facilities;
    private ArrayList<UserLocation> userLocations;
    /**
     * Route endpoint markers, each a MapLocation whose tag decides its label; navigate puts only
     * the destination here.
     */
    private ArrayList<MapLocation> srcDes;
    /**
     * Holds at most one location, as setClickMark clears it before adding.
     */
    private ArrayList<MapLocation> clickMark;

    /**
     * Registers the route layers; mapViewData must already exist, so onCreateView calls this after
     * creating it.
     */
    protected void initPathLayer(){
        path = new ArrayList<>();
        // Each update converts the route's Location points into MapLocations, taking x from pts[0]
        // and y from pts[1], and refreshes the item's area infos and site so it can draw routes
        // that cross areas.
        mapViewData.putItems(MyLayer.PATH.name(), path, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                ArrayList<MapLocation> naviPath = new ArrayList<>();
                ArrayList<Location> route = (ArrayList<Location>) o;
                for(Location location : route){
                    naviPath.add(new MapLocation(location.buildingId, location.areaId, location.pts[0], location.pts[1]));
                }
                ((MapPath)baseMapItem).setmNaviPath(naviPath);
                ((MapPath)baseMapItem).updateAreaInfos(mapView.getAreaInfos());
                ((MapPath)baseMapItem).updateSite(SiteManager.getInstance().getCurrentSiteInfo());
            }

            @Override
            public BaseMapItem initMapItem() {
                // The floor-change icon is scaled to 30 dp square; the same bitmap is created
                // again for the switch-tip layer.
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.up_or_down))
                        .getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        GlobalMethod.dip2px(30, getActivity()),
                        GlobalMethod.dip2px(30, getActivity()), false);
                MapPath baseMapItem = new MapPath(getActivity(), bitmap, mapView.getAreaInfos(), SiteManager.getInstance().getCurrentSiteInfo());

                // The route line never consumes taps, so they pass to the items or map below it.
                baseMapItem.setMapItemListener(new MapItemListener() {
                    @Override
                    public boolean onClick(BaseMapItem item, Object data, Matrix possibleInvert, int index, float px, float py) {
                        return false;
                    }

                    @Override
                    public boolean onLongClick(BaseMapItem item, Object data, Matrix possibleInvert, int index, float px, float py) {
                        return false;
                    }
                });
                return baseMapItem;
            }

            @Override
            public MapLocation getLocation(Object o) {
                // A route has no single anchor point, so no location is given for it.
                return null;
            }
        }, MyLayer.PATH.ordinal());

        // Registered on the same path list as the line, so every route also gets a switch-tip item
        // built by this controller.
        mapViewData.putItems(MyLayer.PATH_SWITCH_TIP.name(), path, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                ArrayList<MapLocation> naviPath = new ArrayList<>();
                ArrayList<Location> route = (ArrayList<Location>) o;
                for(Location location : route){
                    naviPath.add(new MapLocation(location.buildingId, location.areaId, location.pts[0], location.pts[1]));
                }
                ((MapPathSwitchTip)baseMapItem).setmNaviPath(naviPath);
                ((MapPathSwitchTip)baseMapItem).updateAreaInfos(mapView.getAreaInfos());
                ((MapPathSwitchTip)baseMapItem).updateSite(SiteManager.getInstance().getCurrentSiteInfo());
            }

            @Override
            public BaseMapItem initMapItem() {
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.up_or_down))
                        .getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap,     GlobalMethod.dip2px(30, getActivity()),
                        GlobalMethod.dip2px(30, getActivity()), false);

                MapPathSwitchTip baseMapItem = new MapPathSwitchTip(getActivity(), bitmap, mapView.getAreaInfos(), SiteManager.getInstance().getCurrentSiteInfo());

                baseMapItem.setMapItemListener(new MapItemListener() {
                    @Override
                    public boolean onClick(BaseMapItem item, Object data, Matrix possibleInvert, int index, float px, float py) {
                        // A tip holds the point where the route continues; tapping it moves there
                        // through moveTowardsSpecificPointWithInit, which also refreshes the
                        // panels and facilities when the area changes, and returning true consumes
                        // the tap.
                        MapLocation mapLocation = ((MapPathSwitchTip)item).getmJumpToLocation();
                        Log.d("tipclick", "jump to " + mapLocation.areaId);
                        moveTowardsSpecificPointWithInit(mapLocation.areaId, mapLocation.x, mapLocation.y);
                        return true;
                    }

                    @Override
                    public boolean onLongClick(BaseMapItem item, Object data, Matrix possibleInvert, int index, float px, float py) {
                        return false;
                    }
                });

                return baseMapItem;
            }

            @Override
            public MapLocation getLocation(Object o) {
                return null;
            }
        }, MyLayer.PATH_SWITCH_TIP.ordinal());
    }

    /**
     * Registers the facility layer, whose items show icons, names and addresses according to each
     * facility's logo, its types and the current zoom.
     */
    protected void initFacilitiesLayer(){
        facilities = new ArrayList<>();
        mapViewData.putItems(MyLayer.MAP_DATA_FACILITY.name(), facilities, new IMapItemConroller() {
            {
                // Instance initializer: it subscribes once to the image table, removes itself on
                // first delivery, and then, on the UI thread, stores the table and notifies the
                // adapter so markers are rebuilt with icons; nothing is stored if the fragment is
                // detached by then.
                currentSiteData.requestImgIdToImgsFuture().addObserver(new FutureObserver<HashMap<Integer, Img>>() {
                    @Override
                    public void update(FutureListenable futureListenable, final HashMap<Integer, Img> data) {
                        futureListenable.removeObserver(this);
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgIdToImgs = data;
                                    mapViewAdapter.notifyDataChanged();
                                }
                            });
                        }
                    }
                });
            }

            // Image records by id; null until the subscription above delivers them, and while
            // null, updateMapItem does not load any icon.
            private HashMap<Integer, Img> imgIdToImgs;
            // Per facility id, icon slot index to bitmap. Loader callbacks write into these maps,
            // so each inner map is locked on itself. An entry is created on a facility's first
            // update and not removed, so each facility's icons load only once.
            private ConcurrentHashMap<Integer, HashMap<Integer, Bitmap>> facilityIdToIcons = new ConcurrentHashMap<>();

            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                Facility facility = (Facility) o;

                // visibleRange is JSON with optional "from" and "to" bounds compared with
                // viewScaleOnScreen in tenths: from=2.0 at scale 1.96 gives round(0.4)=0 and stays
                // visible, but at 1.9 gives round(1.0)=1 and hides; "to" hides once the scale
                // rises about 0.05 above it. Text that is not JSON hides the item.
                boolean isInVisibleRange = false;
                try {
                    JSONObject jsonObject = new JSONObject(facility.getVisibleRange());
                    isInVisibleRange = true;
                    if (jsonObject.has("from")) {
                        double fromDouble = jsonObject.getDouble("from");
                        long fromLong = Math.round((fromDouble - viewScaleOnScreen) * 10);
                        if (fromLong > 0) {
                            isInVisibleRange = false;
                        }
                    }
                    if (jsonObject.has("to")) {
                        double toDouble = jsonObject.getDouble("to");
                        long toLong = Math.round((viewScaleOnScreen - toDouble) * 10);
                        if (toLong > 0) {
                            isInVisibleRange = false;
                        }
                    }
                } catch (JSONException e) {
                    isInVisibleRange = false;
                }
                // A hidden item is neither drawn nor tappable, and the early return also leaves
                // its location and text unchanged.
                baseMapItem.setDisplayState(isInVisibleRange);
                baseMapItem.setClickable(isInVisibleRange);
                if (!isInVisibleRange) {
                    return;
                }
                MapMarker facilityPinMap = (MapMarker) baseMapItem;

                // A closed facility shows only its name as text, with no icon and no address.
                if (facility.isClosed()) {
                    facilityPinMap.setmText(facility.getNameOnMap(currentLanguage));
                    facilityPinMap.setDisplayOnlyText(true);
                } else{
                    // icons collects image ids in display order; selectedDisplay is a bit set
                    // where 0x01 means icon, 0x02 name and 0x04 address.
                    List<Integer> icons = new ArrayList<>();
                    boolean isUsingLogo = false;
                    int selectedDisplay = 0;
                    Integer logoId = facility.getLogoID();
                    // A facility logo other than -1 replaces all type-based icons and switches on
                    // only the icon bit.
                    if (logoId != null && logoId != -1) {
                        isUsingLogo = true;
                    }
                    if (isUsingLogo) {
                        selectedDisplay |= 0x01;
                        icons.add(logoId);
                    } else {
                        final Type[] types = facility.getMultiTypes();
                        if (types.length != 0) {
                            for (final Type type : types) {
                                Integer displayLogo = type.getDisplayLogo();
                                if (displayLogo != null) {
                                    int display;
                                    // displayLogo values map to bits: 100 to none, 0 to name, 1 to
                                    // icon, 3 to icon and name, 4 to icon and address, and any
                                    // other value to address. Bits from all types are ORed
                                    // together, so types with 0 and 4 give 0x07: icon, name and
                                    // address.
                                    switch (displayLogo) {
                                        case 100:
                                            display = 0;
                                            break;
                                        case 0:
                                            display = 0x02;
                                            break;
                                        case 1:
                                            display = 0x01;
                                            break;
                                        case 3:
                                            display = 0x03;
                                            break;
                                        case 4:
                                            display = 0x05;
                                            break;
                                        default:
                                            display = 0x04;
                                    }
                                    selectedDisplay |= display;
                                    // Only types whose value sets the icon bit add their logo id;
                                    // a type without a logo id adds the bit but no icon.
                                    if ((display& 0x01) == 0x01) {
                                        // deal with logo
                                        if (!isUsingLogo) {
                                            Integer typeLogoId = type.getLogoID();
                                            if (typeLogoId != null) {
                                                icons.add(typeLogoId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The composite icon is sized from the marker's current width and height.
                    float iconWidth = facilityPinMap.getmWidth();
                    float iconHeight = facilityPinMap.getmHeight();
                    // Icons are composed only when the icon bit is set and the image table has
                    // arrived; otherwise the marker keeps whatever icon it had.
                    if ((selectedDisplay & 0x01) == 0x01) {
                        if (imgIdToImgs != null) {
                            int facilityId = facility.getId();
                            final int size;
                            // At most four slots are awaited, matching the cap in the loading loop
                            // below.
                            if (icons.size() > 4) {
                                size = 4;
                            } else {
                                size = icons.size();
                            }
                            final HashMap<Integer, Bitmap> iconsMap;
                            // The first update of a facility starts the loads; later updates reuse
                            // the map and only check whether all slots are filled.
                            if (!facilityIdToIcons.containsKey(facilityId)) {
                                iconsMap = new HashMap<Integer, Bitmap>();
                                facilityIdToIcons.put(facilityId, iconsMap);
                                // at most four icons are loaded per facility
                                for (int i = 0; i < icons.size() && i != 4; ++i) {
                                    Img img = imgIdToImgs.get(icons.get(i));
                                    // A missing image record fills its slot with null so the slot
                                    // count can still reach size; the slot is then left blank in
                                    // the composite.
                                    if (img == null) {
                                        Log.e("crash", facilityId + " " + icons.get(i));
                                        synchronized (iconsMap) {
                                            iconsMap.put(i, null);
                                        }
                                        continue;
                                    }

                                    final int finalI = i;

                                    String downloadUrl = img.getImDlPath();
                                    String oldStr = "https://storage.example/lbs.resources";
                                    String newStr;
                                    // The icon is read from local storage by replacing the fixed
                                    // prefix of the download URL with an icons2018 directory next
                                    // to the directory that getDir returns.
                                    newStr = getActivity().getApplicationContext().getDir("", Context.MODE_PRIVATE).getParent() + "/icons2018";
                                    String iconPath = downloadUrl.replace(oldStr, newStr);

                                    Log.d("FullFunctionedFragment" , "updateMapItem0: " + img.getImPath());
                                    Log.d("FullFunctionedFragment" , "updateMapItem1: " + iconPath);
                                    Log.d("FullFunctionedFragment" , "updateMapItem2: " + SiteManager.getInstance().getCurrentSiteInfo());
                                    Log.d("FullFunctionedFragment" , "updateMapItem3: " + DataPath.getDataPath(SiteManager.getInstance().getCurrentSiteInfo(), img.getImPath()));

                                    if (iconPath != null) {
                                        // The load is asynchronous. The callback stores the bitmap
                                        // in its slot, and when the slot count reaches size on a
                                        // thread other than the main one, it asks the map view to
                                        // redraw.
                                        ImageLoader.getInstance().loadImage(new GetBitmapObserver() {
                                            @Override
                                            public void onGetBitmap(Bitmap bitmap) {
                                                final HashMap<Integer, Bitmap> iconMap = facilityIdToIcons.get(facilityId);
                                                synchronized (iconMap) {
                                                    iconMap.put(finalI, bitmap);
                                                    if (iconMap.size() == size && Looper.getMainLooper() != Looper.myLooper()) {
                                                        mapView.postInvalidate();
                                                    }
                                                }
                                            }
                                        }, new BitmapInfo(new LocalPath(iconPath), null, null, ScaleMethod.FIT));
                                    }
                                }
                            } else {
                                iconsMap = facilityIdToIcons.get(facilityId);
                            }
                            // The same lock as the loader callbacks, so slots are not counted
                            // while one is being written.
                            synchronized (iconsMap) {
                                // wait until all icons of this facility are loaded
                                if (iconsMap.size() < size) {
                                    // Returning here also skips the text and location updates for
                                    // this pass, so a facility waiting for icons keeps its earlier
                                    // text.
                                    return;
                                }
                                // Two to four icons are drawn at half scale on a rounded dark
                                // square whose side is the icon size plus three edges of an eighth
                                // each: a 64-pixel icon gives an edge of 8 and an 88 by 88 canvas.
                                if (iconsMap.size() > 1) {
                                    float edge = iconWidth * 1.f / 8;
                                    float w = iconWidth + 3 * edge;
                                    float h = iconHeight + 3 * edge;
                                    Bitmap bitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint();
                                    paint.setColor(getResources().getColor(brabenia.mapviewapi.R.color.trans10_black));
                                    canvas.drawRoundRect(new RectF(0, 0, w, h), edge, edge, paint);
                                    for (int i = 0; i < iconsMap.size(); ++i) {
                                        Bitmap icon = iconsMap.get(i);
                                        // Null slots from missing images leave a gap in the grid.
                                        if (icon != null) {
                                            Matrix matrix = new Matrix();
                                            matrix.postScale(0.5f, 0.5f);

                                            // With exactly two icons, the second moves down to the
                                            // lower row, which gives a diagonal: for 64 pixels,
                                            // slot 0 sits at (8, 8) and slot 1 at (48, 48).
                                            if (i == 1 && iconsMap.size() == 2) {
                                                matrix.postTranslate((1.f + i % 2) * edge + i % 2 * iconWidth / 2, 2.f * edge + iconHeight / 2);
                                            } else {
                                                // 2 by 2 grid with column i%2 and row i/2: for 64
                                                // pixels, slot 1 goes to (48, 8), slot 2 to (8, 48)
                                                // and slot 3 to (48, 48).
                                                matrix.postTranslate((1.f + i%2) * edge + i%2 * iconWidth/2, (1.f + i/2) * edge  + i/2* iconHeight/2);
                                            }
                                            canvas.drawBitmap(icon, matrix, null);
                                        }
                                    }
                                    facilityPinMap.setmIcon(bitmap);
                                    facilityPinMap.setDisplayOnlyText(false);
                                }else if(iconsMap.size() == 1){
                                    facilityPinMap.setmIcon(iconsMap.get(0));
                                    facilityPinMap.setDisplayOnlyText(false);
                                }else{
                                    // Reached only when size is zero, meaning the icon bit was set
                                    // but no icon id was collected.
                                    facilityPinMap.setDisplayOnlyText(true);
                                }
                            }
                        }

                    } else {
                        // Without the icon bit, any earlier icon is removed.
                        facilityPinMap.setmIcon(null);
                    }
                    // Name and address are joined with a newline when both are selected; the
                    // address is parsed into the current language.
                    String text = "";
                    if ((selectedDisplay & 0x02) == 0x02) {
                        text += facility.getNameOnMap(currentLanguage);
                    }
                    if ((selectedDisplay & 0x04) == 0x04) {
                        String address = facility.getAddress();
                        if (address != null && address.length() > 0) {
                            if (!text.isEmpty()) {
                                text += "\n";
                            }
                            text += LanguageController.parseAddress(address, currentLanguage);
                        }
                    }
                    if (text == null || text.isEmpty()) {
                        facilityPinMap.setmText("");
                    } else {
                        facilityPinMap.setmText(text);
                    }
                }
                // Every marker left without an icon, including closed facilities and those waiting
                // for the image table, is drawn as text only.
                if (facilityPinMap.getmIcon() == null) {
                    facilityPinMap.setDisplayOnlyText(true);
                }
                // Building id is fixed at 1 and the marker sits at the facility's logo position.
                MapLocation mapLocation = new MapLocation(1, facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY());
                facilityPinMap.setmLocation(mapLocation);
                // Marks the item tappable again, since initMapItem creates it untappable.
                baseMapItem.setClickable(true);
            }

            @Override
            public BaseMapItem initMapItem() {
                // Markers are a fifteenth of the screen width, with 13 dp text; they start
                // untappable until their first update passes the visibility check.
                int defaultMarkerSize = GlobalMethod.getScreenWidth(getActivity()) / 15;
                MapMarker baseMapItem = new MapMarker(getActivity(), null, defaultMarkerSize, true);
                baseMapItem.setText("", GlobalMethod.dip2px(13.0f, getActivity()), -11843001 , -791076);
                baseMapItem.setmIsDrawOnBottom(false);

                baseMapItem.setMapItemListener(new MapItemListener() {
                    @Override
                    public boolean onClick(BaseMapItem item, Object data, Matrix possibleInvert, int index, float px, float py) {
                        // Facility taps are consumed only when the host listener exists and
                        // consumes them.
                        if (facilitiesClickEventListener == null) return false;
                        return facilitiesClickEventListener.onClick(item, data, possibleInvert, index, px, py);
                    }

                    @Override
                    public boolean onLongClick(BaseMapItem item, Object data, Matrix possibleInvert, int index, float px, float py) {
                        if (facilitiesClickEventListener == null) return false;
                        return facilitiesClickEventListener.onLongClick(item, data, possibleInvert, index, px, py);
                    }
                });

                baseMapItem.setClickable(false);
                return baseMapItem;
            }

            @Override
            public MapLocation getLocation(Object o) {
                // Returns null for a null entry; otherwise returns the same anchor that
                // updateMapItem uses.
                MapLocation mapLocation = null;
                if(o != null){
                    Facility facility = (Facility) o;
                    mapLocation = new MapLocation(1, facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY());
                }
                return mapLocation;
            }
        }, MyLayer.MAP_DATA_FACILITY.ordinal());
    }

    /**
     * Value the scale bar shows for one on-screen centimetre, updated in onScale; it starts at 1
     * and drives the facility visibility ranges.
     */
    private float viewScaleOnScreen = 1.f;

    /**
     * Eases the entries of userLocations toward new fixes within the same area; created with the
     * layer and released in onDestroy.
     */
    private LocationAnimationUtil locationAnimationUtil;
    /**
     * Registers the user-position layer over userLocations, which the location poll and
     * addUserLocation fill.
     */
    protected void initUserLocationLayer(){
        userLocations = new ArrayList<>();
        locationAnimationUtil = new LocationAnimationUtil(mapView, userLocations);
        mapViewData.putItems(MyLayer.USER_LOCATION.name(), userLocations, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                UserLocation userLocation = (UserLocation) o;
                MapCircleP mapCircle = (MapCircleP) baseMapItem;
                // Building id is fixed at 1, and the fix's radius sizes the range circle around
                // the dot.
                mapCircle.setmLocation(new MapLocation(1, userLocation.getAreaId(), userLocation.getPoint().x, userLocation.getPoint().y));
                mapCircle.setmRangeRadius(userLocation.getRadius());
            }

            @Override
            public BaseMapItem initMapItem() {
                // Dot size is a fortieth of the screen width, drawn red with a white hole and a
                // translucent range circle.
                int defaultMarkerSize = GlobalMethod.getScreenWidth(getActivity()) / 40;
                int circleColor = Color.RED;
                int emptyHoleColor = Color.WHITE;
                MapCircleP baseMapItem = new MapCircleP(null, circleColor, emptyHoleColor, defaultMarkerSize);
                baseMapItem.setText("", GlobalMethod.dip2px(13.0f, getActivity()),  Color.WHITE, Color.RED);
                baseMapItem.setRangeCircle(0.f, 0x1eff0000);
                return baseMapItem;
            }

            @Override
            public MapLocation getLocation(Object o) {
                UserLocation userLocation = (UserLocation) o;
                return new MapLocation(1, userLocation.getAreaId(), userLocation.getPoint().x, userLocation.getPoint().y);
            }
        }, MyLayer.USER_LOCATION.ordinal());
    }

    /**
     * Only a change of area refreshes the building and floor panels and the facilities; that
     * refresh arrives asynchronously, while the map starts moving at once.
     */
    public void moveTowardsSpecificPointWithInit(int areaId, float x, float y) {
        if (areaId != mapView.getAreaId()) {
            initBeforeSwitchFloor(areaId);
        }
        mapView.moveTowardsSpecificPoint(areaId, x, y);
    }
    /**
     * Centres on the first user location; with none, nothing happens.
     */
    private void moveTowardsMyLocation() {
        if (userLocations != null && userLocations.size() != 0) {
            UserLocation userLocation = userLocations.get(0);
            moveTowardsSpecificPointWithInit(userLocation.getAreaId(), userLocation.getPoint().x, userLocation.getPoint().y);
        }
    }

    /**
     * Registers the route endpoint layer, whose markers keep a fixed size and put their label
     * above the pin.
     */
    protected void initPathSrcDestLayer(){
        srcDes = new ArrayList<>();
        mapViewData.putItems(MyLayer.PATH_SRC_DEST.name(), srcDes, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                MapLocation mapLocation = (MapLocation) o;
                MapMarker markerMap = (MapMarker) baseMapItem;
                markerMap.setmLocation(new MapLocation(mapLocation.buildingId, mapLocation.areaId, mapLocation.x, mapLocation.y));
                // Tags are compared with equals, so every entry needs a non-null tag; "src" and
                // "des" get localized labels and anything else gets none.
                if(mapLocation.tag.equals("src")){
                    markerMap.setmText(LanguageController.getString("starting_point"));
                }else if(mapLocation.tag.equals("des")){
                    markerMap.setmText(LanguageController.getString("destination"));
                }else{
                    markerMap.setmText("");
                }
            }

            @Override
            public BaseMapItem initMapItem() {
                Bitmap icon = ((BitmapDrawable) getActivity().getResources().getDrawable(brabenia.mapviewapi.R.drawable.ic_location_blue))
                        .getBitmap();
                int iconWidth = (int) Global.dip2px(60);
                // Marker 60 dp wide, not scaled with the map, anchored at its bottom, with 20 dp
                // red text on white.
                MapMarker baseMapItem = new MapMarker(getActivity(), null, null, iconWidth, false);
                baseMapItem.setmIsScaleWithMap(false);
                baseMapItem.setmIsDrawOnBottom(true);
                baseMapItem.setIsTextDrawOnTop(true);
                baseMapItem.setText("", GlobalMethod.dip2px(20.0f, getActivity()),  Color.RED, Color.WHITE);
                return baseMapItem;
            }

            @Override
            public MapLocation getLocation(Object o) {
                return (MapLocation) o;
            }
        }, MyLayer.PATH_SRC_DEST.ordinal());
    }

    /**
     * Registers the single tapped-point layer that setClickMark fills.
     */
    protected void initClickMarkLayer() {
        clickMark = new ArrayList<>();
        mapViewData.putItems(MyLayer.CLICKED_MARK.name(), clickMark, new IMapItemConroller() {
            @Override
            public void updateMapItem(BaseMapItem baseMapItem, Object o) {
                MapLocation mapLocation = (MapLocation) o;
                MapItem markerMap = (MapItem) baseMapItem;
                markerMap.setmLocation(new MapLocation(mapLocation.buildingId, mapLocation.areaId, mapLocation.x, mapLocation.y));
            }

            @Override
            public BaseMapItem initMapItem() {
                Bitmap icon = ((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.place))
                        .getBitmap();
                int iconWidth = (int) Global.dip2px(60);
                // The place icon at a fixed 60 dp, anchored at its bottom so the tip marks the
                // point.
                MapMarker baseMapItem = new MapMarker(getActivity(), null, icon, iconWidth, false);
                baseMapItem.setmIsScaleWithMap(false);
                baseMapItem.setmIsDrawOnBottom(true);
                return baseMapItem;
            }

            @Override
            public MapLocation getLocation(Object o) {
                return (MapLocation) o;
            }
        }, MyLayer.CLICKED_MARK.ordinal());
    }



    /**
     * Reports the start of navigation for both endpoints, asks the location service for a route
     * with the given passage options, waits for it on a worker thread, and then replaces the route
     * and destination marker on the UI thread. Null endpoints throw IllegalArgumentException
     * before anything is sent.
     */
    public void navigate(final Location src, final Location des, boolean includeLift, final boolean includeEsca, final boolean includeStair, boolean includeDisablePass, boolean includeNormalPass, final boolean isFree, final boolean moveToStarting){
        if(src == null || des == null){
            throw new IllegalArgumentException();
        }

        ((MyApplication)getActivity().getApplicationContext()).getNetworkModule().syncDataToServer(src, (SyncDataEvent.START_NAV_TRACKING_EVENT), "is_disabled_path_supported: " + String.valueOf(includeDisablePass));
        ((MyApplication)getActivity().getApplicationContext()).getNetworkModule().syncDataToServer(des, (SyncDataEvent.START_NAV_TRACKING_EVENT), "is_disabled_path_supported: " + String.valueOf(includeDisablePass));

        // Set before the search, so onDestroy reports the end of navigation even if no route is
        // found.
        navigationStarted = true;

        // getData blocks, which is why the wait runs on a new thread instead of the caller's.
        final Future<Path> futurePath = NewLocationServiceController.getInstance().searchPath(src, des, includeLift, includeEsca, includeStair, includeDisablePass, includeNormalPass);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Path thePath = null;
                try {
                    thePath = futurePath.getData();
                } catch (InterruptedException e) {
                    final Activity failedActivity = getActivity();
                    if (failedActivity != null) {
                        failedActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(failedActivity, LanguageController.getString("no_path_label"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Log.wtf(FullFunctionedMapFragment.class.getSimpleName(), LanguageController.getString("no_path_label"));
                    Log.wtf(FullFunctionedMapFragment.class.getSimpleName(), e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
                // The route list is the pair's first element; a null pair is handled below.
                final Pair pathTemp = thePath.path;
                final Activity activity = getActivity();
                // A detached fragment drops the result.
                if (activity == null) {
                    return;
                }
                // Posting to the map view keeps the list edits on the UI thread, where drawing
                // reads them.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are cleared first, so at most one route and one destination
                        // remain.
                        srcDes.clear();
                        path.clear();
                        if(pathTemp != null && ((List) pathTemp.first).size() != 0) {
                            ArrayList<Location> mpath = (ArrayList<Location>) pathTemp.first;
                            // The destination marker uses des's area but the last route point's
                            // coordinates, with building id 0 and tag "des".
                            srcDes.add(new MapLocation(0, des.areaId, mpath.get(mpath.size() - 1).pts[0], mpath.get(mpath.size() - 1).pts[1], "des"));
                            path.add(mpath);

                            // Sample points are queued before the adapter is notified; the
                            // generation itself runs later through a handler.
                            doPathGeneration(path);

                            mapViewAdapter.notifyDataChanged();
                            Location first = mpath.get(0);
                            // When the map is not following, the follow state is reset and the
                            // auto-follow timer restarts; isFree as resetAll also drops location
                            // following.
                            if (!mapViewData.isMapFolow()) {
                                mapUnFollow(isFree);

                            }
                            // Centres on the first route point, switching area through the usual
                            // refresh when needed.
                            if (moveToStarting)
                                moveTowardsSpecificPointWithInit(first.areaId, first.pts[0], first.pts[1]);
                        }else{
                            // An empty route or a null pair is reported by toast and leaves both
                            // lists empty.
                            Log.wtf(FullFunctionedMapFragment.class.getSimpleName(), LanguageController.getString("no_path_label"));
                            Log.wtf(FullFunctionedMapFragment.class.getSimpleName(), String.valueOf(pathTemp));
                            Toast.makeText(activity, LanguageController.getString("no_path_label"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Runs later on the calling thread's looper, after notifyDataChanged. It clears
     * SynchronizedCounter and queues points along each segment under location0's area, with denser
     * sampling for longer segments. Distance is divided by the mScale of the area currently shown.
     */
    private void doPathGeneration(final ArrayList<ArrayList<Location>> path) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                SynchronizedCounter.clearList();
                for (ArrayList<Location> route : path) {
                    Log.d("navigate","navigation set started!");
                    for (int i = 0; i < route.size() - 1; ++i) {
                        Location location0 = route.get(i);
                        Location location1 = route.get(i + 1);
                        double realDistance = TestUtils.getDistance(location0.pts, location1.pts) / mapView.getAreaInfos().get(mapView.getAreaId()).mScale;
                        Log.d("navigate", "distance: "+realDistance);
                        float centerX = (location0.pts[0] + location1.pts[0]) / 2f;
                        float centerY = (location0.pts[1] + location1.pts[1]) / 2f;

                        float leftX = (location0.pts[0] + centerX) / 2;
                        float leftY = (location0.pts[1] + centerY) / 2;
                        float rightX = (location1.pts[0] + centerX) / 2;
                        float rightY = (location1.pts[1] + centerY) / 2;
                        float leftPositionOfRightX = (centerX + rightX) / 2;
                        float leftPositionOfRightY = (centerY + rightY) / 2;
                        float rightPositionOfLeftX = (leftX + centerX) / 2;
                        float rightPositionOfLeftY = (leftY + centerY) / 2;
                        float leftPositionOfLeftX = (location0.pts[0] + leftX) / 2;
                        float leftPositionOfLeftY = (location0.pts[1] + leftY) / 2;
                        float rightPositionOfRightX = (location1.pts[0] + rightX) / 2;
                        float rightPositionOfRightY = (location1.pts[1] + rightY) / 2;
                        // Segments under 6 also pass the next test, so they queue these 3 points
                        // and then the 5 below as well.
                        if (realDistance < 6) {
                            SynchronizedCounter.addItemAndGet(location0.areaId, location0.pts);
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{centerX, centerY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, location1.pts);
                        }
                        // Segments under 12 get points at quarters of their length.
                        if (realDistance < 12) {
                            SynchronizedCounter.addItemAndGet(location0.areaId, location0.pts);
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{leftX, leftY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{centerX, centerY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{rightX, rightY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, location1.pts);
                        }else {
                            SynchronizedCounter.addItemAndGet(location0.areaId, location0.pts);
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{leftPositionOfLeftX, leftPositionOfLeftY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{leftX, leftY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{rightPositionOfLeftX, rightPositionOfLeftY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{centerX, centerY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{leftPositionOfRightX, leftPositionOfRightY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{rightX, rightY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, new float[]{rightPositionOfRightX, rightPositionOfRightY});
                            SynchronizedCounter.addItemAndGet(location0.areaId, location1.pts);
                        }
                    }
                    // Checked once per route, so with redirection on, the 360 view starts after
                    // each route has been sampled.
                    if (do3DRedirection) {
                        startPan360View();
                    }
                }
            }
        });
    }

    /**
     * Set only by navigate; read by startPan360View and by onDestroy to report the end of
     * navigation.
     */
    private boolean navigationStarted = false;
    public static final int DISTANCE_IN_PIXELS = 170;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, then the layers and listeners, and starts the background area load;
        // every findViewById id used here must exist in the layout that initRootView returns.
        Log.e("kkk", "onCreateView");
        View rootView = initRootView(inflater, container);
        this.rootView = rootView;

        mapView = (MapView) rootView.findViewById(R.id.map);
        // The user arrow's angle on the unturned plan, clockwise from +x: the heading (minus the
        // compass direction) turned by the plan's north, which lies mNorthOrientation clockwise
        // from up. The map view turns to it in its draw while it follows the arrow.
        if (compassListener != null) {
            // A recreated view replaces the previous compass listener instead of adding a second
            // one.
            NewCompassManager.getInstance().removeCompassListener(compassListener);
        }
        compassListener = new CompassListener() {
            @Override
            public void onDirectionChanged(float direction, boolean accurate) {
                MapAreaInfo areaInfo = mapView.getAreaInfos().get(mapView.getAreaId());
                // Area infos are empty until the background load installs them, so headings that
                // arrive before then are ignored.
                if (areaInfo != null) {
                    // For example, a heading of 0 on a plan whose north is up (0) gives -90, which
                    // points the arrow straight up.
                    MapCircleP.setOrientation(-direction + areaInfo.mNorthOrientation - 90);
                    mapView.postInvalidate();
                }
            }
        };
        NewCompassManager.getInstance().addCompassListener(compassListener);

        // Every gesture drops follow mode; resetAll is true when the user's location is off
        // screen, which also drops location following.
        mapView.setMapViewListener(new MapView.MapViewListener() {
            // Reused on every scale event to read scaleX from the view matrix.
            private MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();
            // Last value sent to the scale bar, so the bar only updates on a change.
            private float oneCMDistanceM;

            @Override
            public void onTranslate(float dx, float dy, Matrix mapViewMatrix) {
                mapUnFollow(!mapView.isLocationDisplayOnScreen());
            }

            @Override
            public void onMove(int areaId, float centerX, float centerY) {

            }

            @Override
            public void onScale(float scaleCenterX, float scaleCenterY, Matrix mapViewMatrix) {
                mapUnFollow(!mapView.isLocationDisplayOnScreen());
                mReusableMatrixExtractor.setMatrix(mapViewMatrix);
                float scaleX = mReusableMatrixExtractor.getScaleX();
                // Screen pixels per centimetre divided by zoom and then by the area's scale: with
                // 100 pixels per centimetre, zoom 2 and scale 25, this gives 2.
                float newScale = (float) (Global.PIXEL_FOR_ONE_CM / scaleX / mapView.getAreaInfos().get(mapView.getAreaId()).mScale);
                if(newScale != oneCMDistanceM) {
                    oneCMDistanceM = newScale;
                    scaleView.update(oneCMDistanceM);
                }
                // Also feeds the facility visibility ranges the next time items are updated.
                viewScaleOnScreen = newScale;
            }

            @Override
            public void onAreaSwitchFinished(int areaId) {

            }

            @Override
            public void onRotate(float rotateDegrees, float pivotX, float pivotY, Matrix mapViewMatrix, boolean isRotateingDone) {
                if (isRotateingDone) {
                    mapUnFollow(!mapView.isLocationDisplayOnScreen());
                }
                compassView.turn(rotateDegrees);
            }

            // Long presses reset follow state, then go to the host listener if set.
            @Override
            public void onLongClick(float px, float py, Matrix possibleInvert, float scale) {
                mapUnFollow(!mapView.isLocationDisplayOnScreen());
                if(mapViewClickEventListener != null){
                    mapViewClickEventListener.onLongClick(px, py, possibleInvert, scale);
                }
            }

            // A tap is consumed only if the host listener exists and returns true.
            @Override
            public boolean onClick(float px, float py, Matrix possibleInvert, float scale) {
                mapUnFollow(!mapView.isLocationDisplayOnScreen());
                if(mapViewClickEventListener == null){
                    return false;
                }
                return mapViewClickEventListener.onClick(px, py, possibleInvert, scale);
            }

        });

        // Sized by the layer count; the layers are registered after the adapter is set, each at
        // its enum ordinal.
        mapViewData = new MapViewData(MyLayer.values().length);
        mapViewAdapter = new MyMapViewAdapter(mapViewData);
        mapView.setAdapter(mapViewAdapter);
        initPathLayer();
        initFacilitiesLayer();
        initUserLocationLayer();
        initPathSrcDestLayer();
        initClickMarkLayer();
        // The adapter reports a clicked index from the detect layer, which is matched against
        // facility ids among the loaded facilities.
        mapViewAdapter.setOnMapDetectLayerClickedListener(new IMapViewAdapter.OnMapDetectLayerClickedListener() {
            @Override
            public void onMapDetectLayerClicked(int index) {
                for(Facility facility : facilities){
                    if(facility.getId() == index){
                        onFacilitySelectedListener.onFacilitySelected(facility);
                    }
                }
            }
        });

        scaleView = (ScaleView) rootView.findViewById(R.id.scale_view);

        compassView = (CompassView) rootView.findViewById(R.id.compass_view);
        followBt = (ImageView) rootView.findViewById(R.id.follow_bt);
        // The follow button turns following back on and centres on the user.
        followBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapFollow();
            }
        });

        floorSelectPanel = (FloorSelectPanel) rootView
                .findViewById(R.id.floor_select_pannel);
        floorSelectPanel.setOnFloorSelectedListener(new FloorSelectPanel.OnFloorSelectedListener() {
            @Override
            public void onFloorSelected(Area area) {
                // Selecting the floor that is already shown does nothing; switchFloor would
                // otherwise also report the selection.
                if (area.getId().equals(mapView.getAreaId())) {
                    // already show this area, so ignore it
                    return;
                }
                switchFloor(area);
            }
        });

        buildingSelectPanel = (BuildingSelectPanel) rootView.findViewById(brabenia.mapviewapi.R.id.building_select_layout);
        buildingSelectBt = (LinearLayout) rootView.findViewById(R.id.buildingtext);
        buildingSelectTv = (TextView) rootView.findViewById(brabenia.mapviewapi.R.id.buildingname);
        // Tapping the building name opens the building list.
        buildingSelectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildingSelectPanel.show();
            }
        });


        buildingSelectPanel.setOnBuildingSelectedListener(new BuildingSelectPanel.OnBuildingSelectedListener() {
            @Override
            public void onBuildingSelected(final Building building) {
                buildingSelectTv.setText(LanguageController.parseLanJson(building.getName()));
                switchFloor(building.getDefaultArea());
            }
        });

        // build the area infos in the background, then start polling the user location
        new Thread(new Runnable() {
            // Blocks on the image table and the building list; an interrupted wait falls back to
            // an empty map or list, so areas get no background or the site gets no areas.
            @Override
            public void run() {
                final FutureListenable<HashMap<Integer, Img>> imgIdToImgsFuture = currentSiteData.requestImgIdToImgsFuture();
                // Template for local files of the current site; %s is replaced by an image path or
                // by "click/" and an area id.
                String areaFileDir = DataPath.getAppDirectory() + "/wherami/" + SiteManager.getInstance().getCurrentSiteInfo().key +
                        "/%s";
                final TreeMap<Integer, MapAreaInfo> areaInfos = new TreeMap<>();
                HashMap<Integer, Img> imgIdToImgs;
                try {
                    imgIdToImgs = imgIdToImgsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    imgIdToImgs = new HashMap<>();
                }
                FutureListenable<List<Building>> buildingsFuture = currentSiteData.requestAllBuildings();
                List<Building> buildings;
                try {
                    buildings = buildingsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<>();
                }
                for (Building building : buildings) {
                    for (Area area : building.getAreaList()) {
                        String areaBgImg = null;
                        boolean isSvg = false;
                        Img img = imgIdToImgs.get(area.getImgId());
                        String bgPath;
                        // An area without an image record or an image path gets no background;
                        // otherwise SVG is detected by the record's MIME type.
                        if (img == null || TextUtils.isEmpty(bgPath = img.getImPath())) {
                            areaBgImg = null;
                        } else {
                            areaBgImg = String.format(areaFileDir, bgPath);
                            isSvg = img.getType().equals("image/svg+xml");
                        }
                        String clickImgTemp = String.format(areaFileDir, "click/" + area.getId());
                        String clickImgPath;
                        // The click image is optional and is passed only if its file exists.
                        if (!new File(clickImgTemp).exists()) {
                            clickImgPath = null;
                        } else {
                            clickImgPath = clickImgTemp;
                        }
                        // Scale and north orientation come from the building, while name, id,
                        // background and image centre come from the area.
                        MapAreaInfo mapAreaInfo = new MapAreaInfo(
                                building.getName(), area.getName(),
                                area.getId(),
                                building.getScale(), building.getNorth().floatValue(),
                                areaBgImg,
                                isSvg,
                                clickImgPath,
                                area.getImgCenterX(), area.getImgCenterY());
                        areaInfos.put(area.getId(), mapAreaInfo);
                    }
                }

                Log.d("init_tag", "start to sleep");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If the fragment is detached by now, no area infos are installed and no location
                // poll starts.
                final Activity activity = getActivity();
                if (activity != null) {
                    final List<Building> finalBuildings = buildings;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.setAreaInfos(areaInfos);
                            // With no init listener, the first building's default area opens,
                            // which requires a non-empty building list.
                            if (onInitedListener == null) {
                                switchFirstFloor(finalBuildings.get(0).getDefaultArea());
                            } else {
                                onInitedListener.onInited(finalBuildings);
                            }
                            // Cancels an earlier poll so only one timer feeds userLocations.
                            if (locationTimer != null) {
                                locationTimer.cancel();
                            }
                            // Daemon timer that fires at once and then every 1000 ms; each tick
                            // moves to the UI thread through the activity captured at start.
                            locationTimer = new Timer("location informUpdateStart map", true);
                            locationTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<UserLocation> locations = NewLocationServiceController.getInstance().getCurrentLocation();
                                            if (locations != null && locations.size() > 0) {
                                                Log.e("loc_test", "have locs");
                                                Log.e("MainActivity", "get locs:" + locations.get(0).getAreaId() + "," + locations.get(0).getPoint().toString());
                                                // First fix after an empty list: copy it, centre on
                                                // it and turn follow mode on.
                                                if (userLocations.size() == 0) {
                                                    userLocations.addAll(locations);
                                                    moveTowardsMyLocation();
                                                    mapFollow();
                                                } else {
                                                    Log.e("kkmm", mapViewData.isMapFolow() + " " +  mapViewData.isLocationFollowing());
                                                    // A fix in the shown area is animated toward; a fix
                                                    // in another area replaces the dot and moves the map
                                                    // only while it is following.
                                                    if (locations.get(0).getAreaId().equals(mapView.getAreaId())) {
                                                        Log.e("kkmm", "same");
                                                        locationAnimationUtil.setTarget(locations);
                                                    } else {
                                                        Log.e("kkmm", "switch");
                                                        userLocations.clear();
                                                        userLocations.addAll(locations);
                                                        if (mapViewData.isMapFolow() || mapViewData.isLocationFollowing()) {
                                                            Log.e("kkmm", "real move");
                                                            moveTowardsMyLocation();
                                                        }
                                                    }
                                                    // Runs for every fix after the first, whether in the
                                                    // same area or not.
                                                    if(mOnMyPosDetectedListener != null){
                                                        mOnMyPosDetectedListener.onMyPosDetected(locations);
                                                    }
                                                }
                                                Log.e("kkmm", "have ui change");
                                                mapViewAdapter.notifyDataChanged();
                                            }else{
                                                // No fix clears the dot, so the next fix counts as a
                                                // first fix again and re-enables following.
                                                userLocations.clear();
                                                mapViewAdapter.notifyDataChanged();
                                            }
                                        }
                                    });

                                }
                            }, 0, 1000L);
                        }
                    });
                }
            }
        }).start();

        // Shared holders: the hide set animates alpha and scale to 0, the show set animates them
        // back to 1.
        PropertyValuesHolder hideAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        PropertyValuesHolder showAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        PropertyValuesHolder hideScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        PropertyValuesHolder hideScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        PropertyValuesHolder showScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        PropertyValuesHolder showScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);


        ObjectAnimator objAnimFloorPannelAlpha = ObjectAnimator.ofPropertyValuesHolder(floorSelectPanel, hideAlpha);
        ObjectAnimator objAnimFollowPannelAlpha = ObjectAnimator.ofPropertyValuesHolder(followBt, hideAlpha, hideScaleX, hideScaleY);
        ObjectAnimator objAnimBuildingPannelAlpha = ObjectAnimator.ofPropertyValuesHolder(buildingSelectPanel, hideAlpha);
        ObjectAnimator objAnimBuildingTextAlpha = ObjectAnimator.ofPropertyValuesHolder(buildingSelectBt, hideAlpha);
        // The four hide animators run together.
        AnimatorSet hideButtonsAnimator = new AnimatorSet();
        hideButtonsAnimator.play(objAnimFloorPannelAlpha)
                .with(objAnimFollowPannelAlpha)
                .with(objAnimBuildingPannelAlpha)
                .with(objAnimBuildingTextAlpha);
        this.hideButtonsAnimator = hideButtonsAnimator;

        ObjectAnimator objAnimFloorPannelAlphaForShow = ObjectAnimator.ofPropertyValuesHolder(floorSelectPanel, showAlpha);
        ObjectAnimator objAnimFollowPannelAlphaForShow = ObjectAnimator.ofPropertyValuesHolder(followBt, showAlpha, showScaleX, showScaleY);
        ObjectAnimator objAnimBuildingPannelAlphaForShow = ObjectAnimator.ofPropertyValuesHolder(buildingSelectPanel, showAlpha);
        ObjectAnimator objAnimBuildingTextAlphaForShow = ObjectAnimator.ofPropertyValuesHolder(buildingSelectBt, showAlpha);
        // The four show animators run together, matching the hide set view for view.
        AnimatorSet showButtonsAnimator = new AnimatorSet();
        showButtonsAnimator.play(objAnimFloorPannelAlphaForShow)
                .with(objAnimFollowPannelAlphaForShow)
                .with(objAnimBuildingPannelAlphaForShow)
                .with(objAnimBuildingTextAlphaForShow);
        this.showButtonsAnimator = showButtonsAnimator;

        // Both sets run for 200 ms.
        getHideButtonsAnimator().setDuration(200);

        getShowButtonsAnimator().setDuration(200);

        ((ImageView) rootView.findViewById(R.id.imgSwitchMapViewStreetView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPan360View();
            }
        });
        return rootView;
    }

    /**
     * Opens Pano360Activity with the current building's areas, the navigation and redirection
     * flags, and the id of the point nearest to the current map centre in the shown area; it
     * starts with request code 2 on the host activity.
     */
    public void startPan360View() {
        Intent intent =  new Intent(getActivity(), Pano360Activity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // null until a building switch has happened.
        intent.putExtra("StringKey", (Serializable) areasLocal);
        intent.putExtra("NAVIGATION_MODE", navigationStarted);
        intent.putExtra("do3DRedirection", do3DRedirection);
        intent.putExtra("area", navigationStarted);

        // The nearest point is searched among the points of the currently shown area only.
        intent.putExtra("currentID", TestUtils
                .nearestPoint(
                        TestUtils.getPopulatedPoiList(mapView.getAreaId()),
                        mapView.getCurrentMapAreaCenter()).getId());
        getActivity().startActivityForResult(intent, 2);
    }

    /**
     * Subclasses may supply another layout, but it must contain every id that onCreateView looks
     * up.
     */
    protected View initRootView(LayoutInflater inflater, ViewGroup container){
        return inflater.inflate(R.layout.fragment_full_functioned_map, container, false);
    }



    /**
     * Location poll started after the area load; cancelled when replaced and in onDestroy.
     */
    private Timer locationTimer = null;
    /**
     * Kept so onCreateView and onDestroy can unregister the same listener.
     */
    private CompassListener compassListener;

    /**
     * Stops the animation, poll, compass updates and auto-follow callback and releases the map. If
     * navigation was started, it reports its end with the first current location, or with null
     * when there is none or when anything throws.
     */
    @Override
    public void onDestroy() {
        if (locationAnimationUtil != null) {
            locationAnimationUtil.release();
        }
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        NewCompassManager.getInstance().removeCompassListener(compassListener);
        stopAutoFollowTimer();
        mapView.release();
        try {
            if (navigationStarted) {
                if (NewLocationServiceController.getInstance().getCurrentLocation() != null && NewLocationServiceController.getInstance().getCurrentLocation().get(0) != null)
                    ((MyApplication) getActivity().getApplicationContext()).getNetworkModule().syncDataToServer(NewLocationServiceController.getInstance().getCurrentLocation().get(0), SyncDataEvent.END_NAV_TRACKING_EVENT, "");
                else
                    ((MyApplication) getActivity().getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.END_NAV_TRACKING_EVENT, "");
            }
        } catch (Exception e) {
            ((MyApplication) getActivity().getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.END_NAV_TRACKING_EVENT, "");
            Log.wtf("FullFunctionedMapFragm", "onDestroy: " + e.getLocalizedMessage());
        }
        super.onDestroy();

    }

    /**
     * Waits for the building list; on the UI thread it fills the building panel once, switches
     * building when the target area belongs to another one, and selects the floor. It then loads
     * the area's facilities, applying them only if that floor is still selected when they arrive.
     */
    private void initBeforeSwitchFloor(final int targetAreaId) {
        // switch building
        currentSiteData.requestAllBuildings().addObserver(new FutureObserver<List<Building>>() {
            @Override
            public void update(FutureListenable futureListenable, final List<Building> buildings) {
                futureListenable.removeObserver(this);
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The panel is filled only while empty: no building hides it, one
                            // building hides it but still selects it, and more buildings show it.
                            if (buildingSelectPanel.getAdapter().getCount() == 0) {
                                switch (buildings.size()) {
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

                            boolean newFind = false;
                            // The break below leaves only the area loop, so the scan goes on
                            // through later buildings.
                            for (Building building : buildings) {
                                for (Area area : building.getAreaList()) {
                                    if (area.getId().equals(targetAreaId)) {
                                        if (currentBuilding == null || !building.getId().equals(currentBuilding.getId())) {
                                            currentBuilding = building;
                                            newFind = true;
                                        }
                                        break;
                                    }
                                }
                            }
                            // onBuildingSwitch runs only when the building changed, which resets
                            // the floor list before the floor is selected.
                            if (newFind) {
                                onBuildingSwitch(currentBuilding);
                            }
                            floorSelectPanel.select(targetAreaId);
                        }
                    });


                }

                // load the facilities of the target area
                FutureListenable<List<Facility>> facilitiesFuture = currentSiteData.requestFacilitiesFutureByAreaIds(targetAreaId);
                facilitiesFuture.addObserver(new FutureObserver<List<Facility>>() {
                    @Override
                    public void update(FutureListenable futureListenable, final List<Facility> floorFacilities) {
                        futureListenable.removeObserver(this);
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops facility lists for a floor the user has already left.
                                    if (floorSelectPanel.getSelectedFloor().getId() == targetAreaId) {
                                        changeFacilities(floorFacilities);
                                    }
                                }
                            });
                        }

                    }
                });
            }
        });
    }

    /**
     * Opens the first floor with duplicate switches ignored and animation on.
     */
    protected void switchFirstFloor(Area area) {
        switchFloor(area, true, true);
    }

    /**
     * Drops all following, starts the panel and facility refresh, then switches the map; unlike
     * the one-argument version, it does not report the selection.
     */
    protected void switchFloor(Area area, boolean ignoreDuplicate, boolean withAnimation) {
        mapUnFollow(true);
        initBeforeSwitchFloor(area.getId());
        mapView.switchFloor(area, ignoreDuplicate, withAnimation);
    }

    /**
     * Same as above but uses the map's default switch and reports the selected area id.
     */
    protected void switchFloor(Area area) {
        mapUnFollow(true);
        initBeforeSwitchFloor(area.getId());
        mapView.switchFloor(area);
        ((MyApplication) getActivity().getApplicationContext()).getNetworkModule().syncDataToServer(null, (SyncDataEvent.ON_FLOOR_SELECTED), String.valueOf(area.getId()));
    }


    private Building currentBuilding;
    private LinearLayout buildingSelectBt;
    private TextView buildingSelectTv;

    /**
     * Selects the building, shows its floors, records its areas for the 360 view and updates the
     * building label.
     */
    private void onBuildingSwitch(Building building) {
        buildingSelectPanel.select(building.getId());
        floorSelectPanel.setFloors(building.getAreaList());
        areasLocal = new ArrayList<>(building.getAreaList());
        if (floorSelectPanel.getVisibility() != View.VISIBLE) {
            floorSelectPanel.setVisibility(View.VISIBLE);
        }
        buildingSelectTv.setText(LanguageController.parseLanJson(building.getName()));
    }

    /**
     * Location following survives only when resetAll is false and the location is on screen. Each
     * call restarts the five-second callback, so following resumes five seconds after the last
     * gesture.
     */
    public void mapUnFollow(boolean resetAll) {

        mapViewData.setMapFollow(false);
        mapViewData.setLocationFollowing(!resetAll && mapView.isLocationDisplayOnScreen());
        mapView.setFollowArrowDirection(false);
        updateClickableImageStatus(followBt, false);
        restartAutoFollowTimer();
    }

    /**
     * Static, so every instance shares it; each instance only removes its own myRunnable.
     */
    public static Handler myHandler = new Handler();
    Runnable myRunnable = new Runnable() {
        public void run() {
            mapFollow();
        }
    };

    /**
     * Posts without removing an earlier post; restartAutoFollowTimer removes it first.
     */
    public void startAutoFollowTimer() {
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT);
    }

    public void stopAutoFollowTimer() {
        myHandler.removeCallbacks(myRunnable);
    }

    /**
     * Ensures only one pending auto-follow callback exists for this instance.
     */
    public void restartAutoFollowTimer() {
        stopAutoFollowTimer();
        startAutoFollowTimer();
    }

    /**
     * Turns on map following, location following and arrow rotation, and centres on the user, if
     * any.
     */
    public void mapFollow() {
        mapViewData.setMapFollow(true);
        mapViewData.setLocationFollowing(true);
        mapView.setFollowArrowDirection(true);
        updateClickableImageStatus(followBt, true);
        moveTowardsMyLocation();
    }

    /**
     * Greys the button while following is off and removes the filter when it is on.
     */
    private void updateClickableImageStatus(ImageView imageView, boolean clickable) {
        if (!clickable) {
            imageView.setColorFilter(Color.argb(150, 200, 200, 200));
            imageView.setTag("grayed");
        } else {
            imageView.setColorFilter(null);
        }
    }

    /**
     * Appends a position and redraws; the next location poll may replace or clear it.
     */
    public void addUserLocation(UserLocation userLocation){
        userLocations.add(userLocation);
        mapViewAdapter.notifyDataChanged();
    }

    /**
     * Copies the given list into the layer list; icons cached by facility id are reused for
     * facilities shown before.
     */
    public void changeFacilities(List<Facility> facilities){
        this.facilities.clear();
        this.facilities.addAll(facilities);
        mapViewAdapter.notifyDataChanged();
    }

    /**
     * Null clears the mark; otherwise the given location replaces any earlier one.
     */
    public void setClickMark(MapLocation mapLocation){
        clickMark.clear();
        if(mapLocation != null){
            clickMark.add(mapLocation);
        }
        mapViewAdapter.notifyDataChanged();
    }

    protected String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * @param afterInit can be null
     */
    public void moveTowardsToAnyFacility(final Facility facility, final Runnable afterInit) {
        // Follow state is reset even when the facility is null and only the toast shows.
        mapUnFollow(true);
        if (facility == null) {
            Toast.makeText(getActivity(), LanguageController.getString("facility_not_found"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The runnable blocks on the building and area futures, then hops to the UI thread through
        // runOnUiThread to move the map.
        currentSiteData.requestInitLoading(new Runnable() {
            @Override
            public void run() {
                List<Building> buildings;
                try {
                    buildings = currentSiteData.requestAllBuildings().getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<>();
                }
                Building targetBuilding = null;
                for (Building building : buildings) {
                    // The last building that contains the facility's area is used.
                    Area area = building.getArea(facility.getAreaID());
                    if (area != null) {
                        targetBuilding = building;
                    }
                }
                if (targetBuilding != null) {
                    HashMap<Integer, Area> areaIdToAreas;
                    try {
                        areaIdToAreas = currentSiteData.requestAreaIdToAreas().getData();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        areaIdToAreas = new HashMap<>();
                    }
                    // The area must also be present in the site's area table before the map moves.
                    Area area = areaIdToAreas.get(facility.getAreaID());

                    if (area != null) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // afterInit runs before the move, on the UI thread.
                                    if (afterInit != null) {
                                        afterInit.run();
                                    }
                                    moveTowardsSpecificPointWithInit(facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY());
                                }
                            });
                        }
                        return;
                    }
                }

                // Reached when no building or no area record matches the facility.
                Activity activity = getActivity();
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
     * True while setClickMark has placed a mark.
     */
    public boolean hasMarkerOnMap() {
        return clickMark.size() != 0;
    }

    public void setOnFacilitySelectedListener(OnFacilitySelectedListener onFacilitySelectedListener){

        // Used by the detect-layer click handler set up in onCreateView.
        this.onFacilitySelectedListener = onFacilitySelectedListener;
    }

}
