/*
 * Builds the home menu: six tappable items in a two-column, three-row table, each logging an
 * English click label to the server before opening another screen. Back must be pressed twice
 * within two seconds to leave. On a fresh launch a one-second timer fetches a reminder page off
 * the UI thread and, if it holds an image link, opens a detail screen with that image. A language
 * change seen in onResume, or a result of 99 from settings, relaunches this activity with restart
 * set so onDestroy leaves the location service and compass listener running.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import evrelio.ConstantValue;
import evrelio.application.SyncDataEvent;

import brabenia.compass.core.NewCompassManager;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.uncategorized.background.HCSlideMenuController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;

import garnenia.HCConstants;

import wherami.oceanterminal.R;

public class NewMenuActivity extends Activity {
	/**
	 * restart is set before finish() on a relaunch so onDestroy skips stopping the location
	 * service and compass.
	 */
	private boolean restart = false, isCreating = false;
	private MyTable myTable;
	private String mLan;

	private static final int CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE = 100;
	private static final int CUSTOM_OVERLAY_PERMISSION_REQUEST_CODE = 101;
	private static final int COL_NUM = 2;
	private static final int ROW_NUM = 3;
	private static final int langStrokeSize = 2;
	private static final int paddingSize = 8;

	public static final int REQUEST_CODE = 1;

	private boolean allowBack = false;
	private Timer timer;
	private static final int SHORT_DELAY = 2000; // 2 seconds
	private static final int LONG_DELAY = 3500; // 3.5 seconds

	@Override
	public void onBackPressed() {
		// The first press arms allowBack and shows a hint; a second press within SHORT_DELAY (2000
		// ms) exits, otherwise the timer disarms it.
		if (allowBack) {
			super.onBackPressed();
		} else {
			allowBack = true;
			Toast toast = Toast.makeText(this, LanguageController.getString("back_hint", mLan), Toast.LENGTH_SHORT);
			toast.show();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on a timer thread, so the reset is posted to the UI thread
					// where allowBack is also read.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							allowBack = false;
							// Cancelling ends the timer thread after this single run.
							timer.cancel();
						}
					});
				}
			}, SHORT_DELAY);
		}
	}

	/**
	 * True when restored from saved state or relaunched with restartAutoFollowTimer, so the
	 * reminder appears only on a fresh launch.
	 */
	private boolean hideFriendlyReminder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			if (getIntent().getBooleanExtra("restartAutoFollowTimer", false)) {
				hideFriendlyReminder = true;
			}
		} else {
			MyApplication.onActivityRestore(this, savedInstanceState);
			hideFriendlyReminder = true;
		}

		isCreating = true;
		super.onCreate(savedInstanceState);
		// Layout must be set before any findViewById below.
		setContentView(R.layout.new_activity_menu_sidebar);

		HCSlideMenuWrapper menuWrapper = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
		menuWrapper.setSlideMenu(this, new int[]{R.id.slide_menu_home_btn});
		menuWrapper.setHomeMode(true);

		HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
		background.setLeftTopIcon(new HCSlideMenuController(menuWrapper));

		// mLan is captured once per instance; onResume compares the current language with it to
		// detect a change.
		mLan = LanguageController.getLanguage();
		myTable = (MyTable) findViewById(R.id.menu);
		// 10 dp converted to pixels for the current screen density.
		myTable.setBorder((int) Global.dip2px(10));
		myTable.setColumnCount(COL_NUM);
		// The six createItem calls below fill exactly the 2 × 3 = 6 cells, appended in call order.
		myTable.setRowCount(ROW_NUM);

		// Map button
		createItem(LanguageController.getString("oceanterminal_tab_map", mLan),
				R.drawable.oceanterminal_black_map_new,
				new View.OnClickListener() {
					// The logged label always uses the English key, so the server records the same
					// text whatever the display language.
					@Override
					public void onClick(View view) {
						((MyApplication) getApplication()).getNetworkModule().syncDataToServer(null,
								SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_map", LanguageController.LANGUAGE_EN_KEY));

						ActivityUtils.startActivityWithoutTransition(NewMenuActivity.this, new Intent(NewMenuActivity.this, NewMapActivity.class));
					}
				});

		// Directory button
		final String directoryName = LanguageController.getString("oceanterminal_tab_directory", mLan);
		// directoryName is final so the listener can pass the localized name as the title extra.
		createItem(directoryName, R.drawable.oceanterminal_black_directory_new, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MyApplication) getApplication()).getNetworkModule().syncDataToServer(null,
						SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_directory", LanguageController.LANGUAGE_EN_KEY));

				Intent intent = new Intent(NewMenuActivity.this, NewNewDirectoryActivity.class);
				intent.putExtra("title", directoryName);
				ActivityUtils.startActivityWithoutTransition(NewMenuActivity.this, intent);
			}
		});

		// Facility button
		createItem(LanguageController.getString("oceanterminal_tab_facility", mLan),
				R.drawable.oceanterminal_facility_new,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((MyApplication) getApplication()).getNetworkModule().syncDataToServer(null,
								SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_facility", LanguageController.LANGUAGE_EN_KEY));

						Intent intent = new Intent(NewMenuActivity.this, NewNewDirectoryActivity.class);
						// Facilities reuse the directory screen, scoped by a parent id instead of
						// a title.
						intent.putExtra("parentId", HCConstants.HARDCODED_FAC_TYPE_ID);
						ActivityUtils.startActivityWithoutTransition(NewMenuActivity.this, intent);
					}
				});

		// favorites button
		createItem(LanguageController.getString("favorites_menu_item_label", mLan),
				R.drawable.myfav,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((MyApplication) getApplication()).getNetworkModule().syncDataToServer(null,
								SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("favorites_menu_item_label", LanguageController.LANGUAGE_EN_KEY));
						final Intent intent = new Intent(NewMenuActivity.this, DirectoryFavoriteListSlideMenuActivity.class);
						ActivityUtils.startActivityWithoutTransition(NewMenuActivity.this, intent);
					}
				});

		// about us button
		createItem(LanguageController.getString("oceanterminal_tab_about_us", mLan),
				R.drawable.oceanterminal_black_about_us_new,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((MyApplication) getApplication()).getNetworkModule().syncDataToServer(null,
								SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_about_us", LanguageController.LANGUAGE_EN_KEY));

						final Intent intent = new Intent(NewMenuActivity.this, NewInfoActivity.class);
						intent.putExtra(NewInfoActivity.WEB_LINK_KEY,
								LanguageController.getString("oceanterminal_tab_about_us_combo_link", mLan));
						intent.putExtra(NewInfoActivity.INFO_TYPE,
								NewInfoActivity.InfoType.ABOUT_US);
						ActivityUtils.startActivityWithoutTransition(NewMenuActivity.this, intent);
					}
				});


		// setting button

		createItem(LanguageController.getString("oceanterminal_tab_setting", mLan),
				R.drawable.oceanterminal_setting,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((MyApplication) getApplication()).getNetworkModule().syncDataToServer(null,
								SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_setting", LanguageController.LANGUAGE_EN_KEY));

						final Intent intent = new Intent(NewMenuActivity.this, NewSettingActivity.class);
						// Only settings is started for a result; onActivityResult handles its
						// reply with REQUEST_CODE.
						startActivityForResult(intent, REQUEST_CODE);
					}
				});
		if (!hideFriendlyReminder) {
			// Show the friendly reminder image, if the reminder page has one
			final Timer reminderTimer = new Timer("friendly_reminder");
			// The page fetch blocks, so it runs on the timer thread after 1000 ms; Android rejects
			// network calls on the main thread.
			reminderTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling first makes this a one-shot task and lets the timer thread end.
					reminderTimer.cancel();

					String friendlyUrl = LanguageController.getString(
							"friendly_reminder_link", mLan);
					final String imgLink = getIMGLinkFromHtml(friendlyUrl);
					if (imgLink != null) {
						// No screen opens when the page has no image link or loading fails.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(NewMenuActivity.this, NewHappeningDetailActivity.class);
								intent.putExtra(NewHappeningDetailActivity.BUNDLE_IMG, imgLink);
								intent.putExtra(NewHappeningDetailActivity.BUNDLE_REMINDER, true);
								ActivityUtils.startActivityWithoutTransition(NewMenuActivity.this, intent);
							}
						});
					}
				}
			}, 1000);
		}
	}

	/**
	 * Load the html page and get the first image link in it
	 *
	 * @param htmlUrl address of the html page
	 * @return the image link, or null if there is none or loading fails
	 */
	private String getIMGLinkFromHtml(String htmlUrl) {
		HttpURLConnection httpCon = null;
		try {
			URL url = new URL(htmlUrl);
			httpCon = (HttpURLConnection) url.openConnection();
			byte[] inputBytes = ByteStreams.toByteArray(httpCon.getInputStream());
			// The body is decoded as UTF-8 whatever charset the server declares.
			String html = new String(inputBytes, "UTF-8");

			int imgTagIdx = html.indexOf("<img");
			int linkIdx = html.indexOf("http", imgTagIdx);
			int endIdx = html.indexOf("\"", linkIdx);
			// indexOf with a start of -1 searches from 0, so each result must be checked here to
			// reject pages lacking a tag, link or closing quote.
			if (imgTagIdx != -1 && linkIdx != -1 && endIdx != -1) {
				return html.substring(linkIdx, endIdx);
			} else {
				return null;
			}
		} catch (IOException e1) {
			// MalformedURLException is an IOException too, so a bad link also yields null.
			return null;
		} finally {
			if (httpCon != null) {
				// Runs on every path, including both returns and the exception.
				httpCon.disconnect();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		String lan = LanguageController.getLanguage();
		// On a mismatch a new instance is started with restartAutoFollowTimer true, suppressing
		// the reminder, and restart keeps the services alive through this instance's onDestroy.
		if (!mLan.equals(lan)) {
			/**
			 * Restart the menu so the changed language takes effect
			 */
			Intent intent = new Intent(this, NewMenuActivity.class);
			restart = true;
			intent.putExtra("restartAutoFollowTimer", restart);
			ActivityUtils.startActivityWithoutTransition(this, intent);
			finish();
		}
		// isCreating stays true only between onCreate and the first onResume.
		isCreating = false;
	}

	private void createItem(String text, int imageId,
							View.OnClickListener clickListener) {
		View layout = LayoutInflater.from(this).inflate(R.layout.table_item_layout, null);

		layout.setOnClickListener(clickListener);
		ImageView image = (ImageView) layout.findViewById(brabenia.mapviewapi.R.id.logo);
		image.setImageResource(imageId);

		TextView label = (TextView) layout.findViewById(R.id.name);

		label.setText(text);
		// Text is enlarged only when the large-text setting is on.
		if (ConstantValue.isLargeTextEnabled(this)) {
			ConstantValue.resizeTextView(this, label);
		}
		label.setTextColor(getResources().getColor(brabenia.mapviewapi.R.color.gray_tv_label));

		myTable.addView(layout);
	}

	@Override
	protected void onDestroy() {
		// Stopping and resetting the location service and compass happens only on a real exit, not
		// during a relaunch.
		if (!restart) {
			// for location service
			NewLocationServiceController.getInstance().stopService(
					getApplicationContext());
			NewLocationServiceController.getInstance().reset();
			// for compass
			NewCompassManager.getInstance().unregisterCompassListener();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Any other myResult value, or any other result code, leaves the menu as is.
				int myResult = data.getIntExtra("myResult", 0);
				if (myResult == 99) {
					Log.d("NewMenuActivity", "onActivityResult: " + myResult);
					ActivityUtils.startActivityWithoutTransition(NewMenuActivity.this, new Intent(NewMenuActivity.this, NewMenuActivity.class));
					// Set before finish() so the later onDestroy sees it and keeps the services
					// running.
					restart = true;
					finish();
				}
			}
		}
	}

}
