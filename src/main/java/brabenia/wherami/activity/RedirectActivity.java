/*
 * Turns an incoming shared link into a jump to the app's own screens, or hands the link on when it
 * can't be served here. When MainActivity has not started yet, an InitHelper runs first. It drives
 * a progress prompt and error dialogs, and its onFinish sets up config and database before calling
 * redirect; otherwise performLogic calls redirect at once. redirect parses the link into the
 * fields through resolveData and parseParam. It then opens SearchActivity or MainActivity if the
 * site is known locally, forwards the intent to another brabenia.wherami package, or offers
 * outside apps through goToBrowser and AppSelectDialog.
 */
package brabenia.wherami.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.mapviewapi.R;
import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.init.InitHelper;
import brabenia.wherami.common.ui.activity.RelatvieBaseActivity;
import brabenia.wherami.common.ui.widget.AppSelectDialog;
import brabenia.wherami.common.ui.widget.base.MyAlertTextDialog;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.utils.ConstantValue;

public class RedirectActivity extends RelatvieBaseActivity {
	/**
	 * Link values filled by parseParam. reset sets them all back to null, so a parameter absent
	 * from the link keeps its field null and fails the checks at the end of resolveData.
	 */
	private String action;
	private Integer facilityId;
	private Integer siteId;
	private Integer areaId;
	private Float x;
	private Float y;
	/**
	 * Forwarding hops so far, read from the "passCount" extra in redirect. Forwarding stops once
	 * it reaches 2, so a link bounced between sibling packages ends at the web dialog instead of
	 * looping.
	 */
	private int passTimes = 0;
	private LinearLayout progressLayout;
	private TextView progressTv;
	private InitHelper initHelper;
	
	/**
	 * Built on first use inside the error listener of initData and reused for later errors of the
	 * same kind.
	 */
	MyAlertTextDialog redownloadDialog;
	MyAlertTextDialog restartDialog;

	private MyAlertTextDialog redirectWebDialog;
	private MyAlertTextDialog resolveFailedDialog;
	private AppSelectDialog appSelectDialog;

	@Override
	protected void initViews() {
		// Adds the centred progress layout that startPrompting and stopPrompting later show and
		// hide. The dialogs are built here too, so they exist before redirect can show them.
		View v = inflateView(R.layout.config_progess, getContentView());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(v, params);
		initDialog();
	}

