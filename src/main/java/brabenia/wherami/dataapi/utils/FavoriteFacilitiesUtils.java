/*
 * Keeps favourite facility ids per site in SharedPreferences as one comma-joined string, under the
 * site key plus "_favoriteFac". readFavoriteFacilities loads that string into a static list, and
 * storeFacility, removeFacility and isContained work on that list. Only saveFavoriteFacilities
 * writes it back, so a site is read before use and saved after changes. The list is static and
 * shared by every caller, whatever Context or site is used.
 */
package brabenia.wherami.dataapi.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.SiteConfig;

public class FavoriteFacilitiesUtils {
	private static FavoriteFacilitiesUtils instance;
	private Context mContext;
	
	private static List<String> savedFacilities = new ArrayList<String>();
	
	private FavoriteFacilitiesUtils(Context context){
		mContext = context.getApplicationContext();
	}
	
	public static FavoriteFacilitiesUtils getInstance(Context context){
		if(instance==null){
			instance = new FavoriteFacilitiesUtils(context);
		}
		return instance;
	}
	
	public int getCount(){
		return savedFacilities.size();
	}
	
	public void readFavoriteFacilities(SiteConfig site){
		String savedStr = PreferenceUtils.getStringValue(mContext, site.key + "_favoriteFac");
		// An empty stored string splits into one empty element, which is skipped so that
		// getCount returns 0.
		String [] result = savedStr.split(",");
		savedFacilities.clear();
		for(int i=0; i<result.length; i++){
			if(!result[i].isEmpty()){
				savedFacilities.add(result[i]);
			}
		}
	}

	public void saveFavoriteFacilities(SiteConfig site){
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		// Joins ids with no trailing comma, e.g. ids 12 and 7 give "12,7".
		for(String f: savedFacilities){
			if(isFirst){
				isFirst = false;
			}else{
				sb.append(",");
			}
			sb.append(f);
		}
		PreferenceUtils.saveStringValue(mContext, site.key + "_favoriteFac", sb.toString());
	}
	public void storeFacility(Facility f){
		if(f!=null){
			// Duplicates are not checked: storing one facility twice keeps two ids, and
			// removeFacility then drops only one.
			savedFacilities.add(f.getId().toString());
		}else{
			throw new IllegalStateException("Null facility is been storing.");
		}
	}
	
	public Boolean removeFacility(Facility f){
		return savedFacilities.remove(f.getId().toString());
	}
	
	public Boolean isContained(Facility f){
		return savedFacilities.contains(f.getId().toString());
	}
	
	public static List<String> getSavedFacilities(){
		return savedFacilities;
	}
	
}
