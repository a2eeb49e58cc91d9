/*
 * Robolectric tests that shared links open the right screen. Each test starts as a fresh process
 * through StartFlow.newProcess, with DECLARE_ACTION_RECORD saved as true. Each one opens the
 * link's entry activity and reads the next started intent's target and extras, waiting up to 30 s.
 * The link helper also checks that the manifest resolves a browsable link to RedirectActivity.
 */
package brabenia.wherami.uncategorized;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.lbs.datatype.Location;
import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * newProcess runs first so no cache from an earlier test names files that are gone.
     */
    @Before
    public void setUp() throws Exception {
        StartFlow.newProcess();
        PreferenceUtils.saveBooleanValue(RuntimeEnvironment.getApplication(), NewInfoActivity.DECLARE_ACTION_RECORD, true);
    }

    /** A shared link as the browser hands it to the app: the manifest must route it to RedirectActivity. */
    private static Intent link(String query) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shareproxy.example/s?" + query))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // If no activity matches, resolveActivity yields null and this line fails.
        String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(RedirectActivity.class.getName(), target);
        // StartFlow.open reads the component's class name, so the resolved class is set
        // explicitly.
        return intent.setClassName(app, target);
    }

    @Test
    public void sharedFacilityOpensItsDetails() throws Exception {
        // The title is URL-encoded (%20 for each space), and facility_id 2 must come back as the
        // detail screen's facility id.
        StartFlow.open(link("title=Sea%20Breeze%20Cafe&facility_id=2&action_type=shareFacility"));
        Intent next = StartFlow.nextStarted(30000);
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), next.getComponent().getClassName());
        Facility facility = (Facility) next.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY);
        assertEquals(2, facility.getId().intValue());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(next.getBooleanExtra(NewDirectoryFacilityDetailActivity.redirectToNavSelectionPage, true));
    }

    @Test
    public void sharedCategoryOpensItsDirectoryLevel() throws Exception {
        StartFlow.open(link("facility_id=100016&action_type=shareCategory"));
        Intent next = StartFlow.nextStarted(30000);
        assertEquals(NewNewDirectoryActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing parentId fail.
        assertEquals(100016, next.getIntExtra("parentId", -1));
    }

    @Test
    public void aSharedPointWithoutAFacilityOpensOnTheReadOnlyMap() throws Exception {
        // as Global.shareLocation writes it, for site 1
        Uri point = Uri.parse(Global.SHARE_URL + "/1/index.html?action=shareLocation&areaId=9000&x=12.5&y=30");
        // The point link goes straight to NewInitAndUpdateRedirectActivity. Its x = 12.5 and y =
        // 30 must arrive unchanged as pts[0] and pts[1] in area 9000.
        StartFlow.open(new Intent(Intent.ACTION_VIEW, point).setClass(RuntimeEnvironment.getApplication(), NewInitAndUpdateRedirectActivity.class));
        Intent next = StartFlow.nextStarted(30000);
        assertEquals(NewReadOnlyMapActivity.class.getName(), next.getComponent().getClassName());
        Location location = (Location) next.getSerializableExtra(NewReadOnlyMapActivity.BUNDLE_LOCATION);
        assertEquals(9000, location.areaId);
        assertEquals(12.5f, location.pts[0], 0);
        assertEquals(30f, location.pts[1], 0);
        // Opening the link also leaves the location service bound.
        assertTrue(NewLocationServiceController.getInstance().isServiceConnected());
    }
}
