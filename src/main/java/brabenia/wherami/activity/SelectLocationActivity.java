/*
 * Lets the user choose a place and returns it to the caller through setResult with "location" and
 * "isMyLocation" extras, plus "facility" when a facility was picked. The place can come from a
 * typed search, a history entry, a facility category, the user's own position, or a point picked
 * on the map in MainActivity. Extras read in handleIntent shape what initViews shows. Every search
 * path calls RequestFacade.searchFacilities and passes a successful result to onSearchResultGet.
 * That method finishes at once on a single hit, or hands several hits to SearchResultActivity
 * through the application's tempFacilityList. Picks made there return through onActivityResult,
 * and map picks return through onNewIntent.
 */
package brabenia.wherami.activity;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.request.RequestListenerOnUIThread;
import brabenia.wherami.common.ui.activity.LinearBaseActivity;
import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.ui.widget.QueryHistoryView;
import brabenia.wherami.common.ui.widget.TypeListView;
import brabenia.wherami.common.utils.ListViewSizeHelper;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.utils.ConstantValue;

import wherami.oceanterminal.R;

public class SelectLocationActivity extends LinearBaseActivity implements View.OnClickListener {
	private LinearLayout view;
	private TypeListView categoryListView;

	private ImageView backBt,voiceOrDeleteBt;
	private EditText inputEt;
	
	private View selectOnMapBt;
	private TextView selectOnMapTv;
	
	private LinearLayout scrollContentLayout;
	
	private View myLocationBt;
	private TextView myLocationTv;
	
	private View selectionLayout;
	
	private QueryHistoryView queryHistoryView;
	
	/**
	 * Only filled by handleIntent when "from" is FROM_NAVIGATION. initViews reads both, so they
	 * must be set before it runs.
	 */
	private boolean hasMyLocation = false;
	private String defaultText="";

	/**
	 * Both come from handleIntent. The positions clicked in categoryListView index into types, so
	 * the list given to init must be the same list used in the click handler.
	 */
	private String site;
	private List<Type> types = new ArrayList<Type>();

	@Override
	public void initData() {
	}

