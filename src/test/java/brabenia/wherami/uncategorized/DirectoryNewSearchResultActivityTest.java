/*
 * Tests DirectoryNewSearchResultActivity on the stub site for a category search and for keyword
 * searches. One helper builds the activity from an Intent carrying searchType and one extra.
 * Another reads the next started Intent and checks that it opens the facility detail screen. The
 * list case is tapped; the one-match and no-match cases are awaited until the activity finishes,
 * then checked for the detail screen or a toast.
 */
package brabenia.wherami.uncategorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import stubserver.StubServerRule;

/** Search results of the directory flow on the stub site: none, one, or a list. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryNewSearchResultActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUpSite() throws Exception {
        StubSiteStart.start(RuntimeEnvironment.getApplication());
    }

    /**
     * Integer values go in as int extras and all other values as String; a value of any other type
     * throws ClassCastException at the cast.
     */
    private static DirectoryNewSearchResultActivity search(String searchType, String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryNewSearchResultActivity.class);
        intent.putExtra("searchType", searchType);
        if (value instanceof Integer) {
            intent.putExtra(extra, (int) (Integer) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        return Robolectric.buildActivity(DirectoryNewSearchResultActivity.class, intent).setup().get();
    }

    private static Facility detailFacility(DirectoryNewSearchResultActivity activity) {
        // getNextStartedActivity takes the Intent off the shadow's queue, so a second call sees
        // the one started after it.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), detail.getComponent().getClassName());
        return (Facility) detail.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY);
    }

    @Test
    public void aCategoryListsItsFacilitiesByNameAndATapOpensOne() throws Exception {
        // Category 100003 has two facilities, Pier Noodles then Sea Breeze Cafe; the first row's
        // subtitle is its shop line, a newline and the floor name "1/F ".
        DirectoryNewSearchResultActivity activity = search("typeId", "typeId", 100003);
        ListView list = StartFlow.resultList(activity);
        NewNewSearchResultAdapter adapter = (NewNewSearchResultAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Pier Noodles", adapter.getItem(0).title);
        assertEquals("Shop 101\n1/F ", adapter.getItem(0).subTitle);
        assertEquals("Sea Breeze Cafe", adapter.getItem(1).title);

        // Tapping row 1, Sea Breeze Cafe, must open the detail for facility 2.
        list.performItemClick(null, 1, 1);
        assertEquals(2, detailFacility(activity).getId().intValue());
    }

    @Test
    public void oneMatchOpensAtOnceAndNoMatchSaysSo() throws Exception {
        // "gadget" matches one facility, so the activity opens its detail (id 3) and finishes
        // without showing a list.
        final DirectoryNewSearchResultActivity one = search("keyword", "keyword", "gadget");
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return one.isFinishing();
            }
        });
        assertEquals(3, detailFacility(one).getId().intValue());

        // "submarine" matches nothing, so the activity must finish after the no_matched_results
        // toast without starting another screen.
        final DirectoryNewSearchResultActivity none = search("keyword", "keyword", "submarine");
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return none.isFinishing();
            }
        });
        assertEquals(LanguageController.getString("no_matched_results"), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(none).getNextStartedActivity() == null);
    }
}
