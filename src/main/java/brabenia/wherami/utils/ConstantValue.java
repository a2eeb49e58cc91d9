/*
 * Holds constants shared across the app: group keys for map items, Handler message codes, map
 * layer indices, codes for the screen an action came from, click states, a course code list, two
 * mutable test flags and the list of site database model classes. Only the model list is computed,
 * once, in the static initializer when the class is first used.
 */
package brabenia.wherami.utils;

import brabenia.wherami.dataapi.db.table.local.FacTypeLookup;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Beacon;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Connector;
import brabenia.wherami.dataapi.db.table.server.Edge;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Pano;
import brabenia.wherami.dataapi.db.table.server.Ref;
import brabenia.wherami.dataapi.db.table.server.Region;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;
import brabenia.wherami.dataapi.db.table.server.dynamic.Course;
import brabenia.wherami.dataapi.db.table.server.dynamic.Event;

public class ConstantValue {
    /**
     * Public and not final, so any code can replace or edit it; the static initializer fills it
     * with sixteen model classes before any outside read.
     */
    public static Class<?>[] _siteDBModels;

    /**
     * Same pattern as the download format in APKVersionCheck; its %s is filled through
     * String.format.
     */
    public static final String APP_DOWNLOAD_LINK_FORMATE = "http://download.vendor.example/redirect/%s/download.html";
    
    public static final String FILENAME = "screenshot.png";

    public static final String PANORAMA_BASE_URL = "http://proxy.vendor.example/360demoVizz";
    public static final String SITE_CONFIG_FILE_URL = "https://config.vendor.example/globals/dc_hosts";

    public static final String MAPITEM_GROUP_PATH = "path";
    public static final String MAPITEM_GROUP_PLACE = "place";
    public static final String MAPITEM_GROUP_FACILITIES = "facility";
    public static final String MAPITEM_GROUP_EVENTS = "event";
    public static final String MAPITEM_GROUP_ADS = "advertisement";
    public static final String MAPITEM_GROUP_SRC = "src";
    public static final String MAPITEM_GROUP_DES = "des";
    public static final String MAPITEM_GRAPH_POLYGONS = "graph_polygons";
    public static final String MAPITEM_GRAPH_VIRTUAL_REALITY = "virtual_reality";
    public static final String MAPITEM_GROUP_SRC_DEST ="src_dest";

    /**
     * Message codes cover 0 to 27; each value appears once except 14, 15 and 16, which the scan
     * result, shortest path and location result codes below reuse.
     */
    public static final int MSG_DOWNLOAD_BEGIN = 0;
    public static final int MSG_DOWNLOAD_PERCENT_CHANGED = 1;
    public static final int MSG_DOWNLOAD_FINISHED = 2;
    public static final int MSG_DOWNLOAD_FAILED = 3;
    public static final int MSG_UPDATE_BEGIN = 4;
    public static final int MSG_UPDATE_FINISHED = 5;
    public static final int MSG_UPDATE_FAILED = 6;
    public static final int MSG_LOAD_BUILDING_AREA_BEGIN = 7;
    public static final int MSG_DATA_CORRUPTION = 8;
    public static final int MSG_LOAD_BUILDING_AREA_FINISHED = 9;
    public static final int MSG_INIT_MAP = 10;
    public static final int MSG_START_DOWNLOAD_PACKAGE =11;
    public static final int MSG_LOAD_ALL_BUILDINGS_AREAS = 12;
    public static final int MSG_REDRAW_MAP = 13;
    public static final int MSG_UPDATE_PROGRESS = 14;
    public static final int MSG_INIT_FINISHED = 15;
    public static final int MSG_SWITCH_SITE = 16;
    public static final int MSG_LOCATION_SERVICE_DESTROYED = 17;
    public static final int MSG_ALGORITHM_DATA_READ_BEGIN = 18;
    public static final int MSG_WIFI_CONNECTED = 19;
    public static final int MSG_WIFI_NOT_ENABLED_WHEN_SCANNING = 20;
    public static final int MSG_INIT_LOCUTIL_FINISHED = 21;
    public static final int MSG_GET_REGIONS = 22;
    /**
     * These equal MSG_INIT_FINISHED, MSG_SWITCH_SITE and MSG_UPDATE_PROGRESS, so a single switch
     * on Message.what cannot list both names of such a pair as separate cases.
     */
    public static final int MSG_GET_SCAN_RESULT = 15;
    public static final int MSG_GET_SHORTEST_PATH_BY_POLYGON_SUCCESS = 16;
    public static final int MSG_GET_LOCATION_RESULT = 14;
    public static final int MSG_ANDROID_LOCATION_SERVICE_NOT_ENABLED_WHEN_SCANNING = 23;
    public static final int MSG_LOCATION_SERVICE_REGISTERED = 24;
	public static final int MSG_INIT_LOCATION_UTIL_FINISHED = 25;
    public static final int MSG_WIFI_DISABLED_WHEN_SCANNING = 26;
	public static final int MSG_WIFI_DISABLED_WHEN_START_SCANNING = 27;


