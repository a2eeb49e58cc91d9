/*
 * Lets the user choose a start and a destination, then opens the map with a route request. Both
 * fields are filled from intent extras, each a NavigationLocationType plus a serialized place,
 * read by updateSrsDes. The view stays hidden until the site's building list arrives, because
 * LOCATION entries need it. Tapping a field opens the selection screen, and later intents
 * delivered through onNewIntent refill the fields. Navigate checks that both ends are set,
 * finishes this screen and starts the map with the chosen pass options.
 */
package brabenia.wherami.uncategorized;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.dataapi.utils.FutureObserver;
import brabenia.wherami.lbs.datatype.Location;

import garnenia.NavigationLocationType;
import garnenia.NavigationMyLocation;
import garnenia.NewNavigationView;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNavigationActivity extends ActivityWithToolBar {
	private NewNavigationView naviView;
	private View choicesView;
	private String mLan;
	private SiteData siteData;
	private List<Building> mBuildings;
	/**
	 * Extra keys come in pairs: the *_TYPE key holds a NavigationLocationType and the matching key
	 * holds the place.
	 */
	public static final String INTENT_FROM_TYPE = "fromType";
	public static final String INTENT_FROM = "fromPlace";
	public static final String INTENT_TO_TYPE = "toType";
	public static final String INTENT_TO = "toPlace";
	public static final String INTENT_TYPE = "type";
	public static final String INTENT_PLACE = "place";
	private final static int REQUEST_SRC = 0;
	private final static int REQUEST_DES = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_navigation_activity);
		mLan = LanguageController.getLanguage();

		siteData = SiteManager.getInstance().getCurrentSiteData();
		naviView = (NewNavigationView) findViewById(R.id.navi_view);

		ActionBar bar = getSupportActionBar();
		bar.setTitle(LanguageController.getString("navigation", mLan));
		bar.setDisplayHomeAsUpEnabled(true);

		initNaviView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Button text is refreshed on every start, including a return from the selection screen.
		naviView.updateNavigationBtText();
	}


	private void initNaviView() {
		naviView.init(mLan);
		naviView.setNavigationListener(new NewNavigationView.NavigationViewListener() {
			@Override
			public void onSrcClick() {
				Intent intent = new Intent(NewNavigationActivity.this, NewSelectionActivity.class);
				// The selection screen is given key names, not values; updateSrsDes reads incoming
				// intents by the same keys.
				intent.putExtra(INTENT_TYPE, INTENT_FROM_TYPE);
				intent.putExtra(INTENT_PLACE, INTENT_FROM);
				NewNavigationActivity.this.startActivity(intent);
			}

			@Override
			public void onNaviBtClick() {
				// Each missing end shows its own toast and stops before anything is started.
				if (naviView.getFromLocation() == null) {
					Toast.makeText(NewNavigationActivity.this,
							LanguageController.getString("empty_src", mLan), Toast.LENGTH_SHORT).show();
					return;
				}
				if (naviView.getToLocation() == null) {
					Toast.makeText(NewNavigationActivity.this,
							LanguageController.getString("empty_dest", mLan), Toast.LENGTH_SHORT).show();
					return;
				}
				// This screen finishes first, with a slide animation, so the map replaces it
				// rather than stacking on it.
				finish();
				overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left,
						brabenia.mapviewapi.R.anim.slide_out_right);
				Intent intent = new Intent(NewNavigationActivity.this, MapActivity.class);
				Location fromLoc = naviView.getFromLocation().getLocation();
				// An identity check against the MyLocation sentinel: MY_POS sends no location, and
				// NORMAL sends the location itself.
				if (fromLoc == NavigationMyLocation.MyLocation) {
					intent.putExtra(MapActivity.INCLUDE_SRC_TYPE, LocationType.MY_POS);
				} else {
					intent.putExtra(MapActivity.INCLUDE_SRC_TYPE, LocationType.NORMAL);
					intent.putExtra(MapActivity.INCLUDE_SRC_LOCATION, fromLoc);
				}
				Location toLoc = naviView.getToLocation().getLocation();
				if (toLoc == NavigationMyLocation.MyLocation) {
					intent.putExtra(MapActivity.INCLUDE_DES_TYPE, LocationType.MY_POS);
				} else {
					intent.putExtra(MapActivity.INCLUDE_DES_TYPE, LocationType.NORMAL);
					intent.putExtra(MapActivity.INCLUDE_DES_LOCATION, toLoc);
				}
				intent.putExtra("from", 4);
				intent.putExtra(MapActivity.INCLUDE_LIFT, naviView.isLift);
				intent.putExtra(MapActivity.INCLUDE_ESCA, naviView.isEsca);
				intent.putExtra(MapActivity.INCLUDE_STAIR, naviView.isStair);
				intent.putExtra(MapActivity.INCLUDE_DISABLE_PASS, naviView.isDisable);
				// Normal passage is always the inverse of the disabled-access choice.
				intent.putExtra(MapActivity.INCLUDE_NORMAL_PASS, !naviView.isDisable);
				// SINGLE_TOP with CLEAR_TOP reuses an existing map instance in the task and
				// removes the screens above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			@Override
			public void onDesClick() {
				Intent intent = new Intent(NewNavigationActivity.this, NewSelectionActivity.class);
				intent.putExtra(INTENT_TYPE, INTENT_TO_TYPE);
				intent.putExtra(INTENT_PLACE, INTENT_TO);
				NewNavigationActivity.this.startActivity(intent);
			}
		});

		// Hidden until the buildings load, so the user cannot act on fields that are not filled in
		// yet.
		naviView.setVisibility(View.GONE);

		// The launch intent is captured so the asynchronous callback fills the fields from it.
		final Intent firstIntent = this.getIntent();
		siteData.requestAllBuildings().addObserver(new FutureObserver<List<Building>>() {
			@Override
			public void update(FutureListenable listenable, final List<Building> buildings) {
				// The observer removes itself, so the fields are filled at most once from this
				// request.
				listenable.removeObserver(this);
				NewNavigationActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBuildings = buildings;
						updateSrsDes(firstIntent);
						naviView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}

	/**
	 * A missing type extra leaves that side unchanged; LOCATION entries are resolved against
	 * mBuildings, while FACILITY and MY_POS do not need it.
	 */
	private void updateSrsDes(Intent intent) {
		NavigationLocationType fromType = (NavigationLocationType) intent
				.getSerializableExtra(INTENT_FROM_TYPE);
		if (fromType != null) {
			switch (fromType) {
				case LOCATION:
					naviView.setSrc((Location) intent.getSerializableExtra(INTENT_FROM), mBuildings);
					break;
				case FACILITY:
					naviView.setSrc((Facility) intent.getSerializableExtra(INTENT_FROM));
					break;
				case MY_POS:
					naviView.setSrcWithMyLocation();
					break;
			}
		}
		NavigationLocationType toType = (NavigationLocationType) intent
				.getSerializableExtra(INTENT_TO_TYPE);
		if (toType != null) {
			switch (toType) {
				case LOCATION:
					naviView.setDes((Location) intent.getSerializableExtra(INTENT_TO), mBuildings);
					break;
				case FACILITY:
					naviView.setDes((Facility) intent.getSerializableExtra(INTENT_TO));
					break;
				case MY_POS:
					naviView.setDesWithMyLocation();
					break;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A newly delivered intent, such as a selection sent back to this screen, updates only the
		// sides it carries.
		updateSrsDes(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