	/**
	 * start prompting on UI
	 */
	public void startPrompting() {
		// Looked up on every call because stopPrompting drops both view references.
		progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			progressTv = (TextView) progressLayout.findViewById(R.id.progress_tv);
			if (progressTv != null) {
				progressTv.setText(LanguageController.getString("configuring"));
			}
		}
	}

	/**
	 * stop prompting on UI
	 */
	public void stopPrompting() {
		if (progressLayout != null) {
			progressLayout.setVisibility(View.GONE);
			progressLayout = null;
		}
		if (progressTv != null) {
			progressTv.setText(null);
			progressTv = null;
		}
	}

	@Override
	public void initData() {
		// Clears old link values before anything can parse a new one.
		reset();
		// initHelper exists only on this branch. performLogic tests the same flag and calls
		// initHelper.execute only when it is false, so it depends on initData having run first.
		if (!WheramiApplication.mainActivityStarted) {
			initHelper = new InitHelper(this,"https://hosts.example/globals/dc_hosts",new InitHelper.OnInitHelperListener() {
				@Override
				public void onStart() {
					startPrompting();
				}

				@Override
				public void onPaused() {
					stopPrompting();
				}

				@Override
				public void onResume() {
					startPrompting();
				}

				@Override
				public void onStop() {
					stopPrompting();
				}

				@Override
				public void onFinish() {
					// Config and database are set up after the prompt is hidden and before
					// redirect, which looks up the site through WheramiApplication.getSite.
					stopPrompting();
					((WheramiApplication) getApplication()).initconfig();
					((WheramiApplication) getApplication()).initDB();
					redirect();
				}
			}, new InitHelper.OnGeneralHandleErrorInUIListener() {
				@Override
				public void execute(InitHelper.ErrorJob job) {
					switch (job) {
					// Only a Close button is offered and the dialog can't be cancelled, so this
					// error always ends the activity.
					case CLEAR_DATA:
						if (restartDialog == null) {
							restartDialog = new MyAlertTextDialog(RedirectActivity.this);
							restartDialog.setTitle(LanguageController.getString("note"));
							restartDialog.setMessage(LanguageController.getString("clean_data_error"));
							restartDialog.hideRightButton();
							restartDialog.setButtonTexts(LanguageController.getString("close"), null);
							restartDialog.setButtonClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									restartDialog.dismiss();
									finish();
								}
							}, null);
							restartDialog.setCancelable(false);
						}
						restartDialog.show();
						break;
					case DOWNLOAD_NEW_SITE_CONFIG:
						if (redownloadDialog == null) {
							redownloadDialog = new MyAlertTextDialog(RedirectActivity.this);
							redownloadDialog.setTitle(LanguageController.getString("note"));
							redownloadDialog.setMessage(LanguageController.getString("redownload"));
							redownloadDialog.setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
							// Cancel closes the helper before leaving. OK hands control back to
							// initHelper through finishErrorHandling so initialisation can go on.
							redownloadDialog.setButtonClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									initHelper.close();
									redownloadDialog.dismiss();
									finish();
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									redownloadDialog.dismiss();
									initHelper.finishErrorHandling();
								}
							});
							redownloadDialog.setCancelable(false);
						}
						redownloadDialog.show();
						break;
					}
				}
			});
		}
	}

	@Override
	public void performLogic() {
		if (WheramiApplication.mainActivityStarted) {
			redirect();
		} else {
			initHelper.execute();
		}
	}

	/**
	 * Reset all member variables.
	 */
	private void reset() {
		siteId = null;
		action = null;
		facilityId = null;
		areaId = null;
		x = null;
		y = null;
		passTimes = 0;
	}

	/**
	 * Extract data from input Intent.
	 * 
	 * @return Return false if anything wrong occur.
	 */
	private boolean resolveData(Intent data) {
		String intentStr = data.getDataString();
		String[] segments = intentStr.split("/");
		if (segments.length < 5) {
			return false;
		}
		try {
			siteId = new Integer(segments[4]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		int queryIndex = intentStr.indexOf("?");
		if (queryIndex == -1)
			return false;
		String query = intentStr.substring(queryIndex + 1);
		if (query == null || query.equals(""))
			return false;

		String[] paramPairs = query.split("&");
		// At least two pairs are required even though shareLocation needs three values. In the
		// example above, the pairs "action=shareFacility" and "facilityId=3" pass.
		if (paramPairs == null || paramPairs.length < 2)
			return false;
		for (int i = 0; i < paramPairs.length; i++) {
			String[] keyvalue = paramPairs[i].split("=");
			// A pair with no "=" or with nothing after it is skipped, and "a=b=c" keeps only "a"
			// and "b".
			if (keyvalue == null || keyvalue.length < 2)
				continue;
			parseParam(keyvalue[0], keyvalue[1]);
		}

		// shareFacility needs a facility id and shareLocation needs x and y. areaId is optional,
		// and any other action fails.
		if ("shareFacility".equals(action) && facilityId != null && siteId != null) {
			return true;
		} else if ("shareLocation".equals(action) && siteId != null && x != null && y != null) {
			return true;
		}
		return false;
	}

	/**
	 * Parse param string.
	 */
	private void parseParam(String key, String value) {
		// Unknown keys are ignored, and a repeated key overwrites the earlier value. A value that
		// is not a number leaves its field unchanged, so the final checks in resolveData catch it.
		try {
			if ("action".equals(key)) {
				action = value;
			} else if ("facilityId".equals(key)) {
				facilityId = new Integer(value);
			} else if ("areaId".equals(key)) {
				areaId = new Integer(value);
			} else if ("x".equals(key)) {
				x = new Float(value);
			} else if ("y".equals(key)) {
				y = new Float(value);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void redirect() {
		// This class sets passCount when it forwards the intent to a sibling package, so a link
		// arriving without it starts at 0.
		passTimes = getIntent().getIntExtra("passCount", 0);
		if (!resolveData(getIntent())) {
			resolveFailedDialog.show();
			return;
		}

		// The site is known locally, so the parsed values and the raw link go to the next screen
		// with "from" set to FROM_REDIRECT.
		if (WheramiApplication.getSite(siteId) != null) {
			Intent intent = new Intent();
			if ("shareFacility".equals(action)) {
				intent.putExtra("from", ConstantValue.FROM_REDIRECT);
				intent.putExtra("siteId", siteId);
				intent.putExtra("action", action);
				intent.putExtra("facilityId", facilityId);
			} else if ("shareLocation".equals(action)) {
				intent.putExtra("from", ConstantValue.FROM_REDIRECT);
				intent.putExtra("siteId", siteId);
				intent.putExtra("areaId", areaId);
				intent.putExtra("action", action);
				intent.putExtra("x", x);
				intent.putExtra("y", y);
			}
			intent.putExtra("link", getIntent().getDataString());
			// FROM_SCANNER marks a link scanned by ScannerActivity
			if (getIntent().getIntExtra("from", -1) == ConstantValue.FROM_SCANNER) {
				intent.putExtra("ownScan", true);
				intent.setClass(this, SearchActivity.class);
			} else {
				intent.setClass(this, MainActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.alpha_enter, R.anim.alpha_normal);
			finish();
		} else {
			// Forwarding is tried only while passTimes is below 2 and more than one activity
			// handles the link. With a single handler the web dialog is shown instead.
			if (passTimes < 2) {
				Intent originalIntent = getIntent();
				String packageName = null, className = null;
				// Clearing the component makes the package manager list every activity that
				// matches the link, not just the explicit target. This changes the intent returned
				// by getIntent itself.
				originalIntent.setComponent(null);
				List<ResolveInfo> handleIntents = getPackageManager().queryIntentActivities(originalIntent, 0);
				if (handleIntents.size() > 0) {
					if (handleIntents.size() > 1) {
						for (ResolveInfo handleIntent : handleIntents) {
							ActivityInfo app = handleIntent.activityInfo;
							String pn = app.packageName;
							// Skips this package and anything outside brabenia.wherami. The first
							// other package wins at once, and "brabenia.wherami.main" is kept only as
							// a fallback.
							if (pn.equals(getPackageName()) || !pn.contains("brabenia.wherami"))
								continue;
							className = app.name;
							if (!pn.equals("brabenia.wherami.main")) {
								packageName = pn;
								break;
							}
							packageName = pn;
						}
						// Both are set together for each candidate not skipped, so they always
						// name the same activity.
						if (packageName != null && className != null) {
							ComponentName cn = new ComponentName(packageName, className);
							originalIntent = getIntent();
							originalIntent.setComponent(cn);
							// The count travels in the forwarded intent, so a receiver that reads
							// passCount as redirect does can stop after two hops.
							originalIntent.putExtra("passCount", passTimes + 1);
							startActivity(originalIntent);
							finish();
							return;
						}
					}
				}
			}
			// Reached when the site is unknown and no forwarding took place.
			redirectWebDialog.show();
		}
	}

	private void initDialog() {
		// Both dialogs are built once here and reused by redirect. On the web dialog, "no" ends
		// the activity and "yes" goes to goToBrowser.
		redirectWebDialog = new MyAlertTextDialog(getContext());
		redirectWebDialog.setTitle(getString("note"));
		redirectWebDialog.setMessage(getString("redirect_to_web_hint"));
		redirectWebDialog.setButtonTexts(getString("no"), getString("yes"));
		redirectWebDialog.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redirectWebDialog.dismiss();
				finish();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebDialog.dismiss();
				goToBrowser();
			}
		});

		resolveFailedDialog = new MyAlertTextDialog(getContext());
		resolveFailedDialog.setTitle(getString("note"));
		resolveFailedDialog.setMessage(getString("resolve_url_fail_msg"));
		resolveFailedDialog.hideRightButton();
		resolveFailedDialog.setButtonTexts(getString("dialog_ok"), "");
		resolveFailedDialog.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resolveFailedDialog.dismiss();
				// A link from the scanner reopens ScannerActivity so another code can be scanned.
				if (getIntent().getIntExtra("from", -1) == ConstantValue.FROM_SCANNER) {
					startActivity(new Intent(RedirectActivity.this, ScannerActivity.class));
				}
				finish();
			}
		}, null);
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	@Override
	public void handleIntent(Intent intent) {
	}

	/**
	 * to browser
	 */
	private void goToBrowser() {

		Intent originalIntent = getIntent();
		// Clearing the component lets every matching app show up. filterOutWherami then drops all
		// brabenia.wherami packages so only outside handlers remain.
		originalIntent.setComponent(null);
		List<ResolveInfo> intentList = getPackageManager().queryIntentActivities(originalIntent, 0);
		List<ActivityInfo> curList = filterOutWherami(intentList);
		
		// With no handler a toast shows and the activity ends. One handler is launched directly,
		// and several are offered in AppSelectDialog.
		if(curList.size() == 0){
			showToastInUIThread(getString("no_browser_found"));
			finish();
		}else if(curList.size() == 1){
			String packageName = curList.get(0).packageName;			
			originalIntent.setComponent(new ComponentName(packageName, curList.get(0).name));
			startActivity(originalIntent);
			finish();
		}else{
			showAppSelectDialog(curList);
		}
	}
	
	private void showAppSelectDialog(final List<ActivityInfo> curList){
		appSelectDialog = new AppSelectDialog(getContext(), curList);
		appSelectDialog.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appSelectDialog.dismiss();
				finish();
			}
		},
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A selection of -1 means nothing is picked, so the dialog stays open and a toast
				// asks for a choice. Otherwise the picked index selects the activity in curList to
				// launch.
				if(appSelectDialog.getSelected() != -1){
					String packageName = curList.get(appSelectDialog.getSelected()).packageName;
					Intent intent = getIntent();
					intent.setComponent(new ComponentName(packageName, curList.get(appSelectDialog.getSelected()).name));
					startActivity(intent);
					appSelectDialog.dismiss();
					finish();
				}else{
					showToastInUIThread(getString("please_select_first"));
				}

			}
		});
		
		appSelectDialog.show();
	}
	
	/**
	 * Returns the ActivityInfo of each handler outside brabenia.wherami, in the package manager's
	 * order, which is the order AppSelectDialog's selection indexes into.
	 */
	private List<ActivityInfo> filterOutWherami(List<ResolveInfo> origList){
		List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
		for(ResolveInfo info : origList){
			// Matches any package whose name contains "brabenia.wherami", including this one.
			if(info.activityInfo.packageName.contains("brabenia.wherami"))
				continue;
			activityInfos.add(info.activityInfo);
		}
		return activityInfos;
	}
}