    /**
     * LocationAnimationUtil uses this both as the distance and as the radius difference under
     * which an animated value snaps to its target.
     */
    public static final float ARRIVE_TARGET_THRETHOLD = 10f;

	public static final int FACILITY_TYPE_PANORAMIC = 21;
    /**
     * The FROM_ codes, this one included, are all distinct and run from 0 to 13, with no constant
     * for 8.
     */
    public static final int FROM_MAIM = 5;
    /**
     * Equals the number of layer indices below, 0 to 3.
     */
    public static final int MAP_LAYER_COUNT = 4;
    public static final int LAYER_COMMON_MAP_ITEM = 0;
    public static final int LAYER_ANIMATION_ITEM = 1;
    public static final int LAYER_MARK = 2;
    public static final int LAYER_USER_LOCATION = 3;
    public static final int FROM_SEARCH = 0;
    public static final int FROM_SEARCH_HISTORY = 1;
    public static final int FROM_SEARCH_RESULT = 2;
    public static final int FROM_SELECT_LOCATION = 3;
    public static final int FROM_NAVIGATION = 4;
    public static final int FROM_2D5MAP = 6;
    public static final int FROM_REDIRECT = 7;
    public static final int FROM_ADVERTISEMENT = 10;
    public static final int FROM_COURSE = 9;
    public static final int FROM_FAVORITE_FAC = 12;
    public static final int FROM_SCANNER = 11;
    public static final int FROM_FEEDBACK = 13;

    public static final int CLICK_STATE_NORMAL = 0;
    public static final int CLICK_STATE_SELECT_NAVIGATE_LOCATION = 1;
    public static final int CLICK_STATE_SELECT_FEEDBACK_LOCATION = 2;

    public static final int AD_RANGE = 50;

    /**
     * Fifty-eight four-letter uppercase codes, listed in alphabetical order.
     */
    public static final String[] COURSE_CODES = {
    		"ACCT",
    		"BIEN",
    		"BTEC",
    		"CBME",
    		"CENG",
    		"CHEM",
    		"CIEM",
    		"CIVL",
    		"COMP",
    		"CSIT",
    		"ECON",
    		"EEMT",
    		"EESM",
    		"ELEC",
    		"EMBA",
    		"ENEG",
    		"ENGG",
    		"ENTR",
    		"ENVR",
    		"ENVS",
    		"EVNG",
    		"EVSM",
    		"FINA",
    		"FYTG",
    		"GBUS",
    		"GFIN",
    		"GNED",
    		"HART",
    		"HLTH",
    		"HUMA",
    		"IBTM",
    		"IDPO",
    		"IELM",
    		"IMBA",
    		"ISOM",
    		"JEVE",
    		"LABU",
    		"LANG",
    		"LIFS",
    		"MAFS",
    		"MARK",
    		"MATH",
    		"MECH",
    		"MESF",
    		"MGCS",
    		"MGMT",
    		"MIMT",
    		"NANO",
    		"PHYS",
    		"RMBI",
    		"SBMT",
    		"SCED",
    		"SCIE",
    		"SHSS",
    		"SOSC",
    		"SSMA",
    		"TEMG",
    		"UROP",
	};
    
    /**
     * Both flags are public and not final, so they start false and any code can switch them at
     * runtime.
     */
    public static boolean isTest = false;
    public static boolean allowTestSite = false;

    static {
    	// Runs once when the class initializes, so the array is filled before the first outside
    	// access, with the classes in the order written here.
    	_siteDBModels = new Class<?>[] {
		        Site.class, Advertisement.class, Area.class, Building.class,
		        Connector.class, Course.class, Edge.class, Event.class, Facility.class,
		        Img.class, Pano.class, Ref.class, Region.class, Type.class,
		        Beacon.class, FacTypeLookup.class
		};
   }

}
