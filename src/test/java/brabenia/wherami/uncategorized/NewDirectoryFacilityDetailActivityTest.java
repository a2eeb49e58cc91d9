/*
 * Robolectric tests for the facility detail screen. Each test opens the screen through open with
 * one stub-site facility and the read-only map as the locate target. It then checks the text rows,
 * the header photo, sharing, saving a favourite, the phone and website links, the jump to the map
 * and the tutorial overlay. The stub server rule and startSite prepare the site before every test.
 * Started activities are read back in turn from the shadow activity's queue, so each check takes
 * the next intent that the screen sent.
 */
package brabenia.wherami.uncategorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.FavouriteUtil;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

@RunWith(RobolectricTestRunner.class)
public class NewDirectoryFacilityDetailActivityTest {
    /**
     * Facility ids on the stub site. GADGET_PORT has a photo, phone, website and address and
     * TOILET has none of them, as the tests below assert.
     */
    private static final int GADGET_PORT = 3;
    private static final int TOILET = 4;

    /**
     * The rule's server answers the screen's requests while each test runs.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context app;

    /**
     * Runs before every test, so each screen is built against a freshly started stub site for this
     * application.
     */
    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubSiteStart.start(app);
    }

    /** Opens the screen for a facility as the search and directory screens do. */
    private ActivityController<NewDirectoryFacilityDetailActivity> open(int facilityId) throws Exception {
        Intent intent = new Intent(app, NewDirectoryFacilityDetailActivity.class);
        // The facility travels as an extra built by StubSiteStart.facility for the given id. The
        // locate target is the read-only map, which the locate test expects to be opened.
        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, StubSiteStart.facility(facilityId));
        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
        // setup() drives create, start, resume and visible, so callers get a screen that is
        // already laid out and whose click handlers are attached.
        return Robolectric.buildActivity(NewDirectoryFacilityDetailActivity.class, intent).setup();
    }

    /**
     * Assumes the view with this id is a TextView; any other view type throws ClassCastException
     * here.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fires the only ClickableSpan over the whole text and asserts there is exactly one, so a
     * second link in the same view fails the test instead of being ignored.
     */
    private static void clickSpan(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(view);
    }

    /**
     * Compares the resource the save icon's drawable was created from with ic_saved_new; any other
     * drawable, including the unsaved icon, reads as not saved.
     */
    private static boolean shownAsSaved(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.save_iv)).getDrawable()).getCreatedFromResId() == R.drawable.ic_saved_new;
    }

    /** The tutorial's tooltip title, if it is on the window. */
    private static TextView tooltip(Activity activity) {
        // Searches from the decor view, so the overlay is found whichever container it was added
        // to; the result is null once the tooltip has gone.
        return StartFlow.findText(activity.getWindow().getDecorView(), "Find it on the map");
    }

    @Test
    public void showsTheFacilityDetailsAndItsPhotoFromTheServer() throws Exception {
        final Activity activity = open(GADGET_PORT).get();
        assertEquals("Gadget Port", text(activity, R.id.title));
        assertEquals("Electronics", text(activity, R.id.subtitle));
        // location_tv shows the full location text "G/F Shop G03", while the share text checked
        // later carries only "G03".
        assertEquals("G/F Shop G03", text(activity, R.id.location_tv));
        assertEquals("10:00 - 22:00", text(activity, R.id.opening_hour_tv));
        assertEquals("(852) 2118 8003", text(activity, R.id.phone_detail_tv));
        assertEquals("http://www.example.com/shops/3", text(activity, R.id.website_tv));
        assertEquals("Gadget Port on G/F.", text(activity, R.id.desc_tv));

        final ImageView header = (ImageView) activity.findViewById(R.id.header_iv);
        // The photo arrives asynchronously, so the test waits until the header holds any drawable
        // before measuring it.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return header.getDrawable() != null;
            }
        });
        // the bucket's placeholder photo, 80 x 40
        assertEquals(80, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
        // The header height follows the photo's 2:1 ratio: an 80 x 40 photo on a header of width w
        // gives height w / 2.
        assertEquals(header.getWidth() / 2, header.getLayoutParams().height);
    }

    @Test
    public void aFacilityWithoutPhotoPhoneWebsiteOrAddressShowsNoneOfThem() throws Exception {
        Activity activity = open(TOILET).get();
        assertEquals("Toilet", text(activity, R.id.title));
        // Rows without data are GONE rather than INVISIBLE, so they take no space; the opening
        // hours row still shows.
        assertEquals(View.GONE, activity.findViewById(R.id.phone_detail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.website).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.location).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opening_hour).getVisibility());
        final ImageView header = (ImageView) activity.findViewById(R.id.header_iv);
        // Without a photo the header collapses to height 0, which can happen only after layout,
        // hence the wait instead of a direct check.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return header.getLayoutParams().height == 0;
            }
        });
    }

    @Test
    public void shareSendsTheFacilityLink() throws Exception {
        Activity activity = open(GADGET_PORT).get();
        activity.findViewById(R.id.share_bt).performClick();
        // The share button wraps the send intent in a chooser, and the real intent sits in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The link's query carries the title with its space encoded as %20, the subtitle, the
        // facility id, the image file name and the action type, and the Url line ends with a
        // newline.
        assertTrue(text, text.contains("Url: http://shareproxy.example/s?title=Gadget%20Port&description=Electronics"
                + "&facility_id=3&image_url=gadget_port.png&action_type=shareFacility\n"));
        assertTrue(text, text.endsWith("Address: G03\nTel: (852) 2118 8003"));
    }

    @Test
    public void saveKeepsTheFacilityAsAFavouriteATapAgainRemovesItAndAFullListTakesNoMore() throws Exception {
        Activity activity = open(GADGET_PORT).get();
        assertFalse(shownAsSaved(activity));
        activity.findViewById(R.id.save_bt).performClick();
        assertTrue(shownAsSaved(activity));
        // Favourites are stored as a comma-separated id string under favorite_facilities, so a
        // single saved facility reads just "3".
        assertEquals("3", PreferenceUtils.getStringValue(app, "favorite_facilities", ""));
        // Reloads FavouriteUtil from preferences, so the freshly opened second screen shows that
        // the saved state comes from storage.
        FavouriteUtil.init();
        assertTrue(shownAsSaved(open(GADGET_PORT).get()));

        // A second tap on the first screen removes the id, which leaves an empty string.
        activity.findViewById(R.id.save_bt).performClick();
        assertFalse(shownAsSaved(activity));
        assertEquals("", PreferenceUtils.getStringValue(app, "favorite_facilities", ""));

        // twenty other facilities saved: the limit
        StringBuilder twenty = new StringBuilder("100");
        // Appends 101 to 119 after the initial 100, giving the twenty ids "100,101,...,119".
        for (int id = 101; id < 120; id++) {
            twenty.append(',').append(id);
        }
        PreferenceUtils.saveStringValue(app, "favorite_facilities", twenty.toString());
        // Reloads the favourites so the next tap sees the full list.
        FavouriteUtil.init();
        activity.findViewById(R.id.save_bt).performClick();
        assertFalse(shownAsSaved(activity));
        // At the limit the tap changes neither the icon nor the stored string.
        assertEquals(twenty.toString(), PreferenceUtils.getStringValue(app, "favorite_facilities", ""));
    }

    @Test
    public void tappingThePhoneNumberOpensTheDialerAndTheWebsiteTheBrowser() throws Exception {
        Activity activity = open(GADGET_PORT).get();
        clickSpan(activity, R.id.phone_detail_tv);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the phone text exactly as shown, parentheses and spaces included.
        assertEquals(Uri.parse("tel:(852) 2118 8003"), dial.getData());

        clickSpan(activity, R.id.website_tv);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.example.com/shops/3"), view.getData());
    }

    @Test
    public void locateOpensTheReadOnlyMapOnTheFacility() throws Exception {
        Activity activity = open(GADGET_PORT).get();
        // header_location is the locate control; it starts NewReadOnlyMapActivity with data_type
        // "facility" and the facility itself as a serializable extra.
        activity.findViewById(R.id.header_location).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewReadOnlyMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("facility", map.getStringExtra("data_type"));
        assertEquals(Integer.valueOf(GADGET_PORT), ((Facility) map.getSerializableExtra("facility")).getId());
    }

    @Test
    public void theTutorialShowsOnceAndATapOnItsOverlayTakesItAway() throws Exception {
        Activity activity = open(GADGET_PORT).get();
        TextView title = tooltip(activity);
        assertNotNull(title);
        // Climbs from the tooltip title to the decor view's direct child, the overlay frame, so
        // the touch reaches the overlay rather than the title.
        View frame = title;
        while (frame.getParent() != activity.getWindow().getDecorView()) {
            frame = (View) frame.getParent();
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up at (1, 1) in the frame's coordinates, with the same timestamps, make a
        // tap on the overlay.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(tooltip(activity));

        // A second screen opened afterwards shows no tooltip, because the tutorial appears only
        // once.
        assertNull(tooltip(open(GADGET_PORT).get()));
    }
}
