/*
 * Shows the names of a building's areas as a text list and, on a tap, hands the area, its index,
 * and the building and site given to setAreas to an OnFloorItemClickListener.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;

public class FloorListAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Starts empty, so getCount is zero until setAreas supplies data.
	 */
	private List<Area> areas = new ArrayList<Area>();
	private OnFloorItemClickListener listener = null;
	private Building building;
	private SiteConfig site;
	
	public FloorListAdapter(Context context) {
		this.context = context;
		
	}
	@Override
	public int getCount() {
		return areas.size();
	}
	@Override
	public Object getItem(int position) {
		return areas.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View view, ViewGroup v) {
		if(view==null){
			view = LayoutInflater.from(context)
					.inflate(R.layout.list_item_text,null);
		}
		TextView text = (TextView)view.findViewById(R.id.item_text);
		text.setText(LanguageController.parseLanJson(areas.get(position).getName()));
		// The tap is taken on the text view, and the listener is read at click time, so a listener
		// set after binding still receives taps.
		text.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onFloorItemClick(areas.get(position),position, building,site);
				}
			}
			
		});
		return view;
	}
	/**
	 * Replaces the data without calling notifyDataSetChanged, so callers refresh the view
	 * themselves; a null list becomes an empty one.
	 */
	public void setAreas(List<Area> areas,Building b,SiteConfig site){
		this.building = b;
		this.site = site;
		if(areas!=null)
			this.areas = areas;
		else
			this.areas = new ArrayList<Area>();
	}
	public void setOnFloorItemClickListener(OnFloorItemClickListener listener){
		this.listener = listener;
	}
	
	
	public interface OnFloorItemClickListener{
		public void onFloorItemClick(Area area,int index,Building b,SiteConfig site);
	}
}
