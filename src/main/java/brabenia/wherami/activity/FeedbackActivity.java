/*
 * Collects a feedback message, a sender email, an optional screenshot and an optional marked map
 * location, then posts them with device details in a background task. onCreate sets up the banner,
 * the email field inflated from a stub and the character counter, and setScreenShot fills the
 * preview from the starting intent. Tapping the location area opens MainActivity. A later intent
 * arriving through onNewIntent supplies the screenshot and the location field that the send task
 * reads. The send task finishes the screen when the server returns a non-empty response and shows
 * a toast otherwise.
 */
package brabenia.wherami.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.hiddenAPi.WifiBandUtil;
import brabenia.wherami.common.request.HttpRequest;
import brabenia.wherami.common.ui.widget.base.ButtonBanner;
import brabenia.wherami.common.ui.widget.base.CustomProgressDialog;
import brabenia.wherami.common.ui.widget.base.TransparentToast;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.utils.ConstantValue;

import wherami.oceanterminal.R;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private View markLocationArea;
	private EditText feedbackEt;
	private TextView emailTv;
	/**
	 * Changed only by positive intent extras in setScreenShot; -1 means no size was given.
	 */
	private int height = -1, width = -1;
	private TextView mask;
	/**
	 * Filled by onNewIntent from the "location" extra and read by the send task; while it is null,
	 * area and location are left out of the post.
	 */
	private Location location;
	private TextView ratioTv;
	/**
	 * Length of the feedback text, kept up to date by the text watcher and shown as the numerator
	 * of the counter.
	 */
	private int tvLen;

	/**
	 * Joins manufacturer and model, dropping the manufacturer when the model already starts with
	 * it. Manufacturer "abc" with model "X1" gives "Abc X1", and model "abc X1" also gives "Abc
	 * X1". The prefix check is case-sensitive, so "ABC" with "abc X1" gives "ABC abc X1".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character. Null or empty gives "", and a string that already
	 * starts in upper case is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("devlog", "onCreate");
		setContentView(R.layout.activity_feedback);
		tvLen = 0;

		ratioTv = (TextView) findViewById(R.id.length);

		// Shows 0/1000 before any typing; the text watcher below keeps it current.
		ratioTv.setText(String.format("%d/1000", tvLen));
		ButtonBanner buttonBanner = (ButtonBanner) findViewById(brabenia.mapviewapi.R.id.banner);
		buttonBanner.setTitleText(LanguageController.getString("send_feedback"));
		buttonBanner.setLeftBt(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buttonBanner.setRightBt(R.drawable.ic_menu_send, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The focus listener sets this error when the field loses focus holding text that
				// is not an email address. While the error is set, sending is refused and focus
				// returns to the field. A field that has never lost focus carries no error and
				// passes.
				if (emailTv.getError() != null) {
					emailTv.requestFocus();
					return;
				}
				// Read on the UI thread so the worker gets plain strings rather than the views;
				// index 0 is the message and index 1 is the email.
				String[] input = new String[] {
						feedbackEt.getText().toString(),
						emailTv.getText().toString() };

				new AsyncTask<String, Void, Boolean>() {
					private CustomProgressDialog loadingProgress;

					@Override
					protected void onPreExecute() {
						// Shown before the work starts and dismissed in onPostExecute whatever the
						// result.
						loadingProgress = new CustomProgressDialog(
								FeedbackActivity.this);
						loadingProgress.setMessage(LanguageController.getString("loading"));
						loadingProgress.show();
					}

					@Override
					protected Boolean doInBackground(String... params) {
						String model = getDeviceName();
						int apiVersion = Build.VERSION.SDK_INT;
						WifiManager wm = (WifiManager) getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						// see which 2.4Ghz or 5Ghz (null where the hidden call is missing)
						Integer freq = WifiBandUtil.getBand(wm);
						// Set to -1 when the package lookup fails.
						int buildVersion;

						try {
							PackageInfo pInfo = getPackageManager()
									.getPackageInfo(getPackageName(), 0);
							buildVersion = pInfo.versionCode;
						} catch (PackageManager.NameNotFoundException err) {
							err.printStackTrace();
							buildVersion = -1;
						}

						// -1 when the first-open time was never stored.
						long appStartTime = PreferenceUtils
								.getLongValue(FeedbackActivity.this,
										PreferenceUtils.FIRST_OPEN_TIME,
										-1L);
						HashMap<String, Object> postBody = new HashMap<String, Object>();
						// Locale.US keeps a dot as the decimal separator, so pts {3.5, 7} becomes
						// "[3.500000,7.000000]".
						if (location != null) {
							postBody.put("area", location.areaId);
							postBody.put(
									"location",
									String.format(Locale.US, "[%f,%f]", location.pts[0],
											location.pts[1]));
						}

						postBody.put("msg", params[0]);
						// Always true for the two-element array passed from the click handler.
						if (params.length > 1) {
							postBody.put("email", params[1]);
						}
						postBody.put("api_ver", apiVersion);
						postBody.put("model", model);
						postBody.put("fre", freq);
						postBody.put("build_ver", buildVersion);
						postBody.put("startTs", appStartTime);
						postBody.put("site", WheramiApplication
								.getCurrentSite().id);
						postBody.put("auth",
								"YOUR_FEEDBACK_AUTH_TOKEN");

						try {
							// Any non-empty response counts as success; an empty one or an
							// IOException gives false.
							String response = HttpRequest.getInstance()
									.sendFeedback(postBody);
							if (!TextUtils.isEmpty(response)) {
								return true;
							}
						} catch (IOException err) {
							Log.e("FeedbackActivity", "Network problem", err);
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean ok) {
						loadingProgress.dismiss();
						// The true returned above is autoboxed to the Boolean.TRUE instance, so
						// this identity check matches success.
						if (ok == Boolean.TRUE)
							finish();
						else {
							showToast(LanguageController.getString("feedback_send_fail"));
						}
					}

				}.execute(input);
			}
		});
		// The stub is replaced by the shared edit_text layout, and the inflated view becomes the
		// email field used by the send handler.
		ViewStub stub = (ViewStub) findViewById(R.id.view_stub);
		markLocationArea = findViewById(R.id.mark_location);
		feedbackEt = (EditText) findViewById(R.id.feedback_et);
		stub.setLayoutResource(brabenia.mapviewapi.R.layout.edit_text);
		emailTv = (TextView) stub.inflate();
		emailTv.setHint(LanguageController.getString("sender"));
		emailTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Validates only when focus leaves the field; a valid address clears an earlier
				// error.
				if (!hasFocus) {
					String s = emailTv.getText().toString();
					Log.e("devlog", s);
					if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
						emailTv.setError(null);
					} else {
						emailTv.setError(LanguageController.getString("feedback_invalid_email"));
					}
				}

			}

		});
		// Fills the preview from the intent that started this screen; later intents arrive through
		// onNewIntent.
		setScreenShot(getIntent());

		mask = (TextView) markLocationArea.findViewById(R.id.mark_location_hints);
		mask.setText(LanguageController.getString("mark_location_hints"));
		// Clicks on the location area go to onClick, which opens the map.
		markLocationArea.setOnClickListener(this);
		feedbackEt.setHint(LanguageController.getString("feedback_et_hints"));
		feedbackEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// s is the full current text, so tvLen is the total length, not the size of the
				// change.
				tvLen = s.length();
				ratioTv.setText(String.format("%d/1000", tvLen));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	private void showToast(String msg) {
		new TransparentToast(this).showText(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("devlog", "onResume " + hashCode());
	}

	/**
	 * The width and height fields change only for positive extras. The bitmap is read from the
	 * private file only when hasScreenshot is true, and an IOException leaves bmp null. Without a
	 * bitmap the preview becomes a light-grey block sized by the raw extras, so absent extras (-1)
	 * give MATCH_PARENT in both directions.
	 */
	public void setScreenShot(Intent intent) {
		Log.e("devlog_test", "" + intent.getBooleanExtra("hasScreenshot", false));
		int h = intent.getIntExtra("height", -1);
		if (h > 0)
			height = h;
		int w = intent.getIntExtra("width", -1);
		if (w > 0)
			width = w;
		Bitmap bmp = null;
		if (intent.getBooleanExtra("hasScreenshot", false)) {
			try {
				FileInputStream fis = this.openFileInput(ConstantValue.FILENAME);
				bmp = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		ImageView screenshotView = (ImageView) markLocationArea
				.findViewById(R.id.screenshot);
		if (bmp != null) {
			screenshotView.setImageBitmap(bmp);
		} else {
			screenshotView.setLayoutParams(new FrameLayout.LayoutParams(w,
					h));
			screenshotView.setBackgroundColor(Color.rgb(250, 250, 250));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("devlog_onnewintent", intent == null ? "null" : "not null");
		setScreenShot(intent);
		// Replaced on every new intent. Without the extra it becomes null and the send omits area
		// and location, while the hint text keeps its last value.
		location = (Location) intent.getSerializableExtra("location");
		if (location != null) {
			mask.setText(getLocationString(location));
		}

	}

	/**
	 * Scans every building of the current site, and the last one whose getArea finds loc.areaId
	 * supplies both names. Area "Hall" in building "Tower" gives "Hall Tower (x,y)". With no match
	 * both names stay empty and only the point follows the spaces. With no current site the result
	 * is "".
	 */
	private String getLocationString(Location loc) {
		SiteConfig site = WheramiApplication.getCurrentSite();
		if (site == null)
			return "";
		String areaName = "", buildingName = "";
		for (Building building : site.getBuildings()) {
			Area area = building.getArea(loc.areaId);
			if (area != null) {
				areaName = LanguageController.parseLanJson(area.getName());
				buildingName = LanguageController.parseLanJson(building
						.getName());
			}
		}
		return areaName + " " + buildingName + " (" + loc.pts[0] + ","
				+ loc.pts[1] + ")";
	}

	@Override
	public void onClick(View v) {
		// Only the location area is registered with this listener; any other view is ignored.
		if (v == markLocationArea) {
			Intent mapIntent = new Intent(this, MainActivity.class);
			// MainActivity opened to mark a location
			mapIntent.putExtra("from", ConstantValue.FROM_FEEDBACK);
			startActivity(mapIntent);
		}

	}

	private class CustomSpinnerAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mData;

		public CustomSpinnerAdapter(Context context, List<String> list) {
			mData = list;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mData.size();

		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row and its holder when one is given, and inflates and tags a new
			// row only when convertView is null.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(brabenia.mapviewapi.R.layout.choice_view, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(brabenia.mapviewapi.R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(String.format("%s: %s",
					LanguageController.getString("sender"), mData.get(position)));
			return convertView;
		}

		private class ViewHolder {
			public TextView text;
		}
	}

}
