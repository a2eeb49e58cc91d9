/*
 * Tests the two favourites screens on the stub site. Each test starts the site with StubSiteStart,
 * saves favourites through FavouriteUtil, builds a screen with Robolectric and reads its result
 * list through StartFlow. The checks cover list order, a tap opening the detail screen, the
 * empty-state view, and a facility whose area id matches no area.
 */
package brabenia.wherami.uncategorized;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.DataPath;
import garnenia.FavouriteUtil;
import garnenia.SiteManager;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

/** The favourites lists of the directory flow on the stub site. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryFavoriteListActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUpSite() throws Exception {
        StubSiteStart.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theListShowsTheSavedFacilitiesAndATapOpensOne() throws Exception {
        // Facilities 2 and 9 are saved in that order, yet the list must show Ocean Outfitters (9)
        // before Sea Breeze Cafe (2).
        FavouriteUtil.addFavorite(StubSiteStart.facility(2));
        FavouriteUtil.addFavorite(StubSiteStart.facility(9));
        // setup() takes the activity through create, start and resume before its list is read.
        Activity activity = Robolectric.buildActivity(DirectoryFavoriteListSlideMenuActivity.class).setup().get();
        NewNewSearchResultAdapter list = (NewNewSearchResultAdapter) StartFlow.resultList(activity).getAdapter();

        assertEquals(2, list.getCount());
        assertEquals("Ocean Outfitters", list.getItem(0).title);
        assertEquals("Sea Breeze Cafe", list.getItem(1).title);

        // Clicks row 0 with a null view; the started Intent must name the detail screen and carry
        // facility 9, the first row.
        StartFlow.resultList(activity).performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(9, ((Facility) detail.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY)).getId().intValue());
    }

    @Test
    public void withNoFavouritesTheMenuListSaysSo() throws Exception {
        final DirectoryFavoriteListSlideMenuActivity activity = Robolectric.buildActivity(DirectoryFavoriteListSlideMenuActivity.class).setup().get();
        // The empty view may appear only after setup returns, so the test polls with
        // StartFlow.await until it can be found.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ll_empty_favorites_view) != null;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_empty_favorites_view).getVisibility());
        // The label is compared with LanguageController's string for the key, so the check holds
        // for whichever language is loaded.
        assertEquals(LanguageController.getString("favorites_empty_label"),
                ((TextView) activity.findViewById(R.id.tv_favorites_empty_label)).getText().toString());
    }

    /** Both lists (from the search screen and from the menus) build the subtitle without an area. */
    @Test
    public void aFacilityInNoKnownAreaIsStillListed() throws Exception {
        // Opens the site database directly and moves facility 7 to area 9, which no area of the
        // stub site has.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataPath.getDBPath(SiteManager.getInstance().getCurrentSiteInfo()), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update facilities set areaId = 9 where _id = 7");
        db.close();
        // The facility is fetched after the update, so it holds area 9.
        FavouriteUtil.addFavorite(StubSiteStart.facility(7));

        for (Class<? extends Activity> screen : new Class[]{DirectoryFavoriteListActivity.class, DirectoryFavoriteListSlideMenuActivity.class}) {
            ListView list = StartFlow.resultList(Robolectric.buildActivity(screen).setup().get());
            // Both screens must give a subtitle of the shop line, a newline and nothing after it,
            // where a known area would add its floor name (compare "Shop 101\n1/F " in the search
            // test).
            assertEquals("Shop G05\n", ((NewNewSearchResultAdapter) list.getAdapter()).getItem(0).subTitle);
        }
    }
}
