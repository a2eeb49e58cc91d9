/*
 * Panel that inflates the site_select_panel layout into itself and holds an expandable list (sites
 * as groups, buildings as children) and a floor list. A site click toggles its group, expanding
 * only when the site has buildings; a building click loads that building's areas into the floor
 * list; every site, building and floor click is then forwarded to the external OnItemClickListener
 * if one is set. showOrHide slides the panel in or out, and hiding only sets GONE once the
 * slide-out animation ends.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.ui.adapter.FloorListAdapter;
import brabenia.wherami.common.ui.adapter.SiteExpandableListAdapter;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.model.SiteConfig;

public class SiteSelectPanel extends LinearLayout {
	private ExpandableListView siteLv;
	private ListView floorLv;
	private SiteExpandableListAdapter siteAdapter;
	private FloorListAdapter floorAdapter; 
	/**
	 * Starts empty so the adapter built in init() has a list before setSites is called; setSites
	 * keeps the caller's list reference, not a copy.
	 */
	private List<SiteConfig> sites = new ArrayList<SiteConfig>();
	private OnItemClickListener onItemClickListener = null;
	private Animation slideInToUpAnimation, slideOutToDownAnimation;
	private LinearLayout siteSelectPanel;
	
	public SiteSelectPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init(){
		// Inflating with a null root means the layout's own root layout params are not applied.
		siteSelectPanel = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.site_select_panel, null);
		this.addView(siteSelectPanel);
		siteLv = (ExpandableListView)siteSelectPanel.findViewById(R.id.site_select_list);
		siteAdapter = new SiteExpandableListAdapter(getContext(), sites);

		siteAdapter.setOnItemClickListener(new SiteExpandableListAdapter.OnItemClickListener() {
			
			@Override
			public void onSiteItemClickListener(SiteConfig site, int groupPosition, boolean isGroupExpand) {
				if (isGroupExpand)
					siteLv.collapseGroup(groupPosition);
				else if(site.getBuildings().size() > 0)
					siteLv.expandGroup(groupPosition);
				if(onItemClickListener != null)
					onItemClickListener.onSiteItemClick(site, isGroupExpand);
			}

			@Override
			public void onBuildingItemClickListener(SiteConfig site, Building building) {
				// floorAdapter is created later in init(), but this callback only runs on user
				// clicks after init() has finished. The floor list has no adapter until the first
				// building click, and each click re-sets it so the list rebinds from the top.
				floorAdapter.setAreas(building.getAreaList(), building, site);
				floorLv.setAdapter(floorAdapter);
				if(onItemClickListener != null)
					onItemClickListener.onBuildingItemClick(site, building);
			}
		});
		siteLv.setAdapter(siteAdapter);
		slideInToUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_to_up);
		slideOutToDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_down);
				
		slideOutToDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			// Hiding is deferred to here so the panel stays visible while it slides out.
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
			}
		});
		
		floorLv = (ListView)siteSelectPanel.findViewById(R.id.floor_lv);
		floorAdapter = new FloorListAdapter(getContext());
		floorAdapter.setOnFloorItemClickListener(new FloorListAdapter.OnFloorItemClickListener() {

			@Override
			public void onFloorItemClick(Area area, int floorIdx,
					Building building, SiteConfig site) {
				if(onItemClickListener != null)
					onItemClickListener.onFloorItemClick(site, building, area);
			}
		});
	
	}
	
	
	
	public void setSites(List<SiteConfig> sites){
		this.sites = sites;
		siteAdapter.setSites(this.sites);
		// Re-setting the adapter makes the expandable list rebind from scratch with the new data.
		siteLv.setAdapter(siteAdapter);
	}
	
	public void showOrHide(){
		// While a slide-out is running the panel is still VISIBLE, so a second call restarts the
		// slide-out instead of showing it.
		if(getVisibility() != VISIBLE){
			setVisibility(VISIBLE);
			startAnimation(slideInToUpAnimation);
		}else{
		
			startAnimation(slideOutToDownAnimation);
		}
	}
	
	/**
	 * Only notifies the adapters; it picks up changes made to the lists they already hold.
	 */
	public void refresh(){
		siteAdapter.notifyDataSetChanged();
		floorAdapter.notifyDataSetChanged();
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		this.onItemClickListener = onItemClickListener;
	}
	
	public interface OnItemClickListener{
		public void onFloorItemClick(SiteConfig site, Building building, Area area);
		public void onSiteItemClick(SiteConfig site, boolean isGroupExpand);
		public void onBuildingItemClick(SiteConfig site, Building building);
	}
}
