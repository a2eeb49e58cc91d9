/*
 * Shows the settings screen, with choices for text size and language, the app's name and version,
 * and a terms statement downloaded into a WebView. When ConstantValue.debug is set, it also shows
 * an editable base URL. onCreate reads the current site config and data from SiteManager and wires
 * the slide menu. It then starts two worker threads: one builds a row of language buttons from the
 * site's language JSON, and the other downloads the statement. Each thread posts its view changes
 * back through runOnUiThread. A choice in either dialog stores the setting, sets RESULT_OK with a
 * marker extra and finishes; a tap in the language row relaunches this screen instead.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import evrelio.ConstantValue;

import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.uncategorized.background.HCSlideMenuController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewSettingActivity extends Activity{

    private static final int POPUP_TEXT_RESIZE = 1000;
    private static final int POPUP_LANGUAGE = 1001;
    private static final int POPUP_NOTIFICATION = 1002;
    private static final int POPUP_TERMS_AND_CONDITIONS = 1003;
    /**
     * Style block put in front of the connection-failure message, so the fallback text uses the
     * bundled asset font, left alignment and light grey text on a transparent background.
     */
    private static final String STANDARD_CSS_TEXT = "<style type=\"text/css\">@font-face {font-family: TryFont; src: url(\"file:///android_asset/fonts/TRY.TTC\");} body {font-family: TryFont; font-size: medium; text-align: left; color:#C0C0C0; background-color: transparent;}</style>";

    private TextView tvFontLabel;
    private TextView tvLanguageValue;
    private TextView tvLanguageLabel;
    private TextView tvTextSizeValue;
    private TextView appNameTextView;
    private TextView appVersionTextView;
    private TextView appPoweredTextView;

    /**
     * Row that receives one equal-width cell per site language, with a thin grey divider between
     * neighbours; the worker thread in onCreate fills it.
     */
    private LinearLayout langChooser;
    /**
     * Shows LanguageController.DEFAULT_LAN_NAME; it starts invisible and is made visible only when
     * the site's language list can't be loaded or parsed.
     */
    private TextView defaultLan;

    /**
     * Passes the current site key to MyApplication along with the bundle, so a later onCreate
     * given this bundle can pass it to onActivityRestore; this relies on mSiteInfo having been set
     * in onCreate.
     */
    protected void onSaveInstanceState (Bundle outState) {
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    private SiteConfig mSiteInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoration runs before super.onCreate and before SiteManager is read below, so those
        // lookups happen after MyApplication has seen the saved bundle.
        if (savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        SiteManager siteManager = SiteManager.getInstance();
        // Both are read once here; the language thread and onSaveInstanceState use these fields
        // instead of asking SiteManager again.
        mSiteInfo = siteManager.getCurrentSiteInfo();
        siteData = siteManager.getCurrentSiteData();
        setContentView(R.layout.new_setting);
        HCSlideMenuWrapper slideMenu = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
        // Registers this activity and the settings entry id with the slide menu, then gives that
        // menu to the background's top-left icon through HCSlideMenuController.
        slideMenu.setSlideMenu(this, new int[]{R.id.slide_menu_setting_btn});
        HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
        background.setLeftTopIcon(new HCSlideMenuController(slideMenu));

        mLan = LanguageController.getLanguage();
        tvFontLabel = (TextView) findViewById(R.id.tv_switch_large_mode);
        tvTextSizeValue = (TextView) findViewById(R.id.tv_switch_text_size_value);
        tvLanguageLabel = (TextView) findViewById(R.id.tv_switch_language_label);
        tvLanguageValue = (TextView) findViewById(R.id.tv_switch_language_value);
        langChooser = (LinearLayout) findViewById(R.id.lang_chooser);

        defaultLan = (TextView) findViewById(R.id.default_lang);
        defaultLan.setVisibility(View.INVISIBLE);
        defaultLan.setText(LanguageController.DEFAULT_LAN_NAME);

        findViewById(R.id.ll_switch_large_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopDialogTextSize();
            }
        });
        findViewById(R.id.ll_switch_language_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopDialogLanguage();
            }
        });
        tvFontLabel.setText(LanguageController.getString("oceanterminal_app_font_label"));

        tvLanguageLabel.setText(LanguageController.getString("language"));
        // The label follows the stored large-text flag; changing it goes through
        // showPopDialogTextSize, which finishes this screen, so the label is never updated in
        // place.
        if(ConstantValue.isLargeTextEnabled(this))
            tvTextSizeValue.setText(LanguageController.getString("large"));
        else
            tvTextSizeValue.setText(LanguageController.getString("small"));

        tvLanguageValue.setText(LanguageController.getString("my_current_language"));
        // Load the site's languages in the background and build the language chooser
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getData can wait, since it throws InterruptedException, which is why this lookup
                // runs on a worker thread rather than the UI thread.
                Future siteFuture = siteData.getSiteFuture();
                Site site;
                try {
                    site = (Site) siteFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultLan.setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                }
                JSONObject jsObject;
                try {
                    // getLangs is parsed as a JSON object mapping language keys to display names;
                    // malformed JSON falls back to the default label, the same as an interruption.
                    jsObject = new JSONObject(site.getLangs());
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultLan.setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                }
                Iterator keys = jsObject.keys();
                final ArrayList<Pair<String,String>> langKeyAndName = new ArrayList<Pair<String, String>>();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    try {
                        langKeyAndName.add(new Pair<String, String>(key, jsObject.getString(key)));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        langKeyAndName.add(new Pair<String, String>(key, "?"));
                    }
                }
                // Sorting by key rather than by display name makes the button order follow the
                // keys' string order.
                Collections.sort(langKeyAndName, new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                        return lhs.first.compareTo(rhs.first);
                    }
                });
                // All view work is posted to the UI thread; the worker no longer touches
                // langKeyAndName after this, so reading it here is consistent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater.from(NewSettingActivity.this);
                        int gap = (int)Global.dip2px(3);
                        TextView[] textViews = new TextView[langKeyAndName.size()];
                        float textViewWidth = 0;
                        for (int index = 0; index < langKeyAndName.size(); index++) {
                            TextView textView = new TextView(NewSettingActivity.this);
                            // The size is set before the name is measured with this view's paint,
                            // so the measured width matches what is drawn.
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(brabenia.mapviewapi.R.dimen.big_text));
                            final int finalIndex = index;
                            textViews[index] = textView;
                            String name = langKeyAndName.get(index).second;
                            // Tracks the widest name, so that every cell can later be given the
                            // same width.
                            textViewWidth = Math.max(textViewWidth, textView.getPaint().measureText(name));
                            textView.setText(name);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Switches the language by its key, relaunches this screen
                                    // without a transition and finishes the current one, so every
                                    // label is rebuilt in the new language. The extra carries
                                    // restart, which is true here.
                                    LanguageController.changeCurrentLanguage(langKeyAndName.get(finalIndex).first);
                                    Intent intent = new Intent(NewSettingActivity.this, NewSettingActivity.class);
                                    restart = true;
                                    intent.putExtra("restartAutoFollowTimer", restart);
                                    ActivityUtils.startActivityWithoutTransition(NewSettingActivity.this, intent);
                                    finish();
                                }
                            });

                        }
                        for (int index = 0; index < textViews.length; index++) {
                            FrameLayout cell;
                            cell = new FrameLayout(NewSettingActivity.this);
                            int sidePadding = (int) Global.dip2px(5);
                            // Every cell gets the widest name plus the side padding twice.
                            // Example: a widest name of 120.4px, with Global.dip2px(5) yielding
                            // 10, gives ceil(120.4) + 20 = 141px.
                            cell.setLayoutParams(new ViewGroup.LayoutParams((int)Math.ceil(textViewWidth) + sidePadding * 2, ViewGroup.LayoutParams.WRAP_CONTENT));
                            cell.setPadding(sidePadding, 0, sidePadding, 0);
                            textViews[index].setGravity(Gravity.CENTER);
                            cell.addView(textViews[index]);
                            // A divider of dip2px(3) width goes before every cell but the first,
                            // so n languages get n-1 dividers.
                            if (index > 0) {
                                View gapView = new View(NewSettingActivity.this);
                                gapView.setLayoutParams(new ViewGroup.LayoutParams(gap, ViewGroup.LayoutParams.MATCH_PARENT));
                                gapView.setBackgroundColor(Color.parseColor("#C0C0C0"));
                                langChooser.addView(gapView);
                            }
                            langChooser.addView(cell);
                        }
                    }
                });

            }
        }).start();
        appNameTextView = (TextView) findViewById(brabenia.mapviewapi.R.id.app_name);
        appNameTextView.setText(getPackageManager().getApplicationLabel(getApplicationInfo()));
        appVersionTextView = (TextView) findViewById(R.id.app_version);
        try {
            // Only versionName is shown; GET_SIGNATURES just adds signature data. If the package
            // can't be found, the label keeps its layout text.
            appVersionTextView.setText(LanguageController.getString("oceanterminal_app_version") + ": " + getPackageManager().getPackageInfo (getPackageName (), PackageManager.GET_SIGNATURES).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        appPoweredTextView = (TextView) findViewById(R.id.app_powered);
        appPoweredTextView.setText(LanguageController.getString("oceanterminal_app_powered"));
        termsAndConditionsWebView = (WebView) findViewById(R.id.terms_and_conditions);
        // Links inside the statement open in another app via ACTION_VIEW; if no app can handle
        // one, returning false lets the WebView load it itself.
        termsAndConditionsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
        });
        // JavaScript is enabled so the styling script injected after each page load can run.
        termsAndConditionsWebView.getSettings().setJavaScriptEnabled(true);
        termsAndConditionsWebView.setBackgroundColor(Color.TRANSPARENT);
        // The statement URL is itself a localized string, so each language can point at its own
        // document.
        final String link = LanguageController.getString("setting_declare_statement_link");
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The whole response body is read as UTF-8 on this worker thread, because
                    // Android forbids network I/O on the UI thread.
                    conn = (HttpURLConnection) new URL(link).openConnection();
                    final String declareStatement = new String(ByteStreams.toByteArray(conn.getInputStream()), "UTF-8");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Using link as the base URL makes relative links and resources in the
                            // statement resolve against its own address.
                            termsAndConditionsWebView.loadDataWithBaseURL(link, declareStatement, null, "UTF-8", null);
                        }
                    });
                } catch (final IOException e) {
                    // On any I/O failure, the localized connect_failed text is shown, wrapped in
                    // the standard style.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            termsAndConditionsWebView.loadDataWithBaseURL(link, STANDARD_CSS_TEXT + LanguageController.getString("connect_failed"), null, "UTF-8", null);
                        }
                    });
                } finally {
                    // The connection is released in every case, including after a failure.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();

        EditText editText = (EditText) findViewById(R.id.et_base_url);
        // The base URL field appears only in debug mode; every edit, even a partial one, updates
        // ConstantValue.BASE_URL and the network module at once.
        if(ConstantValue.debug){
            editText.setVisibility(View.VISIBLE);
            editText.setText(ConstantValue.BASE_URL);
            editText.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    ConstantValue.BASE_URL = s.toString();
                    ((MyApplication)getApplication()).getNetworkModule().setBaseURL(ConstantValue.BASE_URL);
                }
            });
        }

        // Replaces the client set above with one that handles external links the same way and also
        // restyles every page once it has loaded.
        termsAndConditionsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // evaluateJavascript exists from KitKat on; older versions run the same script
                // through a javascript: URL, which ends in void(0) so the page isn't replaced by
                // the script's result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    termsAndConditionsWebView.evaluateJavascript("document.body.style.backgroundColor=\"transparent\";document.body.style.color=\"white\";", null);
                } else {
                    termsAndConditionsWebView.loadUrl("javascript:document.body.style.backgroundColor=\"transparent\";document.body.style.color=\"white\";void(0);");
                }
            }
        });

    }

    private WebView termsAndConditionsWebView;
    private SiteData siteData;

    /**
     * Offers small and large, saves the choice under SETTINGS_ENLARGE_TEXT and finishes with
     * RESULT_OK and myResult set to 99.
     */
    private  void showPopDialogTextSize() {

        final SharedPreferences.Editor editor = getSharedPreferences(
                ConstantValue.SETTINGS_PREFERENCES, Context.MODE_PRIVATE).edit();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(LanguageController.getString("oceanterminal_app_font_label"));
        String []stringArray = new String[] { LanguageController.getString("small"), LanguageController.getString("large")};
        alertDialog.setItems(stringArray, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        editor.putBoolean(ConstantValue.SETTINGS_ENLARGE_TEXT, false);
                        break;
                    case 1:
                        editor.putBoolean(ConstantValue.SETTINGS_ENLARGE_TEXT, true);
                        break;
                    // Any other index counts as large, although only indexes 0 and 1 are offered.
                    default:
                        editor.putBoolean(ConstantValue.SETTINGS_ENLARGE_TEXT, true);
                        break;
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so reads made right after finishing already see the new value.
                editor.apply();
                Intent intent = new Intent();
                intent.putExtra("myResult", 99);
                setResult(Activity.RESULT_OK, intent);
                finish();

            }
        });

        alertDialog.create().show();
    }

    /**
     * Maps dialog positions to language keys: 0 is EN, 1 is ZH_CN, 2 is ZH_HK and anything else is
     * EN. The order of R.array.language_array must match this switch.
     */
    private  void showPopDialogLanguage() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(LanguageController.getString("language"));
        alertDialog.setItems(getResources().getStringArray(R.array.language_array), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        LanguageController.changeCurrentLanguage(LanguageController.LANGUAGE_EN_KEY);
                        break;
                    case 1:
                        LanguageController.changeCurrentLanguage(LanguageController.LANGUAGE_ZH_CN_KEY);
                        break;
                    case 2:
                        LanguageController.changeCurrentLanguage(LanguageController.LANGUAGE_ZH_HK_KEY);
                        break;
                    default:
                        LanguageController.changeCurrentLanguage(LanguageController.LANGUAGE_EN_KEY);
                        break;
                }

                Intent intent = new Intent();
                intent.putExtra("myResult", 99);
                setResult(Activity.RESULT_OK, intent);
                finish();

            }
        });

        alertDialog.create().show();
    }

    @Override
    public void onBackPressed() {
        // Back finishes through ActivityUtils with no transition animation, the same way the
        // language row relaunches this screen.
        ActivityUtils.finishWithoutTransition(this);
    }
    private String mLan;
    /**
     * Reverses the language dialog's mapping: it returns 1 for ZH_CN, 2 for ZH_HK, and 0 for EN or
     * any unknown key.
     */
    public int setDefaultSelection(){

        switch(LanguageController.getLanguage()){
            case LanguageController.LANGUAGE_EN_KEY:
                return 0;
            case LanguageController.LANGUAGE_ZH_CN_KEY:
                return 1;
            case LanguageController.LANGUAGE_ZH_HK_KEY:
                return 2;
            default:
                return 0;
        }

    }
    private boolean restart = false;
}
