/*
 * Hosts a chat web page in a WebView and turns special links clicked in it into native navigation.
 * On startup it reads or creates a per-install user id in preferences, appends that id and the
 * current language to the chat page address, and exposes a JavaScript bridge named "locater" that
 * returns the id. Links with the chat proxy prefix are intercepted, and their facility_id and
 * action_type query values pick one of two paths. One is a facility lookup that ends in
 * onSearchFinish. The other is a category lookup that opens either the subcategory directory or a
 * search-result list; on both paths this activity then finishes.
 */
package brabenia.wherami.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.DirectoryNewSearchResultActivity;
import brabenia.wherami.uncategorized.NewDirectoryFacilityDetailActivity;
import brabenia.wherami.uncategorized.NewNewDirectoryActivity;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class ChatBotWebview extends Activity {

    private WebView webView;
    private boolean mBounded;
    /**
     * Maps a parent type id to its child types. It is filled from the site data when a category
     * link is handled and read by the posted runnable to decide whether the id has children.
     */
    private HashMap<Integer, List<Type>> typeIdToChildrenTypes;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_bot_webview);

        webView = (WebView) findViewById(R.id.wvChatbot);

        webView.setWebChromeClient(new MyWebChromeClient());
        // Returning true stops the WebView from loading an intercepted link; any other URL returns
        // false and loads in the page as usual.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("http://chat-proxy.example"))
                {
                    Log.d("URL", "shouldOverrideUrlLoading: " + url);

                    try {
                        Uri uri = Uri.parse(url);
                        // Integer.parseInt throws NumberFormatException when facility_id is
                        // missing or not numeric; the catch below turns that into a toast, and the
                        // link is still consumed.
                        Integer facilityId = Integer.parseInt(uri.getQueryParameter("facility_id"));
                        String sharingType = uri.getQueryParameter("action_type");

                        // shareFacility and shareLocation both look up the single facility id and
                        // open its detail screen; only shareLocation passes true to
                        // onSearchFinish, which asks the detail screen to continue to navigation
                        // selection.
                        if(facilityId != null && "shareFacility".equals(sharingType))
                        {

                            Log.d("Facility", "Facility run: true 1.8.a");

                            SiteManager.getInstance().getCurrentSiteData().searchFacilities(
                                    new int[] {facilityId},
                                    new DataRequest<List<Facility>>() {
                                        @Override
                                        public void onResult(List<Facility> facilities) {
                                            Log.d("Facility", "Facility run: true 2");
                                            onSearchFinish(facilities, false);
                                        }
                                    });
                        }
                        else if(facilityId != null && "shareCategory".equals(sharingType))
                        {
                            Log.d("Facility", "Facility run: true 1.8.b");

                            // getData can throw InterruptedException while fetching the type map;
                            // in that case the link is consumed and no screen is opened.
                            Future future = SiteManager.getInstance()
                                    .getCurrentSiteData()
                                    .requestTypeIdToChildrenTypes();
                            try {
                                typeIdToChildrenTypes = (HashMap<Integer, List<Type>>) future.getData();
                                
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return true;
                            }

                            // Posting with zero delay through a Handler on the current thread's
                            // Looper runs the navigation after shouldOverrideUrlLoading has
                            // returned true.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // An id with child types opens the directory one level down
                                    // with it as parentId, otherwise search results for that
                                    // typeId are listed. For example, if key 12 is present,
                                    // facility_id=12 opens the directory under 12, while id 40
                                    // with no key lists results for type 40.
                                    if (typeIdToChildrenTypes.containsKey(facilityId)) {
                                        Intent intent =
                                                new Intent(ChatBotWebview.this,
                                                        NewNewDirectoryActivity.class);
                                        intent.putExtra("parentId", facilityId);

                                        ActivityUtils.startActivityWithoutTransition(ChatBotWebview.this, intent);
                                    } else {
                                        Intent intent = new Intent(ChatBotWebview.this, DirectoryNewSearchResultActivity.class);
                                        intent.putExtra("searchType", "typeId");
                                        intent.putExtra("typeId", facilityId);
                                        ActivityUtils.startActivityWithoutTransition(ChatBotWebview.this, intent);

                                    }
                                    finish();
                                }
                            }, 0);
                        }
                        else if(facilityId != null && "shareLocation".equals(sharingType))
                        {

                            SiteManager.getInstance().getCurrentSiteData().searchFacilities(
                                    new int[] {facilityId},
                                    new DataRequest<List<Facility>>() {
                                        @Override
                                        public void onResult(List<Facility> facilities) {

                                            Log.d("Facility", "Facility run: true 2");

                                            onSearchFinish(facilities, true);
                                        }
                                    });
                        }
                    }
                    catch(NumberFormatException ex)
                    {
                        Toast.makeText(ChatBotWebview.this, "Exception: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        // JavaScript must be on both for the chat page itself and for the page to call the
        // "locater" bridge registered next.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(), "locater");

        SharedPreferences prefs = getSharedPreferences("myPref", MODE_PRIVATE);
        String user_id = prefs.getString("user_id", null);
        // The first run creates a random UUID and commits it synchronously, so later sessions send
        // the same id and getUserProfile returns it.
        if (user_id == null) {
            SharedPreferences.Editor editor = prefs.edit();
            user_id = UUID.randomUUID().toString();
            editor.putString("user_id", user_id);
            editor.commit();
        }

        // The chat page receives the language code and the stored user id as query parameters.
        String url = "https://chat-staging.example?locale=" + LanguageController.getLanguage() + "&id=" + user_id;
        webView.loadUrl(url);

        Log.d("ChatBorWebView", "onCreate: " + url);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Claims every alert, confirm and prompt raised by the page, so the WebView shows none of its
     * own dialogs for them.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true indicates that the alert was handled
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Returning true indicates that the confirm dialog was handled
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Returning true indicates that the prompt was handled
            return true;
        }
    }

    /**
     * Exposed to the page as "locater". getUserProfile returns the stored user id, falling back to
     * placeholder text when none is saved, and triggerIntentToAndroid only shows the received text
     * in a toast.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public String getUserProfile() {

            SharedPreferences sharedPref = getSharedPreferences("myPref", MODE_PRIVATE);

            String user_id = sharedPref.getString("user_id", "it's empty");

            Toast.makeText(ChatBotWebview.this, "Passing this data to chatbot: " + user_id, Toast.LENGTH_SHORT).show();

            return user_id;
        }

        @JavascriptInterface
        public void triggerIntentToAndroid(String intent)
        {
            Toast.makeText(ChatBotWebview.this, "This is my message: " + intent, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Receives facility lookup results. A null list is treated as an error and closes with a
     * toast, an empty list just closes, and otherwise the first facility opens in the detail
     * screen with a read-only map target and the redirect flag. All screen work goes through
     * runOnUiThread, so it does not depend on which thread the DataRequest answers on.
     */
    private void onSearchFinish(List<Facility> results, boolean redirectToNavSelectionPage) {
        if (results == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatBotWebview.this.finish();
                    Toast.makeText(ChatBotWebview.this, "Error", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        if (results.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatBotWebview.this.finish();
                }
            });
        } else {

            Log.d("Facility", "Facility run: true 3");

            final Facility facility = results.get(0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Facility", "Facility run: true 4");

                    // finish only marks this activity to close, so the start below still runs and
                    // the chat screen is not left behind the detail screen.
                    ChatBotWebview.this.finish();

                    Intent intent = new Intent(ChatBotWebview.this, NewDirectoryFacilityDetailActivity.class);

                    intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, facility);
                    intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
                    intent.putExtra(NewDirectoryFacilityDetailActivity.redirectToNavSelectionPage, redirectToNavSelectionPage);

                    ActivityUtils.startActivityWithoutTransition(ChatBotWebview.this, intent);
                }
            });

        }
    }
}
