/*
 * Feeds a list view with facility search results drawn from several search helpers, one after
 * another. search() resets state and starts the first helper. Each helper's DynamicResultSet
 * reports its growing size through a SizeObserver on a background thread. The observer posts to
 * the main thread, which updates the row count and, when a helper ends, records its total and
 * starts the next one. getFacId uses the recorded totals to map a flat row position to one
 * helper's result set, and getView renders that facility or, while loading, a trailing indicator
 * row.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kelvin.instant_search.DynamicResultSet;
import kelvin.instant_search.SearchHelper;
import kelvin.instant_search.SizeObserver;

import evrelio.ConstantValue;

import brabenia.mapviewapi.R;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;

import org.json.JSONException;
import org.json.JSONObject;

public class NewInstantSearchAdapter extends BaseAdapter{
	
	private String curSearchText;
	private ArrayList<SearchHelper<Integer>> mSearchHelpers;
	private List<Building> buildings;
	private HashMap<Integer,Area> areaIdToArea;
	private HashMap<Integer,Facility> facIdToFac;
	
	private LayoutInflater layoutInflater;
	private Context context;
	private String mCurrentLanguage;
	private Handler uiHandler;

	private String previousText;
	/**
	 * Rows currently available: the summed totals of finished helpers plus the running count of
	 * the current one.
	 */
	private int resultSetSize;
	/**
	 * Summed totals of the helpers already finished; the running size of the current helper is
	 * added to this base.
	 */
	private int prevResultSetSize;
	/**
	 * One entry per helper: its final result count, or -1 while it has not finished or not
	 * started. getFacId walks these in order.
	 */
	private int[] searchHelperTotalSizes;
	private int currSearchHelperIndex;
	private ArrayList<DynamicResultSet<Integer>> resultSets;
	
	/**
	 * Marks every helper as unfinished, so the first -1 that getFacId meets is the set still
	 * loading.
	 */
	private void initSearchHelperTotalSizes(){
		for(int i=0;i<searchHelperTotalSizes.length;i++){
			searchHelperTotalSizes[i] = -1;
		}
	}
	
	/**
	 * The totals array is sized once, here, from the helper list. previousText starts empty, so
	 * the first non-empty search counts as a change.
	 */
	public NewInstantSearchAdapter(Context context,ArrayList<SearchHelper<Integer>> searchHelpers,List<Building> buildings,HashMap<Integer,Area> areaIdToArea,HashMap<Integer,Facility> facIdToFac,String language) {
		layoutInflater = LayoutInflater.from(context);
		// Observer callbacks arrive on a background thread; this main-looper handler is where they
		// touch adapter state.
		uiHandler = new Handler(context.getMainLooper());
		this.buildings = buildings;
		this.areaIdToArea = areaIdToArea;
		this.facIdToFac = facIdToFac;
		mSearchHelpers = searchHelpers;
		searchHelperTotalSizes = new int[mSearchHelpers.size()];
		resultSets = new ArrayList<DynamicResultSet<Integer>>();
		this.context = context;
		mCurrentLanguage = language;
		previousText = "";
	}

	/**
	 * Redraws only on a real change, because getView reads mCurrentLanguage for every row.
	 */
	public void updateLanguage(String language) {
		if(!mCurrentLanguage.equals(language)){
			mCurrentLanguage = language;
			notifyDataSetChanged();
		}
	}
	/**
	 * True from the start of a non-empty search until the last helper ends; while true, getCount
	 * adds the loading row.
	 */
	private boolean loading;
	/**
	 * The observer of the current helper. Callbacks from any older observer compare themselves
	 * against this field and drop out.
	 */
	private SizeObserver sizeObserver;
	/**
	 * public void onChanged(int size);
	 * This method is always called in the background Thread
	 * ************
	 * public void onEnd(int totalSize);
	 * This method is always called in the background Thread
	 * Warning: Make sure the calling of onEnd is later than onChanged
	 * *************
	 * The method should not block the Thread
	 *
	 */
	private void searchNextResultSet(){
		// A new observer per helper lets callbacks from a replaced search be told apart by
		// identity.
		sizeObserver = new SizeObserver() {
			/**
			 * If stop is set to true, the instance will be immediately abandoned.
			 */
			private boolean stop;
			private static final int INTERVAL = 20;
			
			@Override
			public void onChanged(final int size) {
				// Only multiples of 20 reach the UI, for example sizes 20, 40 and 60. A final
				// count of 35 shows up only when onEnd reports the total.
				if(size % INTERVAL != 0){
					return;
				}
				final SizeObserver my = this;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(stop){
							return;
						}else if(my != sizeObserver){
							stop = true;
							return;
						}
						// Example: earlier helpers ended with 12 results and this one reports 40,
						// so 52 rows are shown.
						resultSetSize = prevResultSetSize+size;
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onEnd(final int totalSize) {
				final SizeObserver my = this;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(stop){
							return;
						}else if(my != sizeObserver){
							stop = true;
							return;
						}
						resultSetSize = prevResultSetSize+totalSize;
						// Becomes the new base, so the next helper's counts are added after this
						// helper's results.
						prevResultSetSize = resultSetSize;
						
						searchHelperTotalSizes[currSearchHelperIndex] = totalSize;
						// After the last helper, the loading row is dropped. Otherwise this
						// observer is detached and the next helper starts, which replaces
						// sizeObserver.
						if((mSearchHelpers.size()-1) == currSearchHelperIndex){
							loading = false;
						}else{
							resultSets.get(currSearchHelperIndex).removeSizeChangeListener(sizeObserver);
							searchNextResultSet();
						}
						notifyDataSetChanged();
					}
				});
			}
		};
		// The pre-increment moves to the next helper; from the -1 set in search(), the first call
		// picks index 0. Each result set lands in resultSets at its helper's index, because both
		// lists start empty together.
		DynamicResultSet<Integer> resultSet = mSearchHelpers.get(++currSearchHelperIndex).search(curSearchText);
		resultSet.addSizeChangeListener(sizeObserver);
		resultSets.add(resultSet);
	}
	
	/**
	 * The same text again does nothing. A non-empty previous text means a listener is attached and
	 * must be removed. Empty text clears everything; any other text restarts from the first
	 * helper.
	 */
	public void search(@NonNull String text){
		if(!text.equals(previousText)){
			if(previousText.length() > 0){
				resultSets.get(currSearchHelperIndex).removeSizeChangeListener(sizeObserver);
			}
			previousText = text;
			resultSetSize = 0;
			if(text.length() == 0){
				resultSets.clear();
				sizeObserver = null;
				loading = false;
				// The list is invalidated rather than just changed, because the old rows no longer
				// belong to any result set.
				notifyDataSetInvalidated();
			}else{
				initSearchHelperTotalSizes();
				resultSets.clear();
				currSearchHelperIndex = -1;//for iterating the search helpers
				prevResultSetSize = 0;//the result size in the previous search end, loading may be true
				curSearchText = text;
				searchNextResultSet();
				loading = true;
				notifyDataSetInvalidated();
			}
		}
	}
	
	@Override
	public int getCount() {
		if(loading)
			return resultSetSize+1;//extra row for the loading indicator
		return resultSetSize;
	}

	@Override
	public Facility getItem(int position) {
		return facIdToFac.get(getFacId(position));
	}

	@Override
	public long getItemId(int position) {
		return getFacId(position);
	}
	
	/**
	 * Subtracts the finished totals in order until the position falls inside one helper. Example:
	 * totals {5, -1} and position 7; 7 is not below 5, so 2 remains and the loading helper 1 is
	 * asked for datum 2. Positions at or beyond resultSetSize, such as the loading row, give -1.
	 */
	private int getFacId(int position){
		if(position < resultSetSize){
			//now position is between 0 and resultSetSize(exclusive)
			int i=0,searchHelperIndex = -1;
			for(;i<searchHelperTotalSizes.length;i++){
				if(searchHelperTotalSizes[i] == -1){
					//this result set is still loading, so the position lies in it
					searchHelperIndex = i;
					break;
				}
				if(position < searchHelperTotalSizes[i]){
					searchHelperIndex = i;
					break;
				}
				position -= searchHelperTotalSizes[i];
			}
			if(searchHelperIndex == -1||position == -1){
				throw new IllegalStateException();
			}

			try {
				// getDatum declares InterruptedException. If it is thrown, the trace is printed
				// and the method falls through to -1.
				return resultSets.get(searchHelperIndex).getDatum(position);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return -1;//not a facility;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Child views are looked up once per inflated row and cached in a ViewHolder tag for
		// recycled rows.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.icon_text_item_3,
					parent, false);
			holder = new ViewHolder();
			holder.loading = convertView.findViewById(R.id.loading);
			holder.content = convertView.findViewById(R.id.item_content);
			holder.title = (TextView) holder.content.findViewById(R.id.title);
			holder.subtitle = (TextView) holder.content
					.findViewById(R.id.subtitle);
			holder.icon = (ImageView) holder.content.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (ConstantValue.isLargeTextEnabled(context)) {
			ConstantValue.resizeTextView(context, holder.title);
			ConstantValue.resizeTextView(context, holder.subtitle);
		}
		// The row just past the results is the loading indicator; getCount includes it only while
		// loading.
		if (position == resultSetSize) {
			holder.loading.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.GONE);
		} else {
			holder.loading.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
			final Facility item = getItem(position);
			String name = item.getNameAndDescForNonMap(mCurrentLanguage).first;
			
			Area area = areaIdToArea.get(item.getAreaID());
			// The subtitle is built as the area name, then the zone from the language-selected
			// details JSON, then the owning building when there is more than one building, each
			// joined by spaces.
			String buildingOrRegionOrFloorDesc = "";
			if(area != null){
				buildingOrRegionOrFloorDesc = LanguageController.parseLanJson(area.getName(),mCurrentLanguage);
			}
			String details = item.getDetails();
			try {
				JSONObject details_current = new JSONObject(LanguageController.parseLanJson(details,mCurrentLanguage));
				String zone = details_current.getString("zone");
				if(buildingOrRegionOrFloorDesc.length() > 0){
					buildingOrRegionOrFloorDesc += " ";
				}
				buildingOrRegionOrFloorDesc += zone;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(buildings.size() > 1 && area != null){
				String buildingName = null;
				// There is no break, so if several buildings hold the area, the last match in the
				// list is used.
				for(Building building:buildings){
					if(building.getArea(area.getId()) != null){
						buildingName = building.getName();
					}
				}
				if(buildingName != null){
					if(buildingOrRegionOrFloorDesc.length() > 0){
						buildingOrRegionOrFloorDesc += " ";
					}
					buildingOrRegionOrFloorDesc += LanguageController.parseLanJson(buildingName,mCurrentLanguage);
				}
			}
			String facAddress = item.getAddress();
			if(facAddress != null && facAddress.length() > 0){
				String facZone = item.getZone();
				if(facZone != null){
					facAddress = facZone+" "+LanguageController.parseAddress(facAddress, mCurrentLanguage);
				} else {
					facAddress = LanguageController.parseAddress(facAddress, mCurrentLanguage);
				}
				// A non-empty address, with its optional zone in front, goes on its own line above
				// the rest.
				buildingOrRegionOrFloorDesc = facAddress+"\n"+buildingOrRegionOrFloorDesc;
			}
			holder.title.setText(name);
			holder.subtitle.setText(buildingOrRegionOrFloorDesc);
			ConstantValue.fixWordWrapping(holder.title);
			// Clears any bitmap left over in a recycled row.
			holder.icon.setImageBitmap(null);
		}
		return convertView;
	}

	class ViewHolder {
		private View loading;
		private View content;
		private TextView title;
		private TextView subtitle;
		private ImageView icon;
	}
}