	@Override
	protected void initViews() {
		view = (LinearLayout) inflateView(R.layout.select_location_activity,
				getContentView());


		scrollContentLayout = (LinearLayout)view.findViewById(R.id.scroll_content_layout);
		
		backBt = (ImageView) view.findViewById(R.id.back_bt);
		backBt.setOnClickListener(this);
		
		voiceOrDeleteBt = (ImageView) view.findViewById(R.id.voice_or_delete_bt);
		voiceOrDeleteBt.setOnClickListener(this);
		
		myLocationBt = view.findViewById(R.id.myloc_bt);
		myLocationBt.setOnClickListener(this);
		
		myLocationTv = (TextView)view.findViewById(R.id.myloc_tv);
		myLocationTv.setText(getString("button_my_location"));

		selectionLayout = view.findViewById(R.id.selection_layout);
		
		selectOnMapBt = view.findViewById(R.id.select_on_map_bt);
		selectOnMapBt.setOnClickListener(this);
		
		selectOnMapTv = (TextView)view.findViewById(R.id.select_on_map_tv);
		selectOnMapTv.setText(getString("select_on_map"));
		// 动态解析Layout

		inputEt= (EditText) view.findViewById(R.id.search_input_et);
		inputEt.setHint(getString("search"));
		
		queryHistoryView = (QueryHistoryView)view.findViewById(R.id.history_view);
		
		
		// The button is shown only when the caller allowed it and at least one user location is
		// known; onClick checks the list again because it may be empty by the time the button is
		// tapped.
		myLocationBt.setVisibility(View.GONE);
		if(hasMyLocation&&WheramiApplication.userLocations.size()>0){
			myLocationBt.setVisibility(View.VISIBLE);
		}
		
		queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(int position, String text, boolean isOther) {
				// A normal entry searches its text at once; the "other" entry opens
				// SearchHistoryActivity with the whole history instead.
				if(!isOther){
					showProgress(getString("searching"));
					
					// Searches the current site by text with no type filter. On failure the
					// progress is dismissed and nothing else happens.
					RequestFacade.searchFacilities(WheramiApplication.getCurrentSite(), 
						text, null, 
						null, new RequestListenerOnUIThread<List<Facility>>() {

							@Override
							public void onResultInUI(List<Facility> result,
									Exception ex) {
								dismissProgress();
								if(ex==null)
									onSearchResultGet(result);
							}
						});
				}else{
					Log.e("devuser", "selectLocationActivity");
					Intent intent = new Intent(SelectLocationActivity.this, SearchHistoryActivity.class);
					intent.putExtra("history", (ArrayList<String>)queryHistoryView.getHistory());
					startActivity(intent);
					overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_right, brabenia.mapviewapi.R.anim.slide_out_left);
				}
				
			}
		});

		// The default text is set and the caret placed at its end (e.g. "Gate" puts the selection
		// at 4) before the TextWatcher is attached, so that watcher does not fire here; the three
		// calls below do its work by hand.
		inputEt.setText(defaultText);
		inputEt.setSelection(defaultText.length());
		
		updateDeleteOrVoiceBt();
		swapHistoryPositions();
		queryHistoryView.updateList(inputEt.getText().toString());
		
		// Each edit refreshes the delete/voice button, which section sits on top, and the history
		// list filtered by the current text.
		inputEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.v("SearchActivity", "onTextChanged:" + s);
				updateDeleteOrVoiceBt();
				swapHistoryPositions();
				queryHistoryView.updateList(inputEt.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		inputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					// An empty query only shows a toast; nothing is saved to history or sent.
					if(inputEt.getText().toString().equals("")){
						showToastInUIThread(getString("enter_facilities"));
					}else{
						showProgress(getString("searching"));
						// The query is saved to history before the request, so it is recorded even
						// if the search fails.
						queryHistoryView.saveHistory(inputEt.getText().toString());
						RequestFacade.searchFacilities(WheramiApplication.getCurrentSite(), 
								inputEt.getText().toString(), null, 
								null, new RequestListenerOnUIThread<List<Facility>>() {

									@Override
									public void onResultInUI(List<Facility> result,
											Exception ex) {
										dismissProgress();
										if(ex==null)
											onSearchResultGet(result);
									}
								});
					}
					// Returning true consumes the search action; any other action returns false
					// and keeps its default handling.
					return true;
				}
				return false;
			}
		});


		categoryListView = (TypeListView) view.findViewById(R.id.category_lv);
		if(site!=null&&types!=null)
			categoryListView.init(types, site);
		ListViewSizeHelper.getListViewSize(categoryListView);
		categoryListView
		.setOnTypeItemClickListener(new TypeListView.OnTypeItemClickListener() {

			@Override
			public void onItemClick(int position, boolean isAll) {
				showProgress(getString("searching"));

				// "All" sends an empty text with no type filter; otherwise the filter is a
				// one-element list, e.g. position 2 sends [types.get(2).getId()].
				if(isAll){
					RequestFacade.searchFacilities(WheramiApplication.getCurrentSite(), 
							"", null, 
							null, new RequestListenerOnUIThread<List<Facility>>() {

								@Override
								public void onResultInUI(List<Facility> result,
										Exception ex) {
									dismissProgress();
									if(ex==null)
										onSearchResultGet(result);
								}
							});
				}else{
					ArrayList<Integer> typeIdList = new ArrayList<Integer>();
					typeIdList.add(types.get(position).getId());
					RequestFacade.searchFacilities(WheramiApplication.getCurrentSite(), 
							"", null, 
							typeIdList, new RequestListenerOnUIThread<List<Facility>>() {

								@Override
								public void onResultInUI(List<Facility> result,
										Exception ex) {
									dismissProgress();
									if(ex==null)
										onSearchResultGet(result);
								}
							});
				}

			}
		});

		addView(view);
	}

	@Override
	public void handleIntent(Intent intent) {
		// Only a caller sending "from" FROM_NAVIGATION passes hasMyLocation and defaultText. Others
		// keep the defaults.
		if (intent.getIntExtra("from", -1) == ConstantValue.FROM_NAVIGATION) {
			hasMyLocation = intent.getBooleanExtra("hasMyLocation",false);
			defaultText = intent.getStringExtra("defaultText");
			// Falls back to an empty string because initViews calls defaultText.length().
			if(defaultText==null)defaultText="";
		}
		site = intent.getStringExtra("site");
		// This replaces the initial empty list, so a missing extra leaves types null; that is why
		// initViews checks it before init.
		types = (ArrayList<Type>) intent.getSerializableExtra("types");
	}

	@Override
	protected void handleMessage(Message msg) {
		
	}

	@Override
	public void onClick(View v) {
		if(v==backBt){
			finish();
		}else if(v==voiceOrDeleteBt){
			// When the text is empty nothing is done; updateDeleteOrVoiceBt hides the button in
			// that state anyway.
			if(inputEt.getText().toString().equals("")){
			//voice button
			}else{
				// Clearing the text fires the TextWatcher, which hides this button and moves the
				// selection section back to the top.
				inputEt.setText("");
			}
		}else if(v==myLocationBt){
			if(WheramiApplication.userLocations.size()>0){
				// Only the first known user location is used; its point's x and y become the
				// Location's two-element coordinate array.
				UserLocation userLocation = WheramiApplication.userLocations.get(0);
				Location location = new Location(userLocation.getAreaId(), new float[]{userLocation.getPoint().x,userLocation.getPoint().y});
				finishWithLocation(location,true);
			}else{
				showToastInUIThread(getString("not_at_current_site"));
			}
		}else if(v==selectOnMapBt){
			// The src/des flags and "from" FROM_SELECT_LOCATION are forwarded. The chosen point
			// arrives in onNewIntent with "from" FROM_MAIM, not in onActivityResult.
			Intent intent = new Intent(this,MainActivity.class);
			intent.putExtra("src", this.getIntent().getBooleanExtra("src",false));
			intent.putExtra("des", this.getIntent().getBooleanExtra("des",false));
			//返回到mainactivity 以获得location
			intent.putExtra("from", ConstantValue.FROM_SELECT_LOCATION);
			startActivity(intent);
			overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left, brabenia.mapviewapi.R.anim.slide_out_right);
		}

	}
	

	/**
	 * Zero results show a toast and one result finishes directly. More than one is stored on the
	 * application and shown in SearchResultActivity, started for a result with request code 0.
	 */
	private void onSearchResultGet(List<Facility> tempFacilityList) {
		if (tempFacilityList.size() == 0) {
			showToastInUIThread(getString("no_matched_results"));
		} else if (tempFacilityList.size() == 1) {
			finishWithFacility(tempFacilityList.get(0));
			
		} else {
			WheramiApplication mApplication = (WheramiApplication) getApplication();
			mApplication.tempFacilityList = tempFacilityList;

			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("from", ConstantValue.FROM_SELECT_LOCATION);
			startActivityForResult(intent, 0);
			overridePendingTransition(brabenia.mapviewapi.R.anim.normal, brabenia.mapviewapi.R.anim.normal);
		}
		
		
	}

	
	private void finishWithFacility(Facility facility){
		Intent data = new Intent();
		data.putExtra("facility",facility);
		// The returned location is built from the facility's area id and its entrances.
		data.putExtra("location", new Location(facility.getAreaID(),facility.getEntrances()));
		data.putExtra("isMyLocation", false);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void finishWithLocation(Location location,boolean isMyLocation){
		Intent data = new Intent();
		data.putExtra("location", location);
		data.putExtra("isMyLocation", isMyLocation);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * An empty input puts the selection layout (my location, pick on map) first, and any text puts
	 * the history view first. Removing the view before re-adding it at index 0 means repeated
	 * calls never add it twice.
	 */
	private void swapHistoryPositions() {
		if (inputEt.getText().toString().equals("")) {
			scrollContentLayout.removeView(selectionLayout);
			scrollContentLayout.addView(selectionLayout, 0);

		} else {
			scrollContentLayout.removeView(queryHistoryView);

			scrollContentLayout.addView(queryHistoryView, 0);
		}

	}

	/**
	 * An empty input sets the voice icon but hides the button; any text shows it as a delete
	 * button.
	 */
	private void updateDeleteOrVoiceBt(){
		if(inputEt.getText().toString().equals("")){
			voiceOrDeleteBt.setImageResource(brabenia.mapviewapi.R.drawable.ic_voice_black);
			voiceOrDeleteBt.setVisibility(View.GONE);
		}else {
			voiceOrDeleteBt.setImageResource(brabenia.mapviewapi.R.drawable.ic_delete_black);
			voiceOrDeleteBt.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: any OK result carrying a facility finishes this
		// activity with it, and a result without one leaves the activity open.
		if(resultCode==RESULT_OK){
			Facility facility = (Facility) data.getSerializableExtra("facility");
			if(facility!=null){
				//获取到了终点。
				finishWithFacility(facility);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only an intent marked FROM_MAIM with a non-null location ends the selection; any other
		// new intent leaves the activity as it is.
		if(intent.getIntExtra("from", -1) == ConstantValue.FROM_MAIM){
			Location loc = (Location) intent.getSerializableExtra("location");
			if(loc!=null){
				finishWithLocation(loc,false);
			}
		}
	}
}
