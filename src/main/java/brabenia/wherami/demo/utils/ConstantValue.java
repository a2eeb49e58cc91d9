/*
 * Collects app-wide constants in one class of public static fields. It holds map-item group keys,
 * map layer indices with their count, source codes telling where a screen was opened from, click
 * states, and Handler message codes. It also keeps two mutable flags, isTest and allowTestSite,
 * which every class reading this class shares, a link format, a list of course codes, and an array
 * of database model classes filled in once by a static block.
 */
package brabenia.wherami.demo.utils;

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

@SuppressWarnings("ALL")
public class ConstantValue {
    public final static String API_KEY = "YOUR_API_KEY";

    /**
     * A compile-time constant, so checks on it can be folded in when the reading code is compiled
     * and a change takes effect only after those classes are rebuilt.
     */
    public static final boolean DEBUG = true;

    /**
     * Mutable and shared by every class that reads it; a boolean field starts false until
     * something assigns it.
     */
    public static boolean isTest;

    public static boolean allowTestSite;

    /**
     * String keys that name groups of map items; the same string must be used to add a group and
     * to look it up again.
     */
    public static final String MAPITEM_GROUP_DES = "des";
    public static final String MAPITEM_GRAPH_POLYGONS = "graph_polygons";

    public static final String MAPITEM_GROUP_PATH = "path";
    public static final String MAPITEM_GROUP_SRC_DEST = "src_dest";
    public static final String MAPITEM_GROUP_PLACE = "place";
    public static final String MAPITEM_GROUP_SRC = "src";
    public static final String MAPITEM_GROUP_EVENTS = "event";
    public static final String MAPITEM_GROUP_FACILITIES = "facility";
    public static final String MAPITEM_GRAPH_VIRTUAL_REALITY = "virtual_reality";
    public static final String MAPITEM_GROUP_ADS = "advertisement";

    public static final float ARRIVE_TARGET_THRETHOLD = 10f;


    /**
     * Equals the number of LAYER_ indices below, which run 0 to 3; a new layer needs a new index
     * and a larger count.
     */
    public final static int MAP_LAYER_COUNT = 4;


    public final static int LAYER_COMMON_MAP_ITEM = 0;
    public final static int LAYER_ANIMATION_ITEM = 1;
    public final static int LAYER_MARK = 2;
    /**
     * LocationAnimationUtil passes this index to refresh only the user-location layer on each
     * animation frame.
     */
    public final static int LAYER_USER_LOCATION = 3;

    public final static int FACILITY_TYPE_PANORAMIC = 21;


    public static final String FILENAME = "screenshot.png";

    /**
     * The source codes are not contiguous: 8 is not used, and 9 to 13 are declared out of order,
     * so a new code must be checked against every value here.
     */
    public final static int FROM_SEARCH = 0;
    public final static int FROM_SEARCH_HISTORY = 1;
    public final static int FROM_SEARCH_RESULT = 2;
    public final static int FROM_SELECT_LOCATION = 3;
    public final static int FROM_NAVIGATION = 4;
    public final static int FROM_MAIM = 5;
    public final static int FROM_2D5MAP = 6;
    public final static int FROM_REDIRECT = 7;
    public final static int FROM_ADVERTISEMENT = 10;
    public final static int FROM_COURSE = 9;
    public final static int FROM_FAVORITE_FAC = 12;
    public final static int FROM_FEEDBACK = 13;
    public final static int FROM_SCANNER = 11;

    /**
     * Tells what a map click means: 0 for a normal click, 1 to pick a navigation point, 2 to pick
     * a feedback point.
     */
    public static final int CLICK_STATE_NORMAL = 0;
    public static final int CLICK_STATE_SELECT_NAVIGATE_LOCATION = 1;
    public static final int CLICK_STATE_SELECT_FEEDBACK_LOCATION = 2;

