/*
 * Runs the older program's activities against the stub server's older endpoints. setUp registers
 * those endpoints, forces the lazily created application to exist, and makes the first entry of
 * stubs/site/sites.json the current site. Each test builds one activity through its lifecycle and
 * drives its views directly. Where the screen works off the main thread, the test waits with
 * StartFlow.await or idles the main looper before asserting. The feedback test swaps routes
 * mid-test to cover a failing server and then a working one.
 */
package brabenia.wherami.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;
import brabenia.wherami.dataapi.db.table.server.dynamic.Course;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.uncategorized.HappeningListActivity;
import brabenia.wherami.uncategorized.StartFlow;
import brabenia.wherami.utils.APKVersionCheck;
import garnenia.SiteManager;
import stubserver.OlderEndpoints;
import stubserver.StubServerRule;
import stubserver.StubSiteServer;
import wherami.oceanterminal.R;

/**
 * The older program's own jobs (course schedule, feedback, help pages, advertisements) against the
 * stub server, in the app as its manifest starts it. The older program reads its current site from
 * WheramiApplication, which its missing main screen set: the tests set it from the site list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OlderScreensTest {
    @Rule
    public StubServerRule stub = new StubServerRule();
    /**
     * Registers the older endpoints and records the feedback posts they receive. It is replaced in
     * the feedback test so the normal route returns after an override.
     */
    private OlderEndpoints older;

    @Before
    public void setUp() throws Exception {
        older = new OlderEndpoints(stub.server);
        // With LazyApplication on, the application is only created when it is first asked for.
        // Asking here creates it before changeSite runs.
        RuntimeEnvironment.getApplication();
        List<SiteConfig> sites;
        // The path is relative to the working directory, and try-with-resources closes the stream
        // even if parsing throws.
        try (FileInputStream in = new FileInputStream("stubs/site/sites.json")) {
            sites = SiteConfig.parseFromJSON(in);
        }
        // Index 0 is the site whose id the feedback test expects to see posted as 1.
        WheramiApplication.changeSite(sites.get(0));
    }

    /** The text of the last toast (the app's toasts have a view of their own). */
    static String toastText() {
        // Throws if no toast was shown yet, or if its view lacks toast_text; the plain ShadowToast
        // text lookup is not used for these toasts.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Asks the adapter for a new view (no view to reuse) each time, so two calls for the same
     * position give two separate views of one item.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theSplashVersionCheckCallsAPatchReleaseOfThisVersionAnUpdate() throws Exception {
        // This build is 1.0, and the site id is 1.
        stub.server.route("/redirect/1/wherami.ver", exchange ->
                StubSiteServer.send(exchange, 200, "text/plain", "<ver>1.0.1</ver>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(APKVersionCheck.isNeedToUpdate(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void courseScheduleFindsCoursesAndAddsOneToMyCourses() throws Exception {
        // setup() takes the activity through create, start and resume before any view is looked
        // up.
        final CourseScheduleActivity activity = Robolectric.buildActivity(CourseScheduleActivity.class).setup().get();
        AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.search_edittext);
        final ListView results = (ListView) activity.findViewById(R.id.search_list);

        search.setText("tour");
        activity.findViewById(R.id.search_logo).performClick();
        // The search does not fill the list at once; the stub's data for "tour" gives exactly two
        // rows.
        StartFlow.await(() -> results.getAdapter().getCount() == 2);
        assertEquals("TOUR1010 Harbour history walk", ((TextView) row(results, 0).findViewById(R.id.course_title_tv)).getText());
        assertEquals("L2", ((TextView) row(results, 1).findViewById(R.id.course_section)).getText());

        row(results, 0).findViewById(R.id.operateBt).performClick();
        // The add result is posted to the main looper, so it is idled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LanguageController.getString("add_successfully"), toastText());
        // The same section again is refused.
        row(results, 0).findViewById(R.id.operateBt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LanguageController.getString("you_have_added_this_course"), toastText());

        // My courses: the saved course, fetched again by its section when the tab is first shown.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        ((ViewGroup) activity.findViewById(R.id.tab_names_layout)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Waits for the refetch of the saved course by section, which happens when the tab is
        // first shown, before idling so the list is filled.
        StartFlow.await(() -> stub.server.requests().stream().anyMatch(r -> r.startsWith("/oceanterminal/courses?where=section")));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is taken as the pager's second child, which assumes children keep page order.
        ListView mine = (ListView) pager.getChildAt(1);
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals("L1", ((Course) mine.getAdapter().getItem(0)).getmSection());
        // The saved section is stored as JSON text under keyMyCourses; the quoted "L1" shows it
        // was written.
        assertTrue(activity.getSharedPreferences("myCourses", Context.MODE_PRIVATE).getString("keyMyCourses", "").contains("\"L1\""));
    }

    @Test
    public void feedbackIsPostedWithTheSiteAndClosesButNotWithABadAddress() throws Exception {
        final FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_et)).setText("The lift map is wrong");
        // The counter shows length over limit: "The lift map is wrong" has 21 characters.
        assertEquals("21/1000", ((TextView) activity.findViewById(R.id.length)).getText().toString());
        // The email field is read from a private field by reflection.
        TextView email = ReflectionHelpers.getField(activity, "emailTv");
        View send = activity.findViewById(R.id.banner_rbt);

        // An address that is no email address is marked when the field is left, and blocks sending.
        email.setText("visitor at example");
        // Calling the listener with hasFocus false does what leaving the field would, without
        // moving focus.
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(LanguageController.getString("feedback_invalid_email"), String.valueOf(email.getError()));
        send.performClick();
        // The sleep and idle give a send that was wrongly started time to reach the server, so the
        // empty list shows that nothing was posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(older.feedbacks().isEmpty());

        email.setText("visitor@example.com");
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertNull(email.getError());
        // A server that fails keeps the form open with a note.
        stub.server.route("/bugs/feedbacks", exchange -> StubSiteServer.send(exchange, 500, "text/plain", new byte[0]));
        send.performClick();
        StartFlow.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(LanguageController.getString("feedback_send_fail"), toastText());
        assertFalse(activity.isFinishing());

        // A new OlderEndpoints on the same server brings back the working feedback route, so the
        // next send succeeds and is recorded there.
        older = new OlderEndpoints(stub.server);
        send.performClick();
        // The screen closes itself only after a successful post.
        StartFlow.await(activity::isFinishing);
        assertEquals(1, older.feedbacks().size());
        JsonObject posted = older.feedbacks().get(0);
        assertEquals("The lift map is wrong", posted.get("msg").getAsString());
        assertEquals("visitor@example.com", posted.get("email").getAsString());
        // The posted site is the id of the site set in setUp.
        assertEquals(1, posted.get("site").getAsInt());
    }

    @Test
    public void helpPagesPageThroughWithTheirDotsAndTheLastOneCloses() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.point_layout);
        // The stub site has no guide pictures: first page, "no guideline" page, last page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // For each page shown, only the dot at that page's index uses the focused drawable; the
        // other two use the unfocused one.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) {
                assertEquals(i == page ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused,
                        shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
        }
        assertEquals(LanguageController.getString("no_guideline"),
                ((TextView) activity.findViewById(R.id.text)).getText().toString());
        // On the last page the start button closes the help screen.
        activity.findViewById(R.id.start_bt).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advertisementsRunningNowAreListedAndOneOpensWithItsNavigation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The site list is copied into the app's files directory, where SiteManager then loads its
        // configs. Files.copy with no options fails if that file already exists.
        Files.copy(new File("stubs/site/sites.json").toPath(), context.getFileStreamPath("sites.json").toPath());
        SiteManager.getInstance().getAvailableConfigs(context);
        // SiteManager keeps its own current site, apart from the one setUp gave
        // WheramiApplication.
        SiteManager.getInstance().setCurrentSite(1);

        // The TITLE extra becomes the action bar title.
        HappeningListActivity list = Robolectric.buildActivity(HappeningListActivity.class,
                new Intent().putExtra(HappeningListActivity.TITLE, "Happenings")).setup().get();
        assertEquals("Happenings", list.getSupportActionBar().getTitle());
        final ListView ads = (ListView) list.findViewById(R.id.happening_list);
        // The adapter is only set once the advertisements are loaded.
        StartFlow.await(() -> ads.getAdapter() != null);
        // The winter sale has ended: only the festival runs now.
        assertEquals(1, ads.getAdapter().getCount());
        View row = row(ads, 0);
        assertEquals("Harbour Festival", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Music and food on the deck every weekend.", ((TextView) row.findViewById(R.id.description)).getText().toString());

        // The listed advertisement is passed on as the "advertisement" extra that the detail
        // screen reads.
        Advertisement ad = (Advertisement) ads.getAdapter().getItem(0);
        AdvertisementActivity open = Robolectric.buildActivity(AdvertisementActivity.class,
                new Intent().putExtra("advertisement", ad)).setup().get();
        assertEquals("Harbour Festival", ((TextView) open.findViewById(R.id.adTitleTv)).getText().toString());
        assertEquals(LanguageController.getString("navigation"), ((TextView) open.findViewById(R.id.navigation)).getText().toString());
        // Navigation starts MainActivity with from set to 10 and the same advertisement, and
        // closes the detail screen.
        open.findViewById(R.id.navigation).performClick();
        Intent next = shadowOf(open).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getIntExtra("from", -1));
        assertEquals("Harbour Festival", ((Advertisement) next.getSerializableExtra("advertisement")).getTitle());
        assertTrue(open.isFinishing());
    }
}
