/*
 * Gives static access to one private SharedPreferences file named "setting". Its handle is cached
 * in a static field and opened lazily by whichever method first gets a non-null Context. Getters
 * return the caller's default when a key is missing. Savers commit each value synchronously on its
 * own. saveScanHistory keeps a short JSON list of recently scanned facilities under
 * KEY_SCAN_HISTORY. The string, boolean, int and long getters and savers also log an info line
 * under "commonsAPI".
 */
package brabenia.wherami.dataapi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.json.JsonParser;
import brabenia.wherami.dataapi.model.ScanHistory;

public class PreferenceUtils{

	public static final String DECLARE_VERSION = "declare_version";
	public static final String PACKAGE_DOWNLOADED = "package_dowloaded";
	public static final String FIRST_OPEN_TIME = "first_open_time";
	public static final String LAST_ENTER_SITE = "last_enter_site";
	public static final String KEY_LANGUAGE = "language";
	public static final String DISABILITY_MODE = "disability";
	public static final String FAVORITE_FACILITIES = "favorite_facilities";
	public static final String TREASURE_HUNT_POINTS = "hunt_checkpoints";
	public static final String TREASURE_HUNT_CURRENT_INDEX = "hunt_index";
	public static final String KEY_SCAN_HISTORY = "scan_history";
	
	public static final String NAVI_STAIR="navi_stair";
	public static final String NAVI_LIFT="navi_lift";
	public static final String NAVI_ELE="navi_ele";
	public static final String NAVI_DISABLE="navi_disable";
	
    public static final String KEY_AREA_ID = "areaId";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_SERVER = "server";
    public static final String KEY_ALGORITHM = "algorithm";
    /**
     * Has the same value as KEY_SERVER, so both constants address one stored entry.
     */
    public static final String KEY_DEBUG_SERVER = "server";
    public static final String KEY_PORT = "port";
    public static final String KEY_HAS_DB = "hasDb";
    public static final String KEY_FIRST_TIME_USE = "isFirstTime";
    
    public static final String KEY_FACILITY = "facility_";
    
	public final static String PREFERENCE_NAME = "setting";
    /**
     * Null until initPreference runs or a method gets a non-null Context. If it is still null and
     * the Context passed is null, the method throws NullPointerException.
     */
    private static SharedPreferences preferences;
    
    /**
     * After this, the next call with a non-null Context reopens the file.
     */
    public static void reset(){
    	preferences = null;
    }
	
    public static void initPreference(Context context){
    	preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Deletes keys made of PACKAGE_DOWNLOADED, an underscore and one or more ASCII letters; a
     * suffix with a digit or underscore is left alone. Each key is removed by its own commit. The
     * first failed commit returns false, with earlier removals already kept.
     */
    public static boolean removeAllSiteDownloadedStates(Context context){
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	
    	Map<String, ?> m = preferences.getAll();
    	for(String k: m.keySet()){
    		if(k.matches(PACKAGE_DOWNLOADED+"_[a-zA-Z]+")){
    			if(!remove(context, k)){
    				return false;
    			}
    		}
    	}
    	return true;
    }
    
    public static boolean remove(Context context, String key){
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.remove(key);
    	// Returns whether the synchronous commit succeeded.
    	return editor.commit();
    }
    
    public static String getStringValue(Context context, String key) {
    	// A missing key reads as the empty string.
    	return getStringValue(context, key, "");
    }

    public static String getStringValue(Context context, String key, String d){
    	Log.i("commonsAPI", "getStringValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	return preferences.getString(key, d);
    }
    
    public static boolean getBooleanValue(Context context, String key, boolean d){
    	Log.i("commonsAPI", "getBooleanValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	return preferences.getBoolean(key, d);
	}
    
    public static boolean contains(Context context, String key) {
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
		return preferences.contains(key);
	}

    public static int getIntValue(Context context, String key, int d){
    	Log.i("commonsAPI", "getIntValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	return preferences.getInt(key, d);
	}
    
    public static int getIntValue(Context context, String key) {
    	// A missing key reads as 0.
    	return getIntValue(context, key, 0);
	}
    
    public static long getLongValue(Context context, String key, long d){
    	Log.i("commonsAPI", "getLongValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	return preferences.getLong(key, d);
	}

	public static Set<String> getStringSet(Context context, String key, Set<String> d){
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	
    	return preferences.getStringSet(key, d);
	}
    
	public static void saveStringValue(Context context, String key, String value){
    	Log.i("commonsAPI", "saveStringValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString(key, value);
    	// The commit's boolean result is not passed back to the caller.
    	editor.commit();
    }

    public static void saveBooleanValue(Context context, String key, Boolean value){
    	Log.i("commonsAPI", "saveBooleanValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
	}
    
    public static void saveIntValue(Context context, String key, int value){
    	Log.i("commonsAPI", "saveIntValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt(key, value);
    	editor.commit();
	}
    
    public static void saveLongValue(Context context, String key, long value){
    	Log.i("commonsAPI", "saveLongValue...");
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putLong(key, value);
    	editor.commit();
	}    

	public static void saveStringSet(Context context, String key, Set<String> values){
    	if(preferences==null && context!=null){
    		initPreference(context);
    	}
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putStringSet(key, values);
    	editor.commit();
    }    
    
 
    /**
     * Builds an entry named after the facility, falling back to its localized type description
     * when the name is null or empty. It then rewrites the stored JSON list so that this link
     * appears once, first, in a list of at most three entries.
     */
    public static boolean saveScanHistory(Context context, Facility facility, String link){
    	ScanHistory scanHistory = new ScanHistory();
    	if(facility.getName()!=null && !facility.getName().equals("")){
    		scanHistory.name = facility.getName();
    	}else{
    		scanHistory.name = facility.getTypeDescriptionL(context);
    	}
    	scanHistory.link = link;
    	String scanHistoryString = PreferenceUtils.getStringValue(context, PreferenceUtils.KEY_SCAN_HISTORY);
    	List<ScanHistory> scanHistoryList = new ArrayList<ScanHistory>();
    	try{
    		// A missing or empty history starts from a new empty list instead of being parsed.
    		if(scanHistoryString!=null && !scanHistoryString.equals("")){
    			scanHistoryList = JsonParser.parseArray(scanHistoryString, ArrayList.class, ScanHistory.class);
    		}
    		// Only the first entry with the same link is dropped. Each save here removes its match
    		// before adding, so lists written here hold each link once.
    		for(int i=0; i<scanHistoryList.size(); i++){
	        	if(scanHistoryList.get(i).link.equals(link)){
	        		scanHistoryList.remove(i);  
	        		break;
	        	}
	        }
	        
	        scanHistoryList.add(0, scanHistory);
	        
	        // One removal is enough because a stored list of at most three grows by one here. [A,
	        // B, C] plus a new link D becomes [D, A, B, C], then [D, A, B]. Saving B's link again
	        // gives [B, A, C] with no trim.
	        if(scanHistoryList.size()>3){
	        	scanHistoryList.remove(scanHistoryList.size()-1);
	        }
	        
	        String saveStr = JsonParser.toJsonArray(scanHistoryList, List.class, ScanHistory.class);
	        PreferenceUtils.saveStringValue(context, PreferenceUtils.KEY_SCAN_HISTORY, saveStr);
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
        
        return true;
    }

}
