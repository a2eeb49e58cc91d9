/*
 * Drives indoor positioning. Each Wi-Fi scan, and each iBeacon reading with a listed UUID, becomes
 * input for a BrabeNiaLBSCalculation, and its results are relayed to the caller's listeners. The
 * constructor opens the site database and creates the calculation, whose load callback initialises
 * PathFinder with the loaded regions; it then wires both scanners. startLocation and stopLocation
 * toggle scanning. Wi-Fi results go raw to the scan listener, then as lists of BSSID ids and
 * levels to the calculation, whose results are posted to the main thread. Region and scale queries
 * read straight from the calculation.
 */
package brabenia.wherami.lbs.process;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.dataapi.db.DBConfig;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Connector;
import brabenia.wherami.dataapi.db.table.server.Edge;
import brabenia.wherami.dataapi.db.table.server.Ref;
import brabenia.wherami.dataapi.db.table.server.Region;
import brabenia.wherami.lbs.datatype.BssidMap;
import brabenia.wherami.lbs.datatype.LBSCompleteRegion;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.datatype.raw.AP;
import brabenia.wherami.lbs.datatype.raw.APList;
import brabenia.wherami.lbs.object.LeScanner;
import brabenia.wherami.lbs.object.WifiScanner;
import brabenia.wherami.lbs.utils.Log;
import brabenia.wherami.lbs.utils.pathfinder.PathFinder;

/**
 * Feeds Wi-Fi scans and matching iBeacon readings into BrabeNiaLBSCalculation and relays its results
 * to the registered listeners.
 */
public class LocationUtil implements ILocationUtil {
    private WifiScanner wifiScanner;

    private OnWifiDisabledWhenScanning mOnWifiDisabledWhenScanning;

    private OnWifiNotEnabledWhenStartScanningListener mOnWifiNotEnabledWhenStartScanningListener = null;
    /**
     * Starts true and is set false whenever a result arrives with a null area id; nothing here
     * sets it back to true.
     */
    private boolean isInCurrentSite = true;

    private OnGetLocationResultListener mOnGetLocationResultListener = null;
    private OnGetScanResultListener mOnGetScanResultListener = null;
    private OnInitFinishedListener mOnInitFinishedListener = null;

    private String mDataFilePath = "";

    public void setAlgoUpdateFrenquency(long frequency){
    }

    private OnReadingDataBeginListener mOnReadingDataBeginListener = null;

    private BrabeNiaLBSCalculation mCalculationHandler;
    private final boolean isClearCashedWifi = false;

    /**
     * Set by startLocation and stopLocation, and read through isStarted().
     */
    private boolean isStarted = false;

    private Context mContext;
    private LeScanner mLeScanner;
    // iBeacon UUIDs whose readings are passed to the calculation
    public static final String[] uuid_cups = {
            "D56A59F6-6D0D-4294-9157-DBD501F73746",
            "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
    };

