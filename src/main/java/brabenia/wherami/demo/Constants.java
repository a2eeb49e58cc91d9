/*
 * Holds process-wide mutable state for the collector: the map view size, the current site, area,
 * user and upload names, lookup tables filled at runtime, and the area KD-tree. The path getters
 * join appAreaPath, currentSiteName and area IDs at call time, so their results change whenever
 * currentSiteName or currentAreaID is reassigned. getWifiPackageFileName stores the time it stamps
 * into the zip name, and getCurrentUploadedFileTs returns that stored time. To pair a package name
 * with its timestamp, the name must be built first.
 */
package brabenia.wherami.demo;

import android.os.Environment;
import android.support.v4.util.ArrayMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sf.javaml.core.kdtree.KDTree;

import org.json.JSONArray;
import org.json.JSONObject;

public class Constants {

    public static int mapViewWidth = 0;
    public static int mapViewHeight = 0;
    public static int directionSliderValue = 0;
    public static int positionalETValue = 0;

    public static String appName = "WiFiCollectorNew";
    public static String metadataFileName = "meta.txt";
    public static String dbRecordFileName = "db.txt";
    public static String relativeWiFiDataFolder = "/WifiData";
    public static String currentAreaID = "";
    public static String currentAreaName = "";
    public static int currentAreaPointCount = -1;
    public static String currentSiteName = "";
    public static String currentUserName = "";

    //Colors
    public static final String COLOR_MAP_FACILITIES = "#000000";
    public static final String COLOR_FLOOR_DB_PROCESSING = "#00FF00";
    public static final String COLOR_FLOOR_UPLOADED = "#FFFF00";
    public static final String COLOR_FLOOR_TESTING = "#FF0000";
    public static final String COLOR_FLOOR_UNTESTING = "#BEBEBE";
    public static final String COLOR_MAP_POINTS_TESTED = "#FF0000";
    public static final String COLOR_MAP_POINTS_UNTESTING = "#006400"; //DarkGreen
    public static final String COLOR_MAP_POINTS_DB_FINISHED = "#00FF00"; //Green

    //Paths

    public static String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath(); // /storage/sdcard0 or similar
    /**
     * Static fields initialize top to bottom, so appName and externalStoragePath must stay above
     * this line; with appName as shown this gives "<storage>/WiFiCollectorNew".
     */
    public static String appRootPath = externalStoragePath + '/' + appName;
    public static String appSitesRecordFilePath = appRootPath + "/sites_db.txt";
    public static String appAreaPath = appRootPath + "/areas";
    public static String appAggregatedPath = appRootPath + "/uploads";
    /**
     * relativeWiFiDataFolder already begins with a slash, so it is appended without an extra
     * separator.
     */
    public static String toUploadWiFiDataFolder = appRootPath + relativeWiFiDataFolder;
    public static String currentUploadName = "";
    public static String currentUploadZipFileName = "";
    public static int uploadCurrNum = 0, uploadTotalNum = 0;
    private static long uploadedFileTimestamp;
    /**
     * "kk" is the 1–24 hour field, so midnight prints as 24 rather than 00. SimpleDateFormat is
     * not thread-safe, and both formatters are shared statics.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss");
    /**
     * Uses underscores in place of slashes and colons so the formatted date can sit inside a file
     * name.
     */
    private static SimpleDateFormat uploadSDF = new SimpleDateFormat("MM_dd_yyyy_kk_mm_ss");
    public static String dcHostsServerAddr = "https://globals.dc-server.example/";
    /**
     * Built once from dcHostsServerAddr at class load; reassigning dcHostsServerAddr later does
     * not change this value.
     */
    public static String dcBuildingsServerAddr = dcHostsServerAddr + "globals" + "/" + "dc_areas" + "/";
    public static ArrayList<String> dbSitePackageDownloadList = new ArrayList<>();
    public static ArrayMap<String, String> sitesInfo = new ArrayMap<>();
    public static ArrayMap<Integer, String> buildingsInfo = new ArrayMap<>();
    public static ArrayMap<String, JSONArray> facilitiesInfo = new ArrayMap<>();
    public static ArrayMap<String,String> typesInfo = new ArrayMap<>();
    public static ArrayMap<String, JSONObject> floorInfo = new ArrayMap<>();
    public static ArrayMap<String, Integer> packageVersionMap = new ArrayMap<>();

    /**
     * Replaced by FileUtils.getLocationMapFromSDCard on each load: keys are 2-D map coordinates
     * and stored values are point indices.
     */
    public static KDTree areaKDTree;
    public static WCAreaInfo currentWCAreaInfo;


    /**
     * With an empty currentSiteName the result ends in "/areas/", so set the site before using any
     * getter that builds on this one.
     */
    public static String getAppSiteAreaPath(){
        return appAreaPath + "/" + currentSiteName;
    }

    public static String getAreaFolderPath(String areaId){
        return getAppSiteAreaPath() + "/" + areaId;
    }

    public static String getCurrentAreaFolderPath(){
        return getAppSiteAreaPath() + "/" + currentAreaID;
    }

    /**
     * Example: site "S1" and area "A7" give appAreaPath + "/S1/A7/meta.txt".
     */
    public static String getAreaMetadataPath(String areaId){
        return getAppSiteAreaPath() + "/" + areaId + "/" + metadataFileName;
    }

    /**
     * The record sits beside the area folder rather than inside it ("…/S1/A7_db.txt"), so deleting
     * the area folder leaves it in place.
     */
    public static String getAreaDBRecordPath(String areaId){
        return getAppSiteAreaPath() + "/" + areaId + "_" + dbRecordFileName;
    }

    public static String getCurrentAreaMetadataPath(){
        return getAppSiteAreaPath() + "/" + currentAreaID + "/" + metadataFileName;
    }

    public static String getWifiPackageFilePath(){
        return appAggregatedPath + "/" + getWifiPackageFileName();
    }

    /**
     * Overwrites uploadedFileTimestamp on every call, including calls made through
     * getWifiPackageFilePath, so two calls can give two names. The result has the form
     * dc_<upload>_<site>_MM_dd_yyyy_kk_mm_ss.zip.
     */
    public static String getWifiPackageFileName(){
        uploadedFileTimestamp = System.currentTimeMillis();
        Date resultDate = new Date(uploadedFileTimestamp);
        return "dc_" + currentUploadName + "_" + currentSiteName + "_" + uploadSDF.format(resultDate) + ".zip";
    }

    public static String getDateTimeFromTimestamp(long timestamp){
        Date date = new Date(timestamp);
        return sdf.format(date);
    }

    /**
     * Returns 0, the field's default, until getWifiPackageFileName has run at least once.
     */
    public static long getCurrentUploadedFileTs(){
        return uploadedFileTimestamp;
    }

}
