/*
 * Map fragment that marks one destination and keeps a route from the user's position to it up to
 * date. The factories store the destination and a marker point in the arguments. onCreate reads
 * them, starts a background HandlerThread and, once the map has initialised, either centres on the
 * marker (no position yet) or routes from the first user location. While a position is known, a
 * task re-routes every 3000 ms, hopping from the background thread to the UI thread. Losing the
 * position stops that loop, and the next detected position restarts it. onDestroy quits the thread
 * and sets mDestroyed so any queued work does nothing.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.dataapi.utils.FutureObserver;
import brabenia.wherami.lbs.datatype.Location;

import garnenia.NaviChoices;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewReadOnlyMapFragment extends FullFunctionedMapFragment{
    private static final String ENTRANCE_LOCATIONS = "locations";
    private static final String MARKER_LOCATION = "marker";

    /**
     * desLocations starts as the entrance location from the arguments and can be overwritten by
     * setDesLocations. srcLocations stays null until a route is drawn, which keeps the option
     * listener from routing before then.
     */
    private Location       desLocations;
    /**
     * Point used for the click mark and by the jump button. For a facility it is the logo
     * position; otherwise it is the same Location as the destination.
     */
    private Location                 marker;
    private Location       srcLocations;
    private TextView                 navigateBt;
    /**
     * Set in onDestroy and checked on the UI thread, so a path update posted before destruction
     * does nothing.
     */
    private boolean                  mDestroyed;
    private ImageButton        jumpToFacBt;
    private Runnable                 naviRunnable;
    /**
     * Passed as the last navigate argument by the automatic routing paths. It is true until the
     * first of them runs and is cleared after each call.
     */
    private boolean                  isFirstTimeNavi;
    private NewLocationServiceController locationServiceController;

    /**
     * Background thread and handler that only time the delay for mPathUpdaterTask; the task does
     * its real work on the UI thread.
     */
    private Handler       mPathUpdaterHandler;
    private HandlerThread mPathUpdater;
    private Runnable      mPathUpdaterTask;
    private static final int mUpdateIntervalInMillis = 3000;

    private View navi;

    private String    mLan;
    /**
     * True while the latest check found a user location. The position listener starts routing only
     * when it is false.
     */
    private boolean mHasMyPos;
    private NaviChoices naviChoices;

    public TextView getNavigateBt() {
        return navigateBt;
    }

    /**
     * The destination is the facility's entrance points in its area; the marker is its logo
     * coordinates in the same area.
     */
    public static NewReadOnlyMapFragment newInstance(Facility facility, String lan, Runnable naviRunnable) {
        NewReadOnlyMapFragment fragment = new NewReadOnlyMapFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ENTRANCE_LOCATIONS, new Location(facility.getAreaID(), facility.getEntrances()));
        bundle.putSerializable(MARKER_LOCATION, new Location(facility.getAreaID(),
                new float[]{facility.getLogoLocX(), facility.getLogoLocY()}));
        fragment.setLan(lan, bundle);
        fragment.setArguments(bundle);
        // naviRunnable is a plain field rather than an argument, and the navigate button runs it.
        fragment.naviRunnable = naviRunnable;
        return fragment;
    }

    /**
     * A plain location serves as both the destination and the marker.
     */
    public static NewReadOnlyMapFragment newInstance(Location location, String lan, Runnable naviRunnable) {
        NewReadOnlyMapFragment fragment = new NewReadOnlyMapFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ENTRANCE_LOCATIONS, location);
        bundle.putSerializable(MARKER_LOCATION, location);
        fragment.setLan(lan, bundle);
        fragment.setArguments(bundle);
        fragment.naviRunnable = naviRunnable;
        return fragment;
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.read_only_fragment, container, false);
    }

    public void setSrcLocations(Location srcLocations) {
        this.srcLocations = srcLocations;
    }

    public void setDesLocations(Location desLocations) {
        this.desLocations = desLocations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, so the fragment has to be created through one of the
        // newInstance factories.
        desLocations = (Location) getArguments().getSerializable(ENTRANCE_LOCATIONS);
        marker = (Location) getArguments().getSerializable(MARKER_LOCATION);

        // The thread lives until onDestroy, and its looper only delays the task before it hops to
        // the UI thread.
        mPathUpdater = new HandlerThread("Updating Path");
        mPathUpdater.start();
        mPathUpdaterHandler = new Handler(mPathUpdater.getLooper());

        isFirstTimeNavi = true;

        locationServiceController = NewLocationServiceController.getInstance();
        setOnInitedListener(new OnInitedListener() {
            @Override
            public void onInited(List<Building> buildings) {
                List<UserLocation> cur = locationServiceController.getCurrentLocation();
                FutureListenable<HashMap<Integer, Area>> areaMapsFL = SiteManager.getInstance().getCurrentSiteData().requestAreaIdToAreas();
                // With no known position, the map waits for the area map, then switches to the
                // marker's floor, marks and centres on the marker, and shows the navigation panel.
                if (null == cur || cur.size() == 0) {
                    areaMapsFL.addObserver(new FutureObserver<HashMap<Integer, Area>>() {
                        @Override
                        public void update(FutureListenable subject, HashMap<Integer, Area> areaMap) {
                            // Removing the observer first makes this a one-shot handler for the
                            // area map result.
                            subject.removeObserver(this);

                            Area area = areaMap.get(marker.areaId);
                            switchFloor(area, false, true);

                            setClickMark(new MapLocation(1, marker.areaId, marker.pts[0], marker.pts[1]));
                            moveTowardsSpecificPointWithInit(marker.areaId, marker.pts[0], marker.pts[1]);

                            navi.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    UserLocation myLocation = cur.get(0);
                    final int myLocationAreaId = myLocation.getAreaId();
                    final float myLocationX = myLocation.getPoint().x;
                    final float myLocationY = myLocation.getPoint().y;

                    areaMapsFL.addObserver(new FutureObserver<HashMap<Integer, Area>>() {
                        @Override
                        public void update(FutureListenable subject, HashMap<Integer, Area> areaMap) {
                            subject.removeObserver(this);

                            Area area = areaMap.get(marker.areaId);
                            switchFloor(area, false, true);
                            // The floor shown is the marker's, but the camera moves to the user's
                            // position, and a route is drawn from there to the destination.
                            moveTowardsSpecificPointWithInit(myLocationAreaId, myLocationX, myLocationY);

                            Location myPos = new Location(myLocationAreaId, new float[]{myLocationX, myLocationY});
                            boolean disableOn = naviChoices.isDisableOn();
                            srcLocations = myPos;
                            // The disabled and normal pass flags are always passed as opposites,
                            // so exactly one of them is on.
                            navigate(srcLocations, desLocations, naviChoices.isLiftOn(), naviChoices.isEscalatorOn(), naviChoices.isStairOn(), disableOn, !disableOn, false, isFirstTimeNavi);
                            isFirstTimeNavi = false;

                            mHasMyPos = true;
                            // Each run re-reads the position and re-routes. It re-posts itself
                            // only when a position exists, so a lost position ends the loop until
                            // the listener below restarts it.
                            mPathUpdaterTask = new Runnable() {
                                @Override
                                public void run() {
                                    // need to check whether fragment is valid every time add to handler
                                    Activity activity = getActivity();
                                    if (null != activity) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Checked on the UI thread because the task may have
                                                // been queued before onDestroy ran.
                                                if (mDestroyed) return;

                                                List<UserLocation> myLocations = locationServiceController.getCurrentLocation();
                                                if (null == myLocations || myLocations.isEmpty()) mHasMyPos = false;
                                                else {
                                                    mHasMyPos = true;

                                                    UserLocation myLocation = myLocations.get(0);
                                                    Location pos = new Location(myLocation.getAreaId(), new float[]{myLocation.getPoint().x, myLocation.getPoint().y});

                                                    boolean disableOn = naviChoices.isDisableOn();
                                                    srcLocations = pos;
                                                    navigate(srcLocations, desLocations, naviChoices.isLiftOn(), naviChoices.isEscalatorOn(), naviChoices.isStairOn(), disableOn, !disableOn, false, isFirstTimeNavi);
                                                    isFirstTimeNavi = false;

                                                    // Schedules the next update, giving checks at about
                                                    // 3 s, 6 s and 9 s after the first route while a
                                                    // position keeps being found.
                                                    mPathUpdaterHandler.postDelayed(mPathUpdaterTask, mUpdateIntervalInMillis);
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            mPathUpdaterHandler.postDelayed(mPathUpdaterTask, mUpdateIntervalInMillis);
                            // Restarts routing and the update loop when a position appears after
                            // the loop has stopped; while mHasMyPos is true it does nothing.
                            setOnMyPosDetectedListener(new OnMyPosDetectedListener() {
                                @Override
                                public void onMyPosDetected(List<UserLocation> locations) {
                                    if (!mHasMyPos) {
                                        // do navigation for first time detected
                                        mHasMyPos = true;

                                        UserLocation myLocation = locations.get(0);
                                        Location pos = new Location(myLocation.getAreaId(), new float[]{myLocation.getPoint().x, myLocation.getPoint().y});

                                        boolean disableOn = naviChoices.isDisableOn();
                                        srcLocations = pos;
                                        navigate(srcLocations, desLocations, naviChoices.isLiftOn(), naviChoices.isEscalatorOn(), naviChoices.isStairOn(), disableOn, !disableOn, false, isFirstTimeNavi);
                                        isFirstTimeNavi = false;

                                        mPathUpdaterHandler.postDelayed(mPathUpdaterTask, mUpdateIntervalInMillis);
                                    }
                                }
                            });
                        }
                    });
                    // Unlike the no-position branch, the panel is shown at once rather than after
                    // the area map arrives.
                    navi.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Any change to the lift, escalator, stair or pass options recomputes the route, but only
        // after both endpoints are set.
        naviChoices = (NaviChoices) v.findViewById(brabenia.mapviewapi.R.id.path_choices);
        naviChoices.setOnOptionChangedListener(new NaviChoices.OnOptionChangedListener() {
            @Override
            public void onOptionChanged() {
                boolean disableOn = naviChoices.isDisableOn();
                if (null != srcLocations && null != desLocations) {
                    navigate(srcLocations, desLocations, naviChoices.isLiftOn(), naviChoices.isEscalatorOn(), naviChoices.isStairOn(), disableOn, !disableOn, false, true);
                }
            }
        });
        navigateBt = (TextView) v.findViewById(brabenia.mapviewapi.R.id.navigation_bt);
        navigateBt.setText(LanguageController.getString("navigation",getCurrentLanguage()));
        navigateBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the Runnable supplied by the factory, which the hosting activity uses to
                // open its navigation screen.
                naviRunnable.run();
            }
        });
        // About 50 ms after the view is created, the navigate button clicks itself, so the
        // navigation Runnable runs automatically once on each view creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateBt.callOnClick();
            }
        }, 50);
        jumpToFacBt = (ImageButton) v.findViewById(R.id.jump_to_fac_bt);
        jumpToFacBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapUnFollow(true);
                // Centres on the marker point, not the entrances, after follow mode is turned off.
                moveTowardsSpecificPointWithInit(marker.areaId, marker.pts[0], marker.pts[1]);
            }
        });
        navi = v.findViewById(R.id.navi);
        return v;
    }

    @Override
    public void onDestroy() {
        // Quitting the thread discards pending update posts, and mDestroyed covers a task already
        // handed to the UI thread.
        mPathUpdater.quit();
        mDestroyed = true;
        super.onDestroy();
    }
}
