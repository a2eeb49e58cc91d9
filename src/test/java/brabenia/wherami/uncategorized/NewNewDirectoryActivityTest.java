/*
 * Tests the category tree screen NewNewDirectoryActivity over the stub site that StubSiteStart
 * loads before each test. open builds the activity from an intent and blocks in StartFlow.await
 * until the grid has an adapter, because the adapter is set after setup returns. tiles reads each
 * tile's label by asking that adapter for new views, and tap clicks a grid position and returns
 * the intent the activity started next. The first test walks from the top level into Shopping and
 * then into a leaf type. The second opens the level given by parentId 100016 and checks its slide
 * menu and its search bar.
 */
package brabenia.wherami.uncategorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServerRule;
import wherami.oceanterminal.R;

/** The directory on the stub site: a branch opens the next level, a leaf lists its facilities. */
@RunWith(RobolectricTestRunner.class)
public class NewNewDirectoryActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUpSite() throws Exception {
        StubSiteStart.start(RuntimeEnvironment.getApplication());
    }

    private static NewNewDirectoryActivity open(Intent intent) throws Exception {
        final NewNewDirectoryActivity activity = Robolectric.buildActivity(NewNewDirectoryActivity.class, intent).setup().get();
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter appears only once the level's types have loaded; until then the grid
                // has no tiles to read.
                return ((GridView) activity.findViewById(R.id.page)).getAdapter() != null;
            }
        });
        return activity;
    }

    private static List<String> tiles(NewNewDirectoryActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.page);
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView the adapter inflates a fresh row each time, so the names do
            // not depend on what the grid has laid out.
            View tile = adapter.getView(i, null, grid);
            names.add(((TextView) tile.findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    private static Intent tap(NewNewDirectoryActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.page);
        // No row view is passed; the click listener receives only the position and the adapter's
        // id for it.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        // Robolectric's queue of started activities is consumed here, so each tap returns only the
        // launch that click caused, or null if nothing started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aBranchOpensTheNextLevelAndALeafListsItsFacilities() throws Exception {
        // Without a parentId extra the screen shows the top of the tree.
        NewNewDirectoryActivity top = open(new Intent(RuntimeEnvironment.getApplication(), NewNewDirectoryActivity.class));
        // Facilities (100016) and the hidden type (100039) are not tiles
        assertEquals(Arrays.asList("Shopping"), tiles(top));

        Intent next = tap(top, 0);
        assertEquals(NewNewDirectoryActivity.class.getName(), next.getComponent().getClassName());
        // A branch tile opens the same screen again, carrying the branch id (here 100000) as
        // parentId.
        assertEquals(100000, next.getIntExtra("parentId", -1));

        // Reopening with the intent the tap produced shows that branch's children.
        NewNewDirectoryActivity shopping = open(next);
        assertEquals(Arrays.asList("Fashion", "Dining", "Electronics"), tiles(shopping));
        // Position 1 is "Dining", a leaf, so the tap opens the search result screen keyed by type
        // instead of another level.
        Intent dining = tap(shopping, 1);
        assertEquals(DirectoryNewSearchResultActivity.class.getName(), dining.getComponent().getClassName());
        assertEquals("typeId", dining.getStringExtra("searchType"));
        // 100003 is the id of Dining, the same value the search screen's category list sends.
        assertEquals(100003, dining.getIntExtra("typeId", -1));
    }

    @Test
    public void theFacilitiesLevelListsItsTypesUnderTheSlideMenuAndItsSearchBarOpensTheDirectorySearch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewNewDirectoryActivity.class);
        // 100016 is the id the menu's third tile passes as parentId.
        intent.putExtra("parentId", 100016);
        NewNewDirectoryActivity facilities = open(intent);
        assertNotNull(facilities.findViewById(R.id.slideMenu));
        assertEquals(Arrays.asList("Toilet", "Lift", "Escalator", "Information Counter"), tiles(facilities));

        // the search bar only takes taps here: one opens the search screen of the directory flow
        View searchBar = facilities.findViewById(R.id.search_panel);
        ((android.view.ViewGroup) searchBar).getChildAt(1).performClick();
        // The child at index 1 of the search panel is the tappable part.
        Intent search = shadowOf(facilities).getNextStartedActivity();
        assertEquals(NewNewSearchActivityWithInstantSearch.class.getName(), search.getComponent().getClassName());
        // FROM_DIRECTORY tells the search screen which flow opened it.
        assertEquals(NewNewSearchActivityWithInstantSearch.FROM_DIRECTORY,
                search.getIntExtra(NewNewSearchActivityWithInstantSearch.BUNDLE_FROM, -1));
    }
}