    /**
     * dataFile is a directory holding one folder per site; initDB builds the database path from it
     * and siteName.
     */
    public LocationUtil(final Context context, final String siteName, String dataFile) {
        Log.v("locationUtil", "dataFile:" + dataFile);

        initDB(context, dataFile, siteName);

        this.wifiScanner = new WifiScanner(context);
        this.mContext = context;
        mDataFilePath = dataFile;
        // The calculation thread may finish loading before mCalculationHandler is stored; the
        // callback waits for it.
        synchronized (this) {
            mCalculationHandler = new BrabeNiaLBSCalculation(mDataFilePath, siteName, this.mContext, new Runnable() {
                @Override
                public void run() {
                    synchronized (LocationUtil.this) { }
                    Log.i("PATHFINDER", "Just started initPathFinder");
                    // Regions come from the calculation, so PathFinder can only be initialised
                    // once loading is done. The init listener is read at this moment, so only a
                    // listener set before loading finishes is notified.
                    PathFinder.getInstance().init(getCompleteRegions(),
                            siteName);

                    if (mOnInitFinishedListener != null) mOnInitFinishedListener.onInitFinishedListener();
                }
            });
        }
        mCalculationHandler
                        .setOnLocationFinishListener(new BrabeNiaLBSCalculation.OnLocationFinishListener() {

                            @Override
                            public void onLocationFinish(String areaID,
                                                         PointF[] location, Float[] accurance,
                                                         String type, APList missingAPs) {
                                // This listener relays nothing; it only records a result with no
                                // area as being outside the site.
                                if (areaID == null)
                                    isInCurrentSite = false;
                            }
                        });

        // Tells the calculation whether the device's natural orientation is portrait or landscape.
        mCalculationHandler.setScreenDefaultOrientation(getDeviceDefaultOrientation());


        mLeScanner = new LeScanner(this.mContext);
        mLeScanner.setBluetoothEventListener(new LeScanner.BluetoothEventListener() {
            @Override
            public void onLeFound(String source, int rssi, String uuid,
                                  int major, int minor, long millis) {
                // The UUID match is exact and case-sensitive, and the first match posts one
                // reading and stops. Example: major 12 and minor 3 give the key "[12,3]". The
                // reading is stamped with the current time, not the scanner's millis argument.
                for(String s : uuid_cups) {
                    if (uuid.contentEquals(s)) {
                        mCalculationHandler.postCalculate("[" + major + "," + minor + "]", rssi, System.currentTimeMillis());
                        break;
                    }
                }
            }

            @Override
            public void onProblemed() {

            }

            @Override
            public void onScanAvailable(boolean available) {

            }
        });

        configWiFiReceiver();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void startLocation() {

        // The returned value is not checked: a failed check only notifies the listener, and
        // scanning still starts.
        isWifiEnable();

        wifiScanner.start();
        wifiScanner.setBandControlEnabled(true);

        mLeScanner.start();

        isStarted = true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void stopLocation() {

        wifiScanner.stop();
        wifiScanner.setBandControlEnabled(false);
        isStarted = false;

        mLeScanner.stop();
    }

    private void initDB(Context context, String dataFile, String siteName) {
        Class[] classes = new Class[]{Area.class,
                Building.class,
                Connector.class,
                Edge.class,
                Ref.class,
                Region.class};

        // Example: dataFile "/data/maps" and site "lab" give "/data/maps/lab/lab.db". DBFacade is
        // initialised with a map holding just this one site.
        String dbPath = dataFile + "/" + siteName + "/" + siteName + ".db";

        DBConfig dbConfig = new DBConfig(dbPath, siteName);
        HashMap<String, DBConfig> map = new HashMap<String, DBConfig>();
        map.put(siteName, dbConfig);
        DBFacade.init(context, map);

    }

    @Override
    protected void finalize() throws Throwable {
        wifiScanner.destory();
        super.finalize();
    }

    private void configWiFiReceiver() {
        wifiScanner.setOnWifiEventListener(new WifiScanner.OnWifiEventListener() {
            private HashMap<String, Long> lastWifiTimeStamps = new HashMap<String, Long>();

            @Override
            public void onWifiScanStarted() {

            }

            @Override
            public void onWifiScanStopped() {

            }

            @Override
            public void onWifiScanPaused() {

            }

            @Override
            public void onWifiScanResume() {

            }

            @Override
            public void onWifiScanFinished(List<ScanResult> results) {
                // The caller gets the raw results before conversion, even when BssidMap is not
                // ready.
                if (mOnGetScanResultListener != null) {
                    mOnGetScanResultListener.onGetScanResult(results);
                }

                APList aplist = new APList();
                for(ScanResult result : results) {
                    // Example: BSSID "00:1a:2b:3c:4d:5e" loses its colons and is parsed as hex
                    // 0x001a2b3c4d5e. BssidMap turns that number into the id used as the AP key,
                    // so two results with the same BSSID overwrite each other.
                    AP ap = new AP(BssidMap.getInstance().getId(Long.parseLong(result.BSSID.replace(":",""), 16)));
                    ap.level = (short)result.level;
                    aplist.put(ap.BSSID, ap);
                    Log.d("aplist", (int) ap.BSSID + ":" + (int) ap.level);
                }
                // The list is built, but it is only sent to the calculation once BssidMap reports
                // it is initialised; otherwise the scan is dropped.
                if(!BssidMap.getInstance().isInit())
                    return;
                mCalculationHandler.postCalculate(aplist, null,"M", false, null);
            }

            @Override
            public void onWifiScanChanged(boolean enabled) {
                // Only a change to disabled is reported; re-enabling calls no listener.
                if (mOnWifiDisabledWhenScanning != null && !enabled) {
                    mOnWifiDisabledWhenScanning.onWifiDisable();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean isWifiEnable() {
        boolean canScan = this.wifiScanner.isScanAvailable();
        if (!canScan && mOnWifiNotEnabledWhenStartScanningListener != null) {
            // null is passed in place of a WifiManager.
            mOnWifiNotEnabledWhenStartScanningListener.onWifiNotEnabledWhenScanning(null);
        }
        return canScan;
    }

    @Override
    public void setOnWifiNotEnabledWhenStartScanningListener(OnWifiNotEnabledWhenStartScanningListener onWifiNotEnabledWhenStartScanningListener) {
        this.mOnWifiNotEnabledWhenStartScanningListener = onWifiNotEnabledWhenStartScanningListener;
    }

    @Override
    public void setOnWifiDisabledWhenScanningListener(OnWifiDisabledWhenScanning onWifiDisabledWhenScanning) {
        this.mOnWifiDisabledWhenScanning = onWifiDisabledWhenScanning;
    }

    @Override
    public void setOnGetLocationResultListener(final OnGetLocationResultListener onGetLocationResultListener) {
        this.mOnGetLocationResultListener = onGetLocationResultListener;

        // Results arrive on the calculation's thread. The Runnable reads
        // mOnGetLocationResultListener when it runs, so nothing is delivered if destroy() clears
        // the field before the post executes.
        mCalculationHandler
                .setOnLocationFinishListener(new BrabeNiaLBSCalculation.OnLocationFinishListener() {
                    @Override
                    public void onLocationFinish(final String areaID,
                                                 final PointF[] location, final Float[] accurance, final String type, APList missingAPs) {
                        if (areaID == null) isInCurrentSite = false;

                        // deliver the result on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnGetLocationResultListener != null) {
                                    mOnGetLocationResultListener.onGetLocationResult(areaID, location, accurance, type);
                                }
                            }
                        });

                    }

                });

    }

    @Override
    public void setOnGetScanResultListener(OnGetScanResultListener onGetScanResultListener) {
        this.mOnGetScanResultListener = onGetScanResultListener;

    }

    /**
     * Infers the natural orientation: landscape at rotation 0 or 180, or portrait at 90 or 270,
     * means the device is naturally landscape. Example: a phone turned 90 degrees shows landscape,
     * so this returns portrait.
     */
    private int getDeviceDefaultOrientation() {

        WindowManager windowManager = (WindowManager) this.mContext
                .getSystemService(Context.WINDOW_SERVICE);

        Configuration config = this.mContext.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            Log.v("defOrien", "landscape");
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            Log.v("defOrien", "portait");
            return Configuration.ORIENTATION_PORTRAIT;
        }

    }

    @Override
    public void setOnReadingDataBeginListener(final OnReadingDataBeginListener onReadingDataBeginListener) {
        this.mOnReadingDataBeginListener = onReadingDataBeginListener;

        // The wrapper forwards through the field and checks it for null on each call, so passing
        // null just silences the event.
        mCalculationHandler.setOnReadingDataBeginListener(new BrabeNiaLBSCalculation.OnReadingDataBebginListener() {
            @Override
            public void onReadingDataBegin() {
                if (mOnReadingDataBeginListener != null) {
                    mOnReadingDataBeginListener.onReadingDataBegin();
                }
            }
        });
    }

    public HashMap<Integer, LBSCompleteRegion> getCompleteRegions(){
        return mCalculationHandler.getCompleteRegions();
    }

    public float getMapScale(int areaId){
        // areaId is looked up as its decimal string, so 7 becomes "7". A missing scale falls back
        // to 1.
        Float scale = mCalculationHandler.getMapScale(areaId + "");
        return scale == null?1: scale;
    }

    /**
     * Converts scan results the same way as live scans. It posts them without the BssidMap
     * readiness check, with the flag set to true and with the given mapId.
     */
    public void calLocation(List<ScanResult> scanResults, Integer mapId){
        APList aplist = new APList();
        for(ScanResult result : scanResults) {
            AP ap = new AP(BssidMap.getInstance().getId(Long.parseLong(result.BSSID.replace(":",""), 16)));
            ap.level = (short)result.level;
            aplist.put(ap.BSSID, ap);
        }
        mCalculationHandler.postCalculate(aplist, null,"M", true, mapId);
    }

    public List<LBSRegion> getCompleteRegionsByAreaId(int areaId) {

        // Returns a new list of the area's regions, or null while no regions are loaded for it.
        if (mCalculationHandler.getCompleteRegions() != null
                && mCalculationHandler.getCompleteRegions().get(areaId) != null) {
            List<LBSRegion> res = new ArrayList<LBSRegion>();
            for (LBSRegion r : mCalculationHandler.getCompleteRegions().get(areaId).values()) {
                res.add(r);
            }

            return res;
        }

        return null;
    }

    public List<LBSRegion> getCompleteIndoorRegionsByAreaId(int areaId) {

        // Same as getCompleteRegionsByAreaId, but over the indoor regions: it returns a fresh
        // list, or null when the area has none.
        if (mCalculationHandler.getCompleteIndoorRegions() != null
                && mCalculationHandler.getCompleteIndoorRegions().get(areaId) != null) {
            List<LBSRegion> res = new ArrayList<LBSRegion>();
            for (LBSRegion r : mCalculationHandler.getCompleteIndoorRegions().get(areaId).values()) {
                res.add(r);
            }

            return res;
        }

        return null;
    }

    public List<LBSRegion> getBoundaryRegionsByAreaId(int areaId) {
        // Unlike the other region getters, this returns the calculation's own list rather than a
        // copy, and null when the area has no entry.
        if (mCalculationHandler.getBoundaryRegions() != null) {

            return mCalculationHandler.getBoundaryRegions().get(areaId);
        }
        return null;
    }

    @Override
    public void setOnInitFinishedListener(OnInitFinishedListener onInitFinishedListener) {
        this.mOnInitFinishedListener = onInitFinishedListener;
    }

    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void destroy() {
        // Stops the calculation and both scanners. Only the location and scan listeners are
        // cleared.
        mCalculationHandler.destroy();
        wifiScanner.stop();
        wifiScanner.destory();
        mLeScanner.destory();
        mOnGetLocationResultListener = null;
        mOnGetScanResultListener = null;
    }

    public WifiScanner getWifiScanner() {
        return wifiScanner;
    }
}
