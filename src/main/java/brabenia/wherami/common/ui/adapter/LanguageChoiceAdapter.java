/*
 * Lists a site's languages as a tick-style choice list built from the site's language JSON, an
 * object mapping language key to display name. Keys are sorted so that positions are stable. A
 * tapped row is only remembered here until getSelected reads it.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import brabenia.wherami.common.ui.widget.base.ChoiceAdapter;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.language.LanguageController;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageChoiceAdapter extends ChoiceAdapter {

	/**
	 * -1 means nothing has been tapped; isSelected and getSelected then fall back to
	 * LanguageController.getLanguage().
	 */
	private int selected = -1;
	private ArrayList<String> sortedKeys = new ArrayList<String>();
	private LinkedHashMap<String, String> langs  = new LinkedHashMap<String, String>();
    public LanguageChoiceAdapter(Context context,Site site) {
		super(context, false, STYLE_TICK);
		
		String lang = site.getLangs();
		JSONObject obj;
		try {
			obj = new JSONObject(lang);
		} catch (JSONException e) {
			e.printStackTrace();
			sortedKeys.add(LanguageController.DEFAULT_LAN_KEY);
			langs.put(LanguageController.DEFAULT_LAN_KEY, LanguageController.DEFAULT_LAN_NAME);
			return;
		}
		
		Iterator<String> i = obj.keys();
		while (i.hasNext()) {
			String k = i.next();
			String v = "";
			try {
				v = obj.getString(k);
			} catch (JSONException e) {
				e.printStackTrace();continue;
			}
			sortedKeys.add(k);
			langs.put(k, v);
		}
		
		// An object with no usable entries also yields the default entry, so the list is never
		// empty.
		if(sortedKeys.size()==0){
			sortedKeys.add(LanguageController.DEFAULT_LAN_KEY);
			langs.put(LanguageController.DEFAULT_LAN_KEY, LanguageController.DEFAULT_LAN_NAME);
		}else{
			Collections.sort(sortedKeys);
		}
	}

    @Override
    public String getText(int position) {
    	return langs.get(sortedKeys.get(position));
    }

    @Override
    public Bitmap getIcon(int position) {
        return null;
    }

    @Override
    public boolean isSelected(int position) {
    	if(selected!=-1)
    		return position==selected;
    	return sortedKeys.get(position).equals(
    			LanguageController.getLanguage());
    }

    @Override
    public void onItemClick(int position) {
    	selected = position;
    	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sortedKeys.size();
    }

    /**
     * Returns the position itself; text and keys come from getText and getSelected.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }
    
    /** 返回选中的语言**/
    public String getSelected(){
    	if(selected==-1){
    		return LanguageController.getLanguage();
    	}
    	return sortedKeys.get(selected);
    }
    
    /**
     * Drops the tapped choice, so the tick again follows the current language.
     */
    public void resetSelected(){
    	selected = -1;
    }
}
