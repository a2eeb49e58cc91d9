/*
 * Shows an info page whose kind and URL arrive as intent extras. onCreate picks a layout and a
 * top-left control for the kind, sets up the WebView, and passes the link to one of the loader
 * methods. Each loader fetches the page on a new thread with HttpURLConnection, checks or rewrites
 * the HTML, and posts the result to the WebView through runOnUiThread. On an IOException it shows
 * a styled "connect_failed" message instead. The WebViewClient set in onCreate hides the spinner
 * and reveals the page once loading finishes, and it passes clicked links to other apps. For the
 * agreement kind, acceptance is saved in preferences before the next activity starts.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.HCSlideMenuController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.HCFrameBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

/**
 * Activity for the kinds in InfoType; the caller must supply both INFO_TYPE and WEB_LINK_KEY
 * extras.
 */
public class NewInfoActivity extends Activity {
    /**
     * Preference key that is set to true only when the user taps the agree button on the
     * ASK_AGREEMENT page.
     */
    public static final String DECLARE_ACTION_RECORD = "declare_action_record";
    /**
     * Assigned only in the ASK_AGREEMENT branch, so both stay null for every other kind.
     */
    private TextView agreeText, disagreeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) { final String webLink;
        // To recover Instance State
        if (savedInstanceState != null) {
            // Runs only when the activity is re-created, before super.onCreate, and reads the same
            // bundle that onSaveInstanceState filled through MyApplication.onActivityHidden.
            MyApplication.onActivityRestore(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        // Read once here; onSaveInstanceState later writes its key, or null, into the saved
        // bundle.
        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();

        Intent intent = getIntent();
        webLink = intent.getStringExtra(WEB_LINK_KEY);
        // The enum comes back through the Serializable extra; a missing extra gives null, which is
        // rejected just below.
        final InfoType type = (InfoType) intent.getSerializableExtra(INFO_TYPE);

        // Set Content View by type
        if (type == null) {
            // Without a kind there is no layout to inflate, so creation stops here.
            throw new IllegalArgumentException();
        } else {
            switch (type) {
                case ABOUT_US: {
                    setContentView(R.layout.new_browser_with_frame_with_menu);
                    // The background view comes from the mapviewapi library's ids, and each layout
                    // used here must contain it.
                    HCFrameBackgroundWithTopLeftIcon background = (HCFrameBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);

                    HCSlideMenuWrapper slideMenuWrapper = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
                    // Hands the activity and the about-us menu button id to the wrapper; the
                    // top-left icon then controls this slide menu rather than going back.
                    slideMenuWrapper.setSlideMenu(this, new int[]{R.id.slide_menu_about_us_btn});

                    background.setLeftTopIcon(new HCSlideMenuController(slideMenuWrapper));
                } break;
                case FRIENDLY_REMINDER: {
                    setContentView(R.layout.new_friendly_reminder);
                    HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
                    // For the reminder, the back control uses the grey cross drawable instead of
                    // the controller's default icon.
                    background.setLeftTopIcon(new HCBackController(this, brabenia.mapviewapi.R.drawable.ic_cross_grey));
                } break;
                case DECLARE_STATMENT: {
                    setContentView(R.layout.new_browser_with_frame);

                    HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
                    background.setLeftTopIcon(new HCBackController(this));
                } break;
                case ASK_AGREEMENT: {
                    setContentView(R.layout.new_agreement);
                    // The agreement layout is expected to contain both buttons; they are made
                    // visible and given localized labels from LanguageController.
                    agreeText = (TextView) findViewById(R.id.agree_btn);
                    agreeText.setVisibility(View.VISIBLE);
                    agreeText.setText(LanguageController.getString("agree_statement"));
                    agreeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The acceptance flag is stored before leaving, so the choice is
                            // already saved when NewInitAndUpdateActivity starts.
                            PreferenceUtils.saveBooleanValue(getApplicationContext(), DECLARE_ACTION_RECORD, true);
                            // finish only schedules teardown, so this activity can still be used
                            // as the context for the start call that follows.
                            NewInfoActivity.this.finish();
                            ActivityUtils.startActivityWithoutTransition(
                                    NewInfoActivity.this, new Intent(NewInfoActivity.this, NewInitAndUpdateActivity.class));
                        }
                    });
                    disagreeText = (TextView) findViewById(R.id.disagree_btn);
                    disagreeText.setVisibility(View.VISIBLE);
                    disagreeText.setText(LanguageController.getString("disagree_statement"));
                    disagreeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Disagreeing closes the page without writing DECLARE_ACTION_RECORD.
                            NewInfoActivity.this.finish();
                        }
                    });
                } break;
                // A kind with no layout case here is rejected before any view lookup.
                default:
                    throw new IllegalArgumentException();
            }
        }

        // Every layout above must provide the loading and website ids; loading is used later
        // without a null check.
        loading = (ProgressBar) findViewById(brabenia.mapviewapi.R.id.loading);
        webView = (WebView) findViewById(brabenia.mapviewapi.R.id.website);
        if (type == InfoType.FRIENDLY_REMINDER){
            // Returning true for ACTION_MOVE consumes drag events, so the reminder page cannot be
            // scrolled. Down and up events still return false and reach the WebView, so taps keep
            // working.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                        return true;
                    }
                    return false;
                }
            });
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }

        // With no website view in the layout, nothing is loaded and the spinner keeps its layout
        // state.
        if (webView == null)
            return;

        // JavaScript must be on for the body-styling script run in onPageFinished.
        if (webView.getSettings() != null) {
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
        }

        // A transparent WebView lets the layout's own background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    //this code will execute when user click on link
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Passing true also clears the disk cache, so the next load fetches again instead
                // of reusing stored files.
                view.clearCache(true);
                loading.setVisibility(View.GONE);
                // evaluateJavascript exists only from KitKat on; older versions run the same
                // script as a javascript: URL. The script sets inline styles after every load, so
                // black text replaces the blue color that STANDARD_CSS_TEXT gives the failure
                // message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript("document.body.style.backgroundColor=\"transparent\";" +
                            "document.body.style.color=\"black\";", null);
                else
                    webView.loadUrl("javascript:document.body.style.backgroundColor=\"transparent\";" +
                            "document.body.style.color=\"black\";");
                // Paired with the INVISIBLE set before loading, so the page appears only after it
                // has finished and been restyled.
                webView.setVisibility(View.VISIBLE);
            }
        });

        // Spinner on and page hidden until onPageFinished reverses both.
        loading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        if (type == null) {
            webView.loadUrl(webLink);
            webView.reload();
        } else {
            switch (type) {
                case DECLARE_STATMENT:
                    // This kind and ASK_AGREEMENT go through loadHtmlAddCss, which checks that the
                    // URL can be reached and then has the WebView load it by URL.
                    loadHtmlAddCss(webLink, STANDARD_CSS_TEXT);
                    Log.d("NewInfoActivity", "onCreate: DECLARE_STATMENT");
                    break;
                case ASK_AGREEMENT:
                    loadHtmlAddCss(webLink, STANDARD_CSS_TEXT);
                    Log.d("NewInfoActivity", "onCreate: DECLARE_STATMENT");
                    break;
                case TOURIST_INFO:
                    // The fetched HTML is shown unchanged. The link is used as the base URL, so
                    // relative paths in the page resolve against it.
                    loadHtml(webLink);
                    break;
                case ABOUT_US:
                    loadHtml(webLink);
                    break;
                case FRIENDLY_REMINDER:
                    // The reminder page is reduced to its first image, shown as a stretched
                    // background.
                    loadHtmlByExtractIMG(webLink);
                    break;
                default:
                    webView.loadUrl(webLink);
                    webView.reload();
                    break;
            }
        }
    }

    /**
     * Network reads must stay off the main thread, so the fetch runs on a new thread and only the
     * WebView call is posted back to the UI thread. The body is always decoded as UTF-8, whatever
     * charset the server sends. A null MIME type makes loadDataWithBaseURL treat the data as
     * text/html.
     */
    private void loadHtml(final String link) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(link);
                    connection = (HttpURLConnection) url.openConnection();
                    // For an error status such as 404, getInputStream throws an IOException, so
                    // the failure message is shown instead of the server's error page.
                    final String htmlBody = new String(ByteStreams.toByteArray(connection.getInputStream()), "UTF-8");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(
                                    link,
                                    htmlBody,
                                    null,
                                    "UTF-8",
                                    null);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure page is the shared style block followed by the localized
                            // message, with the original link still as its base URL.
                            webView.loadDataWithBaseURL(
                                    link,
                                    (STANDARD_CSS_TEXT+LanguageController.getString("connect_failed")),
                                    null,
                                    "UTF-8",
                                    null);
                        }
                    });
                } finally {
                    // Runs on success and on failure, so the connection is released in both cases.
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Fetches the page and displays only one image from it, as a full-page CSS background, instead
     * of the original markup.
     */
    private void loadHtmlByExtractIMG(final String link) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(link);
                    connection = (HttpURLConnection) url.openConnection();
                    final String htmlBody = new String(ByteStreams.toByteArray(connection.getInputStream()), "UTF-8");

                    int indexOfHTMLTagImg = htmlBody.indexOf("<img");
                    int indexOfImgLink = htmlBody.indexOf("http", indexOfHTMLTagImg);
                    if (indexOfHTMLTagImg != -1 && indexOfImgLink != -1 && htmlBody.indexOf("\"", indexOfImgLink) != -1){
                        // In String.format, %% yields a literal %, giving "background-size: 100%
                        // 100%", which stretches the image over the body in both directions.
                        String htmlText = String.format("<style>body{background: url(\"%s\"); background-size: 100%% 100%%;}</style>",
                                htmlBody.substring(indexOfImgLink, htmlBody.indexOf("\"", indexOfImgLink)));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadDataWithBaseURL(
                                        link,
                                        htmlText,
                                        null,
                                        "UTF-8",
                                        null);
                            }
                        });
                    } else {
                        // With no image or no absolute image link, an empty page is loaded, so the finished-page callback
                        // still hides the spinner and shows the view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadDataWithBaseURL(
                                        link,
                                        "",
                                        null,
                                        "UTF-8",
                                        null);
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(
                                    link,
                                    (STANDARD_CSS_TEXT+LanguageController.getString("connect_failed")),
                                    null,
                                    "UTF-8",
                                    null);
                        }
                    });
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    private void loadHtmlWithFont(final String link, final String fontName, final String fontSrc,
            final String replaceFontName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(link);
                    connection = (HttpURLConnection) url.openConnection();
                    StringBuilder htmlBody = new StringBuilder(new String(ByteStreams.toByteArray(connection.getInputStream()), "UTF-8"));
                    // replaceAll treats replaceFontName as a regular expression and fontName as a
                    // replacement pattern, so $ and \ in either argument carry special meaning.
                    htmlBody = new StringBuilder(htmlBody.toString().replaceAll(replaceFontName, fontName));

                    int indexOfHTMLTagStyle = htmlBody.indexOf("<style");
                    if (indexOfHTMLTagStyle != -1) {
                        // The insertion point is just past the first > after "<style". For <style
                        // type="text/css"> the rule therefore goes at the start of the style
                        // content, ahead of existing rules.
                        int indexOfStyleTagEnd = htmlBody.indexOf(">", indexOfHTMLTagStyle) + ">".length();
                        htmlBody.insert(indexOfStyleTagEnd,
                                "@font-face {font-family: " + fontName + "; src: " + fontSrc + ";}");
                    }

                    // htmlBody was reassigned above, so this final copy is what the inner Runnable
                    // can capture.
                    final StringBuilder finalHtmlBody = htmlBody;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(
                                    link,
                                    finalHtmlBody.toString(),
                                    null,
                                    "UTF-8",
                                    null);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(
                                    link,
                                    (STANDARD_CSS_TEXT+LanguageController.getString("connect_failed")),
                                    null,
                                    "UTF-8",
                                    null);
                        }
                    });
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Replaces the page's first style element, from "<style" through its "</style>", with cssText,
     * then shows the result.
     */
    private void loadHtmlReplaceCss(final String link, final String cssText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(link);
                    connection = (HttpURLConnection) url.openConnection();
                    StringBuilder htmlBody = new StringBuilder(new String(ByteStreams.toByteArray(connection.getInputStream()), "UTF-8"));

                    int indexOfHTMLTagStyle = htmlBody.indexOf("<style");
                    if (indexOfHTMLTagStyle != -1) {
                        // The end index points past the closing tag. For
                        // <head><style>a{}</style></head>, the start is 6 and "</style>" is found
                        // at 16, so the end is 24 and characters 6 to 23 are replaced.
                        int indexOfStyleTagEnd = htmlBody.indexOf("</style>", indexOfHTMLTagStyle) + "</style>".length();
                        htmlBody.replace(indexOfHTMLTagStyle, indexOfStyleTagEnd, cssText);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(
                                    link,
                                    htmlBody.toString(),
                                    null,
                                    "UTF-8",
                                    null);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(
                                    link,
                                    (STANDARD_CSS_TEXT+LanguageController.getString("connect_failed")),
                                    null,
                                    "UTF-8",
                                    null);
                        }
                    });
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * On success the WebView fetches the link again by URL, so the page is downloaded twice and
     * shows with its own styling. On an IOException it shows the same failure message as the other
     * loaders.
     */
    private void loadHtmlAddCss(final String link, final String cssText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(link);
                    connection = (HttpURLConnection) url.openConnection();
                    // The page is read only to check that it can be reached
                    new StringBuilder(new String(ByteStreams.toByteArray(connection.getInputStream()), "UTF-8"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(link);
                            Log.d("NewInfoActivity", "run: 1");
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(
                                    link,
                                    (STANDARD_CSS_TEXT+LanguageController.getString("connect_failed")),
                                    null,
                                    "UTF-8",
                                    null);
                            Log.d("NewInfoActivity", "run: 2");
                        }
                    });
                }finally {
                    if (connection != null)
                        connection.disconnect();
                    Log.d("NewInfoActivity", "run: 100");
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Closes the activity without a transition animation, matching how the agreement page
        // opens the next activity.
        ActivityUtils.finishWithoutTransition(this);
    }

    // To save Instance State
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state change to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        MyApplication.onActivityHidden(outState, mSiteInfo == null ? null : mSiteInfo.key);
        // The app-level data, including the site key or null when no site was current, is added to
        // the bundle before the framework saves its own view state.
        super.onSaveInstanceState(outState);
    }

    /**
     * Captured in onCreate from SiteManager and only read afterwards, when state is saved.
     */
    private SiteConfig mSiteInfo;
    /**
     * Set in onCreate. Background threads reach it only through runnables posted to the UI thread.
     */
    private WebView webView;
    /**
     * Shown before each load and hidden by onPageFinished.
     */
    private ProgressBar loading;

    /**
     * Intent extra keys: INFO_TYPE holds an InfoType, and WEB_LINK_KEY holds the page URL as a
     * string.
     */
    public static final String INFO_TYPE = "info_type";
    public static final String WEB_LINK_KEY = "webLink";
    /**
     * Style block placed in front of the localized failure text. It declares a font from the app's
     * assets and left-aligned blue text on a transparent background.
     */
    private static final String STANDARD_CSS_TEXT =
            "<style type=\"text/css\">" +
                    "@font-face {font-family: TryFont; src: url(\"file:///android_asset/fonts/TRY.TTC\");} " +
                    "body {text-align: left; color:#009EE3; background-color: transparent;}" +
            "</style>";

    /**
     * Chooses both the layout and the loader in onCreate; the value travels in the intent as a
     * Serializable extra.
     */
    public enum InfoType {
        TOURIST_INFO,
        ABOUT_US,
        FRIENDLY_REMINDER,
        DECLARE_STATMENT,
        ASK_AGREEMENT
    }
}
