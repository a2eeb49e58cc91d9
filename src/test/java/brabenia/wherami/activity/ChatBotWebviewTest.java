/*
 * Opens the chat screen from the app's menu, downloads the page its WebView loaded from the stub
 * server, and tests how the screen handles that page. The tests take the page's links, or proxy
 * URLs written in the test, and pass them to the WebView's client. They then check which activity
 * intent starts next and with what extras. The last test checks the object the page reaches as
 * "locater" against every no-argument call to it that appears in the page text.
 */
package brabenia.wherami.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.uncategorized.DirectoryNewSearchResultActivity;
import brabenia.wherami.uncategorized.NewDirectoryFacilityDetailActivity;
import brabenia.wherami.uncategorized.NewInfoActivity;
import brabenia.wherami.uncategorized.NewNewDirectoryActivity;
import brabenia.wherami.uncategorized.StartFlow;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;
import stubserver.AppPagesServer;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatBotWebviewTest {
    /**
     * Holds the stub server that setUp gives the chat page routes, so the URLs the screen loads
     * resolve within the test.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Activity chat;
    private WebView webView;
    /**
     * The UTF-8 text of the chat page, as fetched in setUp; links() and the bridge test scan it
     * with regular expressions.
     */
    private String page;

    /** Starts the app (a later run), taps the menu's chat icon and fetches the page the chat screen opens. */
    @Before
    public void setUp() throws Exception {
        // Routes are registered before the app starts, so the first page request is already
        // served.
        AppPagesServer.route(stub.server);
        StartFlow.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        // The flag is saved before startToMenu runs, so the start flow reads it already set to
        // true.
        PreferenceUtils.saveBooleanValue(app, NewInfoActivity.DECLARE_ACTION_RECORD, true);
        Activity menu = StartFlow.startToMenu().get();
        menu.findViewById(R.id.chatbot_second_top_left_icon).performClick();
        // The intent the chat icon's click started (asked for with a limit of 2000) is turned into
        // the chat activity itself.
        chat = StartFlow.open(StartFlow.nextStarted(2000));
        webView = (WebView) chat.findViewById(R.id.wvChatbot);
        // The last URL the WebView loaded is fetched again over plain HTTP, so the test scans the
        // same bytes the screen got.
        page = new String(ByteStreams.toByteArray(new URL(shadowOf(webView).getLastLoadedUrl()).openStream()),
                StandardCharsets.UTF_8);
    }

    /**
     * Returns each double-quoted href value in page order: for example, <a href="x"> gives "x".
     * Single-quoted or unquoted hrefs are skipped, and a page with none gives an empty list, on
     * which get(0) throws.
     */
    private List<String> links() {
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            links.add(m.group(1));
        }
        return links;
    }

    /**
     * Asserts that the client claims the URL (returns true rather than letting the WebView load
     * it), then returns the next started intent, asked for with a limit of 5000.
     */
    private Intent follow(String link) throws InterruptedException {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        return StartFlow.nextStarted(5000);
    }

    @Test
    public void facilityLinkOfTheChatPageOpensItsDetails() throws Exception {
        // The page's first href must be a facility link for facility id 1.
        Intent detail = follow(links().get(0));
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), detail.getComponent().getClassName());
        Facility facility = (Facility) detail.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY);
        assertEquals(1, facility.getId().intValue());
        assertEquals(PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP,
                detail.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO));
        // The default is true, so a missing extra fails the check just as a true value would.
        assertFalse(detail.getBooleanExtra(NewDirectoryFacilityDetailActivity.redirectToNavSelectionPage, true));
        // Following a facility link also finishes the chat screen.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void categoryAndLocationLinksOpenTheirScreens() throws Exception {
        // The page's second href is a category link, which opens search results by type id 100002.
        Intent results = follow(links().get(1));
        assertEquals(DirectoryNewSearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("typeId", results.getStringExtra("searchType"));
        // -1 is never a real id, so a missing extra fails here.
        assertEquals(100002, results.getIntExtra("typeId", -1));

        // shareCategory passes its facility_id on to the directory as parentId.
        Intent directory = follow("http://chat-proxy.example/?action_type=shareCategory&facility_id=100016");
        assertEquals(NewNewDirectoryActivity.class.getName(), directory.getComponent().getClassName());
        assertEquals(100016, directory.getIntExtra("parentId", -1));

        // shareLocation opens the same detail screen as a facility link, but with navigation
        // selection switched on (default false here).
        Intent location = follow("http://chat-proxy.example/?action_type=shareLocation&facility_id=2");
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), location.getComponent().getClassName());
        assertTrue(location.getBooleanExtra(NewDirectoryFacilityDetailActivity.redirectToNavSelectionPage, false));
    }

    @Test
    public void linksTheAppDoesNotHandle() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL outside the proxy is not claimed, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://chat-staging.example/more"));
        // A non-numeric facility_id is still claimed. The failure shows up as an "Exception: "
        // toast, with no new activity started and the chat left open.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://chat-proxy.example/?action_type=shareFacility&facility_id=x"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exception: "));
        assertNull(StartFlow.nextStarted(500));
        assertFalse(chat.isFinishing());
    }

    @Test
    public void bridgeMethodsThePageCallsAreOpenToIt() throws Exception {
        // The bridge object registered on the WebView under the name the page uses.
        Object locater = shadowOf(webView).getJavascriptInterface("locater");
        assertNotNull(locater);
        // Matches every locater.name() call with no arguments. The first find is asserted so that
        // the page makes at least one such call. getMethod throws if a called method is not public
        // on the object.
        Matcher call = Pattern.compile("locater\\.(\\w+)\\(\\)").matcher(page);
        assertTrue(call.find());
        do {
            // The method name is the assertion message, so a failure names the method that lacks
            // the JavascriptInterface annotation.
            assertNotNull(call.group(1), locater.getClass().getMethod(call.group(1)).getAnnotation(JavascriptInterface.class));
        } while (call.find());
        // The id getUserProfile returns must be the id query parameter of the loaded URL, after
        // locale=en.
        String id = (String) locater.getClass().getMethod("getUserProfile").invoke(locater);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("?locale=en&id=" + id));
    }
}
