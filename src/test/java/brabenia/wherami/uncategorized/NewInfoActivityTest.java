/*
 * Robolectric tests, with native graphics, for the info web page screen and the friendly reminder
 * image screen, both fed by the app pages routed onto the stub server in setUp. setUp also marks a
 * new process through StartFlow, resets NewHappeningDetailActivity's static clearing flag and
 * stores DECLARE_ACTION_RECORD as true before any screen opens. The tests check the about page
 * HTML handed to the WebView, the reminder image drawn by the advertisement viewer and stored as
 * one file under the cache's ads folder, and the connect-failed text when a page or image cannot
 * be fetched.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import brabenia.wherami.dataapi.utils.PreferenceUtils;
import kelvin.bitmap_loader.HCAdvertisementViewer;
import stubserver.AppPagesServer;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewInfoActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Puts the app pages onto the rule's server; the about test compares what the WebView
        // receives with the file that page() reads.
        AppPagesServer.route(stub.server);
        StartFlow.newProcess();
        // a new process clears the reminder images of the last one again
        Field cleared = NewHappeningDetailActivity.class.getDeclaredField("mHasClearPreviousPossibleAdFiles");
        cleared.setAccessible(true);
        // The field is static, so set takes null as its target.
        cleared.set(null, false);
        // Stores DECLARE_ACTION_RECORD as true before any screen opens, so every test starts from
        // the same stored value.
        PreferenceUtils.saveBooleanValue(app, NewInfoActivity.DECLARE_ACTION_RECORD, true);
    }

    /**
     * Reads a stub page as UTF-8 from a path relative to the working directory, so the tests must
     * run from the module root.
     */
    private static String page(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/site/app/" + name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aboutTileLoadsTheAboutPage() throws Exception {
        // Tile 4 of the start menu opens the about screen, which the test picks up from the
        // started intents within 2000 ms.
        StartFlow.tile(StartFlow.startToMenu().get(), 4).performClick();
        Activity about = StartFlow.open(StartFlow.nextStarted(2000));
        WebView webView = (WebView) about.findViewById(R.id.website);
        // The page comes through loadDataWithBaseURL, so the shadow records both the English about
        // link used as the base URL and the HTML itself.
        ShadowWebView.LoadDataWithBaseURL data = StartFlow.loaded(webView);
        assertEquals(app.getString(R.string.oceanterminal_tab_about_us_combo_link_en), data.baseUrl);
        assertEquals(page("about_us_en.html"), data.data);

        // Robolectric never finishes a page load by itself, so the test calls onPageFinished.
        // After it the WebView shows and the loading view is gone.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, data.baseUrl);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void friendlyReminderImageShowsInTheViewer() throws Exception {
        // Opens the launcher and then the screen it starts within 30000 ms; that screen in turn
        // starts the reminder within 5000 ms.
        StartFlow.open(StartFlow.launcher());
        StartFlow.open(StartFlow.nextStarted(30000));
        Intent reminder = StartFlow.nextStarted(5000);
        assertEquals(NewHappeningDetailActivity.class.getName(), reminder.getComponent().getClassName());
        assertEquals("https://www.oceanterminal.example/app/friendly_reminder.png", reminder.getStringExtra("img"));

        Activity detail = StartFlow.open(reminder);
        HCAdvertisementViewer viewer = (HCAdvertisementViewer) detail.findViewById(R.id.viewer);
        // The loop redraws the viewer into a 60 x 40 bitmap every 50 ms of looper time. It stops
        // when the centre pixel (30, 20) matches the expected colour or after five seconds of wall
        // time.
        Bitmap screen = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (long end = System.currentTimeMillis() + 5000; screen.getPixel(30, 20) != 0xFFFF8800 && System.currentTimeMillis() < end; ) {
            StartFlow.idleFor(50);
            viewer.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
            viewer.layout(0, 0, 60, 40);
            viewer.draw(new Canvas(screen));
        }
        assertEquals(0xFFFF8800, screen.getPixel(30, 20));
        assertEquals(View.GONE, detail.findViewById(R.id.loading).getVisibility());
        File[] ads = new File(app.getCacheDir(), "ads").listFiles();
        // The downloaded image is kept as exactly one file under cacheDir/ads.
        assertEquals(1, ads.length);
    }

    @Test
    public void pageOrImageThatCannotBeFetchedShowsConnectFailed() throws Exception {
        // A page that does not exist on the stub server.
        Intent about = new Intent(app, NewInfoActivity.class)
                .putExtra(NewInfoActivity.WEB_LINK_KEY, "https://www.oceanterminal.example/app/no_such_page.html")
                .putExtra(NewInfoActivity.INFO_TYPE, NewInfoActivity.InfoType.ABOUT_US);
        WebView webView = (WebView) Robolectric.buildActivity(NewInfoActivity.class, about).setup().get().findViewById(R.id.website);
        // A failed fetch still hands data to the WebView, and that data ends with the
        // connect-failed text.
        assertTrue(StartFlow.loaded(webView).data.endsWith(app.getString(R.string.connect_failed_en)));

        Intent reminder = new Intent(app, NewHappeningDetailActivity.class)
                .putExtra(NewHappeningDetailActivity.BUNDLE_IMG, "https://www.oceanterminal.example/app/no_such_image.png")
                .putExtra(NewHappeningDetailActivity.BUNDLE_REMINDER, true);
        Robolectric.buildActivity(NewHappeningDetailActivity.class, reminder).setup();
        // Polls until any toast appears or five seconds pass, since the image fetch fails off the
        // main thread.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            StartFlow.idleFor(50);
        }
        assertEquals(app.getString(R.string.connect_failed_en), ShadowToast.getTextOfLatestToast());
        // A failed image leaves nothing in the ads cache.
        assertEquals(0, new File(app.getCacheDir(), "ads").listFiles().length);
    }
}
