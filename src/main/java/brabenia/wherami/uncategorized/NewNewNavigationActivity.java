/*
 * Lets the user pick a start point, an end point and route options, then hands them to the
 * read-only map. Tapping the source or the destination opens the selection activity, told which
 * end through INTENT_TYPE and INTENT_PLACE. Endpoints carried by the launching intent, once
 * buildings are loaded, and by any later intent delivered through onNewIntent are applied by
 * updateSrsDes. The navigate button checks both ends, saves a concrete destination to shared
 * preferences and starts NewReadOnlyMapActivity with the endpoint types, locations and lift,
 * escalator, stair and accessibility flags. Both back paths finish with RESULT_OK and "myResult"
 * 99.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import evrelio.ConstantValue;

import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.dataapi.utils.FutureObserver;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import garnenia.NavigationLocationType;
import garnenia.NavigationMyLocation;
import garnenia.NewNewNavigationView;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewNavigationActivity extends Activity {
	private static final int REQUEST_SRC = 0;
	private static final int REQUEST_DES = 1;
	public static final String INTENT_TYPE = "type";
	public static final String INTENT_PLACE = "place";
	public static final String INTENT_FROM = "fromPlace";
	public static final String INTENT_TO = "toPlace";
	public static final String INTENT_FROM_TYPE = "fromType";
	public static final String INTENT_TO_TYPE = "toType";
	/**
	 * Name of a boolean extra that is read with true as the default when it is absent.
	 */
	public static final String INTENT_IS_READONLY = "read_only";

	private NewNewNavigationView naviView;
	private View choicesView;

	private String mLan;
	private List<Building> mBuildings;
	private boolean isReadOnly = true;
	private boolean isForceBack = false;
	private SiteConfig mSiteInfo;
	private SiteData siteData;
	@Override
	protected void onSaveInstanceState(Bundle outState){
		MyApplication.onActivityHidden(outState,mSiteInfo.key);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState!=null) {
			MyApplication.onActivityRestore(this,savedInstanceState);
		}
		super.onCreate(savedInstanceState);
		SiteManager sm = SiteManager.getInstance();
		mSiteInfo = sm.getCurrentSiteInfo();
		siteData = sm.getCurrentSiteData();
		setContentView(R.layout.new_new_navigation_activity);
		
		HCBackgroundWithTopLeftIcon back = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
		back.setLeftTopIcon(new HCBackController(this));
		// Makes the top-left icon end the screen the same way as onBackPressed, with the same
		// result.
		back.getTopLeftIcon().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("myResult",99);
				setResult(RESULT_OK, returnIntent);
				finish();// finishing activity
			}
		});

		mLan = LanguageController.getLanguage();

		naviView = (NewNewNavigationView) findViewById(R.id.navi_view);
		initNaviView();
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the navigate button text each time the screen becomes visible again, e.g.
		// after coming back from the selection screen.
		naviView.updateNavigationBtText();
	}

	private void initNaviView() {
		naviView.init(mLan);
		naviView.setNavigationListener(new NewNewNavigationView.NavigationViewListener() {
			@Override
			public void onSrcClick() {
				Intent intent = new Intent(NewNewNavigationActivity.this,NewNewSelectionActivityWithInstantSearch.class);
				intent.putExtra(INTENT_TYPE, INTENT_FROM_TYPE);
				intent.putExtra(INTENT_PLACE, INTENT_FROM);

				ActivityUtils.startActivityWithoutTransition(NewNewNavigationActivity.this,intent);
			}

			@Override
			public void onDesClick() {
				Intent intent = new Intent(NewNewNavigationActivity.this,NewNewSelectionActivityWithInstantSearch.class);
				intent.putExtra(INTENT_TYPE, INTENT_TO_TYPE);
				intent.putExtra(INTENT_PLACE, INTENT_TO);

				ActivityUtils.startActivityWithoutTransition(NewNewNavigationActivity.this,intent);
			}

			@Override
			public void onNaviBtClick() {
				// The source is checked first, so when both ends are empty only the empty_src
				// message is shown.
				if (naviView.getFromLocation() == null) {
					Toast.makeText(NewNewNavigationActivity.this,LanguageController.getString("empty_src", mLan),Toast.LENGTH_SHORT).show();
				} else if (naviView.getToLocation() == null) {
					Toast.makeText(NewNewNavigationActivity.this,LanguageController.getString("empty_dest", mLan),Toast.LENGTH_SHORT).show();
				} else {
					// start map activity
					ActivityUtils.finishWithoutTransition(NewNewNavigationActivity.this);
					overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left,
							brabenia.mapviewapi.R.anim.slide_out_right);
					Intent intent = new Intent(NewNewNavigationActivity.this,NewReadOnlyMapActivity.class);

					Location srcLoc = naviView.getFromLocation().getLocation();
					// MyLocation is compared by reference as a shared marker; for it only the
					// MY_POS type is sent, with no location extra.
					if (srcLoc == NavigationMyLocation.MyLocation) {
						intent.putExtra(NewReadOnlyMapActivity.INCLUDE_SRC_TYPE, LocationType.MY_POS);
					} else {
						intent.putExtra(NewReadOnlyMapActivity.INCLUDE_SRC_TYPE, LocationType.NORMAL);
						intent.putExtra(NewReadOnlyMapActivity.INCLUDE_SRC_LOCATION, srcLoc);
					}

					Location desLoc = naviView.getToLocation().getLocation();
					if (desLoc == NavigationMyLocation.MyLocation) {
						intent.putExtra(NewReadOnlyMapActivity.INCLUDE_DES_TYPE, LocationType.MY_POS);
					} else {
						intent.putExtra(NewReadOnlyMapActivity.INCLUDE_DES_TYPE, LocationType.NORMAL);
						// data write
						SharedPreferences.Editor editor = getSharedPreferences(ConstantValue.SETTINGS_PREFERENCES, 0).edit();
						editor.putString(ConstantValue.SETTINGS_DESTINATION_TITLE, naviView.getToLocation().getName());
						editor.putFloat(ConstantValue.SETTINGS_DESTINATION_X,naviView.getToLocation().getLocation().pts[0]);
						editor.putFloat(ConstantValue.SETTINGS_DESTINATION_Y,naviView.getToLocation().getLocation().pts[1]);
						editor.putInt(ConstantValue.SETTINGS_DESTINATION_ID, naviView.getToLocation().getID());
						editor.apply();

						intent.putExtra(NewReadOnlyMapActivity.INCLUDE_DES_LOCATION, desLoc);
					}
					intent.putExtra("from",4);

					intent.putExtra(NewReadOnlyMapActivity.INCLUDE_LIFT, naviView.isLiftOn());
					intent.putExtra(NewReadOnlyMapActivity.INCLUDE_ESCA, naviView.isEscalatorOn());
					intent.putExtra(NewReadOnlyMapActivity.INCLUDE_STAIR, naviView.isStairOn());
					intent.putExtra(NewReadOnlyMapActivity.INCLUDE_DISABLE_PASS, naviView.isDisableOn());

					// Normal pass is the inverse of the disabled flag, so exactly one of the two
					// is true.
					intent.putExtra(NewReadOnlyMapActivity.INCLUDE_NORMAL_PASS, !naviView.isDisableOn());
					// If a map activity is already in the task, the activities above it are
					// cleared and that instance receives this intent through onNewIntent instead
					// of a new one being created.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ActivityUtils.startActivityWithoutTransition(NewNewNavigationActivity.this,intent);
				}
			}
		});

		// Stays hidden until the building list arrives, since LOCATION endpoints are set together
		// with that list.
		naviView.setVisibility(View.GONE);

        final Intent firstIntent = getIntent();

		// The observer removes itself first, so it reacts only once. The callback may arrive off
		// the UI thread, so its view work is posted with runOnUiThread.
		siteData.requestAllBuildings().addObserver(new FutureObserver<List<Building>>() {
			@Override
			public void update(final FutureListenable future, final List<Building> buildings) {

				future.removeObserver(this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBuildings = buildings;
						// The launching intent is applied only here, after mBuildings is assigned,
						// so LOCATION endpoints receive the loaded list.
						updateSrsDes(firstIntent);
						isReadOnly = firstIntent.getBooleanExtra(INTENT_IS_READONLY,true);
						naviView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		this.isForceBack = firstIntent.getBooleanExtra("forceback",false);
	}

	private void updateSrsDes(Intent intent) {
		// A missing type leaves that end unchanged; each end is handled on its own, so an intent
		// may set just the source or just the destination.
		NavigationLocationType fromType = (NavigationLocationType) intent
				.getSerializableExtra(INTENT_FROM_TYPE);
		if (fromType != null) {
			switch (fromType) {
			case LOCATION:
				naviView.setSrc(
						(Location)intent.getSerializableExtra(INTENT_FROM)
						,mBuildings);
				break;
			case FACILITY:
				naviView.setSrc((Facility) intent
						.getSerializableExtra(INTENT_FROM));
				break;
			case MY_POS:
				naviView.setSrcWithMyLocation();
				break;
			default:
				break;
			}
		}

		NavigationLocationType toType = (NavigationLocationType) intent
				.getSerializableExtra(INTENT_TO_TYPE);
		if (toType != null) {
			switch (toType) {
			case LOCATION:
				naviView.setDes(
						(Location)intent.getSerializableExtra(INTENT_TO)
						,mBuildings);
				break;
			case FACILITY:
				naviView.setDes((Facility) intent
						.getSerializableExtra(INTENT_TO));
				break;
			case MY_POS:
				naviView.setDesWithMyLocation();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A later intent delivered to this instance carries new endpoint extras, which update the
		// view in the same way as the first intent.
		super.onNewIntent(intent);
		
		// process intent data
		updateSrsDes(intent);
	}

	@Override
	public void onBackPressed() {
		// Same result as the top-left icon: RESULT_OK with "myResult" set to 99.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("myResult",99);
		setResult(RESULT_OK,returnIntent);
		finish();
	}
}