    /**
     * Message codes 0 to 27 run without gaps in this block; a new one should take the next free
     * value.
     */
    public final static int MSG_DOWNLOAD_BEGIN = 0;
    public final static int MSG_DOWNLOAD_PERCENT_CHANGED = 1;
    public final static int MSG_DOWNLOAD_FINISHED = 2;
    public final static int MSG_DOWNLOAD_FAILED = 3;
    public final static int MSG_UPDATE_BEGIN = 4;
    public final static int MSG_UPDATE_FINISHED = 5;
    public final static int MSG_UPDATE_FAILED = 6;
    public final static int MSG_LOAD_BUILDING_AREA_BEGIN = 7;
    public final static int MSG_DATA_CORRUPTION = 8;
    public final static int MSG_LOAD_BUILDING_AREA_FINISHED = 9;
    public final static int MSG_INIT_MAP = 10;
    public final static int MSG_START_DOWNLOAD_PACKAGE = 11;
    public final static int MSG_LOAD_ALL_BUILDINGS_AREAS = 12;
    public final static int MSG_REDRAW_MAP = 13;
    public final static int MSG_UPDATE_PROGRESS = 14;
    public final static int MSG_INIT_FINISHED = 15;
    public final static int MSG_SWITCH_SITE = 16;
    public final static int MSG_LOCATION_SERVICE_DESTROYED = 17;
    public final static int MSG_ALGORITHM_DATA_READ_BEGIN = 18;
    public final static int MSG_WIFI_CONNECTED = 19;
    public final static int MSG_WIFI_NOT_ENABLED_WHEN_SCANNING = 20;
    public final static int MSG_INIT_LOCUTIL_FINISHED = 21;
    public final static int MSG_GET_REGIONS = 22;
    public final static int MSG_ANDROID_LOCATION_SERVICE_NOT_ENABLED_WHEN_SCANNING = 23;
    public final static int MSG_LOCATION_SERVICE_REGISTERED = 24;
    public final static int MSG_INIT_LOCATION_UTIL_FINISHED = 25;
    public final static int MSG_WIFI_DISABLED_WHEN_SCANNING = 26;
    public final static int MSG_WIFI_DISABLED_WHEN_START_SCANNING = 27;

    /**
     * These three take the values 14, 15 and 16, the same numbers as MSG_UPDATE_PROGRESS,
     * MSG_INIT_FINISHED and MSG_SWITCH_SITE.
     */
    public final static int MSG_GET_LOCATION_RESULT = 14;
    public final static int MSG_GET_SCAN_RESULT = 15;
    public final static int MSG_GET_SHORTEST_PATH_BY_POLYGON_SUCCESS = 16;


    public static final int AD_RANGE = 50;

    /**
     * Has one %s slot, so String.format must be given exactly one argument to fill the path
     * segment.
     */
    public static final String APP_DOWNLOAD_LINK_FORMATE = "http://download.example/redirect/%s/download.html";

    /**
     * Filled once by the static block when the class is first initialized; the field is public and
     * not final, so other code can replace the whole array.
     */
    public static Class<?>[] _siteDBModels;
    static {
        // Sixteen model classes: fifteen from the server table packages and FacTypeLookup from the
        // local one.
        _siteDBModels = new Class<?>[]{Site.class, Advertisement.class, Area.class, Building.class,
                Connector.class, Course.class, Edge.class, Event.class, Facility.class, Img.class,
                Pano.class, Ref.class, Region.class, Type.class, Beacon.class, FacTypeLookup.class};
    }

    /**
     * Four-letter upper-case codes kept in alphabetical order.
     */
    public static final String[] COURSE_CODES = new String[]{"ACCT", "BIEN", "BTEC", "CBME", "CENG", "CHEM", "CIEM", "CIVL", "COMP", "CSIT", "ECON"
            , "EEMT", "EESM", "ELEC", "EMBA", "ENEG", "ENGG", "ENTR", "ENVR", "ENVS", "EVNG", "EVSM", "FINA", "FYTG", "GBUS", "GFIN", "GNED", "HART"
            , "HLTH", "HUMA", "IBTM", "IDPO", "IELM", "IMBA", "ISOM", "JEVE", "LABU", "LANG", "LIFS", "MAFS", "MARK", "MATH", "MECH", "MESF", "MGCS"
            , "MGMT", "MIMT", "NANO", "PHYS", "RMBI", "SBMT", "SCED", "SCIE", "SHSS", "SOSC", "SSMA", "TEMG", "UROP"};
}
