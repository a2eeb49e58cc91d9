/*
 * Shows one level of a category tree as a grid of types. The intent's "parentId" picks the layout
 * and the top-left control, and a background thread then fetches the map from type id to child
 * types. It builds a DirectoryItem for each child of that parent, sorts them by rank and hands the
 * list to the GridView on the UI thread. Tapping an item with children of its own opens another
 * instance of this activity one level deeper; any other item opens a search result screen filtered
 * by its type id. Taps and long presses are both reported through the application's network module
 * as "id|name".
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import evrelio.application.SyncDataEvent;

import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.HCSlideMenuController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;

import garnenia.HCConstants;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewDirectoryActivity extends Activity {
	
	private GridView gridView;
	private ArrayList<DirectoryItem> shoppingGuideItems;
	/**
	 * Written by the worker thread and read later by the click handlers; it is null until the
	 * fetch ends, but the handlers are only attached after it has been set.
	 */
	private HashMap<Integer, List<Type>> typeIdToChildrenTypes;
	
	private String mLan;
	private SiteConfig mSiteInfo;
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// mSiteInfo is set in onCreate, so the current site's key is what gets saved with the
		// instance state.
		MyApplication.onActivityHidden(outState,mSiteInfo.key);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onBackPressed(){
		ActivityUtils.finishWithoutTransition(this);
	}
	private SiteData siteData;
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before the current site is read from SiteManager below.
		if (savedInstanceState!=null) {
			MyApplication.onActivityRestore(this,savedInstanceState);
		}
		super.onCreate(savedInstanceState);
		SiteManager sm = SiteManager.getInstance();
		mSiteInfo = sm.getCurrentSiteInfo();
		siteData = sm.getCurrentSiteData();
		// -1 means no parent was passed. That top level, and the facility parent, both get the
		// slide menu, each with a different button id passed to it; any other parent gets a plain
		// back control.
		final int parentId = getIntent().getIntExtra("parentId", -1);
		if (parentId != -1) {
			if (parentId != HCConstants.HARDCODED_FAC_TYPE_ID) {
				setContentView(R.layout.new_new_activity_shopping_guide);
				HCBackgroundWithTopLeftIcon back = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
				back.setLeftTopIcon(new HCBackController(this));
			} else {
				setContentView(R.layout.new_new_activity_shopping_guide_with_menu);
				HCSlideMenuWrapper slideMenu = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
				slideMenu.setSlideMenu(this, new int[]{R.id.slide_menu_facility_btn});
				HCBackgroundWithTopLeftIcon back = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
				back.setLeftTopIcon(new HCSlideMenuController(slideMenu));
			}
		} else {
			setContentView(R.layout.new_new_activity_shopping_guide_with_menu);
			HCSlideMenuWrapper slideMenu = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
			slideMenu.setSlideMenu(this, new int[]{R.id.slide_menu_directory_btn});
			HCBackgroundWithTopLeftIcon back = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
			back.setLeftTopIcon(new HCSlideMenuController(slideMenu));
		}
		
		
		mLan = LanguageController.getLanguage();
		gridView = (GridView) findViewById(R.id.page);
		
		OCSearchView componentsSearch = (OCSearchView) findViewById(R.id.search_panel);
		componentsSearch.setContentDescription(LanguageController.getString("search"));
		componentsSearch.setHint(LanguageController.getString("search"));
		componentsSearch.enableFakeModel(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewNewDirectoryActivity.this, NewNewSearchActivityWithInstantSearch.class);
				intent.putExtra(NewNewSearchActivityWithInstantSearch.BUNDLE_FROM, NewNewSearchActivityWithInstantSearch.FROM_DIRECTORY);
				ActivityUtils.startActivityWithoutTransition(NewNewDirectoryActivity.this, intent);
			}
		});
		
		
		// create all item menu
		shoppingGuideItems = new ArrayList<DirectoryItem>();
		
		// getData on the future blocks, so the fetch and the list building happen off the UI
		// thread; shoppingGuideItems is only handed to the adapter once it is complete.
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				Future futureTypes = siteData.requestTypeIdToChildrenTypes();
				try {
					typeIdToChildrenTypes = (HashMap<Integer, List<Type>>)futureTypes.getData();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					// On interruption no adapter is set, so the grid stays empty.
					return;
				}
				
				// generate menu 
				Log.d("NewNewDirectory", "wew1details: " + parentId);
				
				// Looks up the children under parentId as the key, so the top level reads the
				// entry stored under -1.
				for (Type t : typeIdToChildrenTypes.get(parentId)) {
					// The facility type and the invisible type are never shown as grid cells.
					if (t.getId().intValue() == HCConstants.HARDCODED_FAC_TYPE_ID || t.getId().intValue() == HCConstants.HARDCODED_INVISIBLE_TYPE_ID) {
						continue;
					}
					DirectoryItem di = new DirectoryItem(t);
					Log.d("NewNewDirectory", "wew1details: " + new Gson().toJson(di).toString());
					// Replaces the name with the text for the current language mLan, parsed from
					// the type's special description.
					di.typeName = LanguageController.parseLanJson(t.getSpecialDescription(), mLan);
					shoppingGuideItems.add(di);
				}
				
				// Ascending by rank, e.g. ranks 3, 1, 2 are shown in the order 1, 2, 3.
				Collections.sort(shoppingGuideItems, new Comparator<DirectoryItem> () {
					
					@Override
					public int compare(DirectoryItem lhs, DirectoryItem rhs) {
						return Integer.valueOf(lhs.rank).compareTo(Integer.valueOf(rhs.rank));
					}
				});
				
				// The adapter and listeners are set on the UI thread, because views may only be
				// touched there.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						gridView.setAdapter(new GridViewAdapter(NewNewDirectoryActivity.this, LayoutInflater.from(NewNewDirectoryActivity.this), shoppingGuideItems));
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// position indexes the same sorted list that was given to the
								// adapter, so it maps straight to the tapped item.
								DirectoryItem item = shoppingGuideItems.get(position);
								// An item whose id is a key of the map has child types. For
								// example, if id 5 is a key, a new directory screen opens with
								// parentId 5; otherwise the search screen gets searchType "typeId"
								// and typeId 5.
								if (typeIdToChildrenTypes.containsKey(item.id)) {
									// go to next layer
									Intent intent = new Intent(NewNewDirectoryActivity.this, NewNewDirectoryActivity.class);
									intent.putExtra("parentId", item.id);
									((MyApplication)getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, String.valueOf(item.id)+"|"+item.typeName);
									ActivityUtils.startActivityWithoutTransition(NewNewDirectoryActivity.this, intent);
								} else {
									// go to search result
									Intent intent = new Intent(NewNewDirectoryActivity.this, DirectoryNewSearchResultActivity.class);
									intent.putExtra("searchType", "typeId");
									intent.putExtra("typeId", item.id);
									((MyApplication)getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, String.valueOf(item.id)+"|"+item.typeName);

									ActivityUtils.startActivityWithoutTransition(NewNewDirectoryActivity.this,intent);
								}
							}
						});
						
						gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view,
									int position, long id) {
								DirectoryItem item = shoppingGuideItems.get(position);
								Toast.makeText(NewNewDirectoryActivity.this,item.typeName,Toast.LENGTH_SHORT).show();
								((MyApplication)getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_LONG_CLICK, String.valueOf(item.id)+"|"+item.typeName);

								// Returning true consumes the long press, so the item click
								// handler does not also fire for it.
								return true;
							}
						});
						
					}
				});
			}
		}).start();
	}
}
