/*
 * Feeds a list view with facility rows, each made of a title, a location line and an optional
 * logo. The constructor first orders the caller's list. When a location is given and its area is
 * found in a site building, it sorts by distance from the user; when no location is given, it
 * sorts by altitude. It then records which building holds each facility's area. getView reads the
 * list and those building indices by position, while LaodBitmapTask reads logos off the main
 * thread, keeps them in bitmapCache by logo id and triggers a redraw so they appear.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import brabenia.wherami.common.R;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.model.UserLocation;

public class FavoriteFacilityAdapter extends BaseAdapter{
	private List<Facility> facilities;
	private Context context;
	private boolean showIcon = true;
	/**
	 * Logo bitmaps keyed by logo id; they are written only by LaodBitmapTask.onPostExecute, read
	 * in getView and recycled in finalize.
	 */
	private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	private OnItemClickListener onItemClickListener = null;
	private SiteConfig site;
	/**
	 * Holds, for each position in facilities, the index into site.getBuildings() of the building
	 * holding that facility's area, or null when no building holds it.
	 */
	private List<Integer> buildingIndices;
	
	public FavoriteFacilityAdapter(List<Facility> facilities,
			Context context,UserLocation myLocation,SiteConfig site) {
		this.facilities = facilities;
		this.context = context.getApplicationContext();
		this.site = site;
		
		// If a location is given but its area lies in no building, neither sort runs and the list
		// keeps the caller's order.
		if(myLocation!=null){
			
			Building found = null;
			for(Building b : site.getBuildings()){
				if(b.getArea(myLocation.getAreaId())!=null){
					found = b;
					break;
				}
			}
			if(found!=null){
				double scale = found.getScale();
				Facility.sortFacilityByDistance(facilities,
						myLocation.getPoint().x, 
							myLocation.getPoint().y, 
								myLocation.getAreaId(),(float) scale);
			}
		}else{
			Facility.sortFacilityByAltitude(facilities);
		}
		
		// Built after the sort step so that entry i belongs to facilities.get(i) as getView reads
		// it.
		buildingIndices = new ArrayList<Integer>();
		for(int i=0;i<facilities.size();i++){
			buildingIndices.add(getBuildingIndex(facilities.get(i)));
		}
	}

	/**
	 * Returns the index of the first building whose getArea finds the facility's area, or null if
	 * none does; e.g. with buildings [A, B] and the area only in B it returns 1.
	 */
	private Integer getBuildingIndex(Facility f){
		for(int i=0;i<site.getBuildings().size();i++){
			if(site.getBuildings().get(i).getArea(f.getAreaID())!=null){
				return i;
			}
		}
		return null;
	}
	
	@Override
	public int getCount() {
		return facilities.size();
	}

	@Override
	public Object getItem(int position) {
		return facilities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.v("SearchResultAdapter","getview");
		if(convertView==null){
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.icon_text_item2, null);
		}
		
		ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
		TextView title= (TextView)convertView.findViewById(R.id.title);
		TextView subtitle = (TextView)convertView.findViewById(R.id.subtitle);
		Facility facility = facilities.get(position);
		String name = facility.getNameL(context);
		// An empty localized name falls back to the facility's type description, so the title is
		// not left blank.
		title.setText((name.equals(""))?facility.getTypeDescriptionL(context):name);
		subtitle.setText(getInfoString(facility,position));
		icon.setVisibility(View.VISIBLE);
		// Reset to the placeholder first because a recycled row may still show another facility's
		// logo.
		icon.setImageResource(R.drawable.no_pic);
		if(showIcon){
			Bitmap b = bitmapCache.get(facility.getLogoID());
			if(b!=null){
				icon.setImageBitmap(b);
			}else{
				// On a cache miss the placeholder stays until the task caches the bitmap and calls
				// notifyDataSetChanged, whose redraw then finds it in the cache.
				new LaodBitmapTask().execute(facility.getLogoID());
			}
		}else{
			icon.setVisibility(View.GONE);
		}
		// The listener is read at bind time, so one set later applies only to rows bound after
		// that.
		if(onItemClickListener!=null){
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onItemClickListener.onItemClick(position, facilities.get(position));
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Builds "[address  ]area name[ building name]"; the building name is
	 * added only when the site has more than one building.
	 */
	private String getInfoString(Facility f,int position){
		
		// The area is found by scanning the buildings, and if none has it the subtitle is empty;
		// e.g. with two buildings and an address, the result is address, two spaces, area name, a
		// space, building name.
		Area area = null;
		for(Building b : site.getBuildings()){
			area = b.getArea(f.getAreaID());
			if(area!=null)break;
		}
		if(area==null)return "";
		String str = LanguageController.parseLanJson(area.getName());
		if(site.getBuildings().size()>1){
			Integer buildingIndex = buildingIndices.get(position);
			if(buildingIndex!=null){
				Building b = site.getBuildings().get(buildingIndex);
				str+=" "+LanguageController.parseLanJson(b.getName());
			}
		}
		// An address of only whitespace counts as absent.
		if(f.getAddress()!=null && !f.getAddress().trim().equals("")){
			str=LanguageController.parseAddress(f.getAddress())+"  " +str;
		}
		
		return str;
	}
	private class LaodBitmapTask extends AsyncTask<Integer, Integer, Bitmap>{
		private Integer logoId;

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap b = null;
			// Stored in the task so onPostExecute files the bitmap under the id it was loaded for.
			logoId = params[0];
			try {
				b = RequestFacade.getImgFromSDCard(params[0], site.key);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result!=null){
				bitmapCache.put(logoId, result);
				FavoriteFacilityAdapter.this.notifyDataSetChanged();
			}
		}
		
	}

	public void setIsShowIcon(boolean showIcon){
		this.showIcon = showIcon;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Recycles every cached bitmap when the adapter is finalized, skipping null values.
		Iterator<Map.Entry<Integer, Bitmap>> i = bitmapCache.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry<Integer, Bitmap> entry = i.next();
			if(entry.getValue()!=null){
				entry.getValue().recycle();
			}
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		this.onItemClickListener = listener;
	}
	
	
	public interface OnItemClickListener{
		public void onItemClick(int position,Facility f);
	}
}
