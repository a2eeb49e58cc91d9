/*
 * Wraps a location library for one fixed site and adapts its types. The constructor wires a result
 * callback that hands the first fix to the listener, reports it through NetworkModule, and
 * rebuilds currentLocation from every candidate point; it then stores itself as the shared
 * instance. start, stop and destroy forward to the location util. findShortestPath converts to the
 * library's location type, queries PathFinder with flags chosen by PathType, reports the
 * destination, and converts the route back. searchFacility returns a list that the request
 * callback fills.
 */
package evrelio;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import evrelio.application.SyncDataEvent;
import evrelio.application.di.NetworkModule;

import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.request.RequestListenerOnUIThread;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.process.ILocationUtil;
import brabenia.wherami.lbs.process.LocationUtil;
import brabenia.wherami.lbs.utils.pathfinder.PathFinder;

public class LocationEngine {
    /**
     * Set only by the constructor; getInstance never creates an engine.
     */
    private static volatile LocationEngine instance;

    public static final String siteName = "oceanTerminal";

    private static String TAG = LocationEngine.class.getSimpleName();
    private ILocationUtil mLocationUtil;
    private OnLocationListener mOnLocationListener;
    private Context mContext;
    private NetworkModule networkModule;
    /**
     * The same list object is cleared and refilled on each non-empty result, so a reference from
     * getLastKnownLocation sees later updates.
     */
    private ArrayList<UserLocation> currentLocation = new ArrayList<>();

    private OnDataRetrievedListener onDataRetrievedListener;

    public ArrayList<UserLocation> getLastKnownLocation() {
        return currentLocation;
    }


    public LocationEngine(Context context, String dataFilePath, OnLocationListener listener) {
        mContext = context;
        networkModule = new NetworkModule(context);
        networkModule.registerLocationEngine("loc");
        mLocationUtil = new LocationUtil(mContext, siteName, dataFilePath);
        // The callback reads mOnLocationListener, assigned only after this registration, so
        // results arriving before then are dropped.
        mLocationUtil.setOnGetLocationResultListener(new ILocationUtil.OnGetLocationResultListener() {
            @Override
            public void onGetLocationResult(String mapId, PointF[] result, Float[] confidence, String type) {
                if (mOnLocationListener != null) {
                    if (mapId != null && result != null && result.length > 0) {
                        // Only the first point goes to the listener; a mapId that is not an
                        // integer throws NumberFormatException here.
                        Location loc = new Location(Integer.parseInt(mapId), result[0].x, result[0].y);
                        mOnLocationListener.onLocationUpdated(loc);
                        networkModule.syncDataToServer(loc, SyncDataEvent.ON_LOCATION_UPDATED_EVENT, null);
                        currentLocation.clear();
                        // confidence is read in parallel with result, so it needs at least as many
                        // entries as result.
                        for (int i = 0; i < result.length; i++) {
                            currentLocation.add(new UserLocation("", Integer.valueOf(mapId), new android.graphics.PointF(result[i].x, result[i].y), confidence[i]));
                        }
                    } else {
                        // A null map id or empty result sends null to the listener and leaves
                        // currentLocation holding the previous fix.
                        mOnLocationListener.onLocationUpdated(null);
                    }
                }
            }
        });
        mOnLocationListener = listener;
        instance = this;
    }

    public NetworkModule getNetworkModule() {
        return networkModule;
    }

    /**
     * Returns null, after logging an error, if no engine has been constructed yet.
     */
    public static LocationEngine getInstance() {
        if (instance == null) {
            synchronized (LocationEngine.class) {
                if (instance == null) {
                    Log.e(TAG, "Location Engine not instantiated properly!");
                }
            }
        }
        return instance;
    }

    public void start() {
        mLocationUtil.startLocation();
    }

    public void stop() {
        mLocationUtil.stopLocation();
    }

    public void destroy() {
        mLocationUtil.destroy();
    }

    public ArrayList<Location> findShortestPath(Location src, Location dst, PathType pathType) {
        brabenia.wherami.lbs.datatype.Location pathSrc = new brabenia.wherami.lbs.datatype.Location(src.areaId, new float[]{src.x, src.y});
        brabenia.wherami.lbs.datatype.Location pathDst = new brabenia.wherami.lbs.datatype.Location(dst.areaId, new float[]{dst.x, dst.y});
        Pair result;
        // normal passes true for all five flags; disable passes false for the second, third and
        // fifth.
        switch (pathType) {
            case normal:
                result = PathFinder.getInstance().findShortestPathAndSrcNearestRegion(pathSrc, pathDst, null, true, true, true, true, true);
                break;
            case disable:
                result = PathFinder.getInstance().findShortestPathAndSrcNearestRegion(pathSrc, pathDst, null, true, false, false, true, false);
                break;
            default:
                result = null;
        }
        // Reported before the null check, so a search with no path found is still synced.
        getNetworkModule().syncDataToServer(dst, SyncDataEvent.FIND_PATH_EVENT, pathType.toString());
        if (result == null) {
            return null;
        }
        ArrayList<Location> resultLocations = new ArrayList<>();
        // result.first is itself a Pair whose first element is the point list; inserting each at
        // index 0 reverses it, so library order A, B, C yields C, B, A.
        for (brabenia.wherami.lbs.datatype.Location l : (ArrayList<brabenia.wherami.lbs.datatype.Location>) ((Pair) result.first).first) {
            // pts holds x at index 0 and y at index 1.
            resultLocations.add(0, new Location(l.areaId, l.pts[0], l.pts[1]));
        }
        return resultLocations;
    }

    public ArrayList<Facility> searchFacility(SiteConfig siteConfig, String keyword) {
        final ArrayList<Facility> facilities = new ArrayList<>();
        // The listener fills facilities only when it runs, which may be after this method returns;
        // on failure the list stays empty.
        RequestFacade.searchFacilities(siteConfig, keyword, null, null, new RequestListenerOnUIThread<List<Facility>>() {

            @Override
            public void onResultInUI(List<Facility> result, Exception exception) {
                if (exception != null || result == null) {
                    Log.e("searchFacility", "onResultInUI: search failed", exception);
                    return;
                }
                for (Facility f : result) {
                    Log.e("searchFacility", "onResultInUI: " + f.getName());
                    facilities.add(f);
                }
            }
        });
        return facilities;
    }

    public enum PathType {
        normal,
        disable
    }

    public brabenia.wherami.lbs.datatype.Location getLocationOriginal(Location newLoc) {
        return new brabenia.wherami.lbs.datatype.Location(newLoc.areaId, new float[]{newLoc.x, newLoc.y});
    }

    public ArrayList<brabenia.wherami.lbs.datatype.Location> getLocationOriginalList(ArrayList<Location> locations) {
        ArrayList<brabenia.wherami.lbs.datatype.Location> result = new ArrayList<>();
        for (Location l : locations) {
            result.add(new brabenia.wherami.lbs.datatype.Location(l.areaId, new float[]{l.x, l.y}));
        }
        return result;
    }

    public interface OnLocationListener {
        void onLocationUpdated(Location location);
    }

    public interface OnDataRetrievedListener {
        void onXYDataReady(String data);

        void onLatLongDataReady(String data);
    }

    /**
     * Each constructor sets one coordinate form, leaving the other fields at zero.
     */
    public static class Location {
        public float latitude, longitude;
        public int areaId;
        public float x, y;

        public Location(int areaId, float x, float y) {
            this.areaId = areaId;
            this.x = x;
            this.y = y;
        }

        public Location(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            // Serialises every public field, including the unset zero ones.
            return new Gson().toJson(this).toString();
        }
    }
}
