/*
 * Lists the facilities saved as favorites: their ids are read from FavoriteFacilitiesUtils, looked
 * up in the current site's database and shown with the first known user location. Everything is
 * built in initViews; tapping a row opens MainActivity with that facility and closes this screen.
 */
package brabenia.wherami.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import brabenia.mapviewapi.R;
import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.ui.activity.LinearBaseActivity;
import brabenia.wherami.common.ui.adapter.FavoriteFacilityAdapter;
import brabenia.wherami.common.ui.widget.base.ButtonBanner;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.FavoriteFacilitiesUtils;
import brabenia.wherami.utils.ConstantValue;

public class FavoriteFacilityActivity extends LinearBaseActivity{
	
	private View mainView;
	private ListView resultLv;
	private ButtonBanner banner;
	private FavoriteFacilityAdapter adapter;
	private List<Facility> facilities;
	

	@Override
	public void handleIntent(Intent intent) {
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	@Override
	protected void initViews() {
		setBackgroundResource(R.drawable.transparent);
		mainView = inflateView(wherami.oceanterminal.R.layout.search_result_activity, getContentView());
		banner = (ButtonBanner) mainView.findViewById(R.id.banner);
		banner.setLeftBt(R.drawable.back_ic, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		banner.setTitleText(getString("favorite_message"));
		banner.hideRightBt();
		resultLv = (ListView) mainView.findViewById(wherami.oceanterminal.R.id.result_lv);
		
		// Stays null when no user location is known, and the adapter is then given null.
		UserLocation userLocation = null;
		if (WheramiApplication.userLocations.size() > 0)
			userLocation = WheramiApplication.userLocations.get(0);
		
		List<String> ids = FavoriteFacilitiesUtils.getSavedFacilities();
		
		// Sized to the id count so toArray fills this array instead of allocating another.
		String[] params = new String[ids.size()];
		
		facilities = DBFacade.get(WheramiApplication.getCurrentSite().key).findByIds(Facility.class, ids.toArray(params));
		
		adapter = new FavoriteFacilityAdapter(facilities,
				getContext(), userLocation, WheramiApplication.getCurrentSite());
		adapter.setOnItemClickListener(new FavoriteFacilityAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(int position, Facility facility) {
				moveToFacilityInMain(facility);
			}
		});
		resultLv.setAdapter(adapter);
		addView(mainView);
	}

	@Override
	public void initData() {
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * The facility and the favorite source tag tell MainActivity what to show; this screen closes
	 * after starting it.
	 */
	private void moveToFacilityInMain(Facility facility) {
		Intent intent = new Intent(FavoriteFacilityActivity.this, MainActivity.class);
		intent.putExtra("from", ConstantValue.FROM_FAVORITE_FAC);
		intent.putExtra("facility", facility);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The list shared with the adapter is emptied when the activity is destroyed.
		if (facilities != null) {
			facilities.clear();
		}
		super.onDestroy();
	}
	

}
