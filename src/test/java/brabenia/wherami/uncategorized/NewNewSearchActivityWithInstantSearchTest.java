/*
 * Exercises the instant-search screen on the stub site in both modes its BUNDLE_FROM extra
 * selects, FROM_DIRECTORY and FROM_MAP. open starts the screen and waits until the search field's
 * hint equals the localized "search" string. type sets the field's text, waits until no adapter
 * item is null, and returns the English names of the facility results. tap clicks a position in
 * any list by id. The tests cover instant results and the detail screen they open, the hand-off
 * back to the map, the category list that returns when the text is cleared, the category list
 * itself, and the query history shared through FileUtil with NewNewSearchHistoryActivity.
 */
package brabenia.wherami.uncategorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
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

import brabenia.wherami.common.utils.FileUtil;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

/** The search screen on the stub site, as the directory (from 1) and the map (from 0) open it. */
@RunWith(RobolectricTestRunner.class)
public class NewNewSearchActivityWithInstantSearchTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUpSite() throws Exception {
        StubSiteStart.start(RuntimeEnvironment.getApplication());
    }

    private static NewNewSearchActivityWithInstantSearch open(int from) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewNewSearchActivityWithInstantSearch.class);
        intent.putExtra(NewNewSearchActivityWithInstantSearch.BUNDLE_FROM, from);
        final NewNewSearchActivityWithInstantSearch activity =
                Robolectric.buildActivity(NewNewSearchActivityWithInstantSearch.class, intent).setup().get();
        // the search field takes text once the index is loaded and the hint says "Search"
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                // LanguageController resolves the same key the screen uses, so the check holds in
                // whatever language is active.
                return LanguageController.getString("search").equals(input(activity).getHint().toString());
            }
        });
        return activity;
    }

    private static EditText input(Activity activity) {
        return (EditText) activity.findViewById(R.id.search_input_et);
    }

    /** Types the text and waits until every ranked index has answered (no loading row left). */
    private static List<String> type(Activity activity, String text) throws Exception {
        input(activity).setText(text);
        // The adapter is fetched once, so the wait below watches this one adapter object, and
        // results must arrive by updating it.
        final ListAdapter adapter = ((ListView) activity.findViewById(R.id.instant_result_lv)).getAdapter();
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // A null item counts as a row still pending. With zero rows the check is true
                    // at once.
                    if (adapter.getItem(i) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row is cast to Facility, and only the name half of the English name and
            // description pair is kept.
            names.add(((Facility) adapter.getItem(i)).getNameAndDescForNonMap("en").first);
        }
        return names;
    }

    private static void tap(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Unlike the directory test's tap, this one does not read the started activity; callers do
        // that themselves.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void typingListsMatchingFacilitiesShopsFirstAndATapOpensTheDetailScreen() throws Exception {
        NewNewSearchActivityWithInstantSearch activity = open(NewNewSearchActivityWithInstantSearch.FROM_DIRECTORY);

        // shops (under Shopping, ranked first) come before the other facilities
        assertEquals(Arrays.asList("Harbour Fashion", "Ocean Outfitters", "Information Counter"), type(activity, "ou"));
        // the address as the detail screen shows it, above the floor
        ListView results = (ListView) activity.findViewById(R.id.instant_result_lv);
        // Row 1 is "Ocean Outfitters" from the list just asserted; a new view is inflated to read
        // its subtitle.
        View row = results.getAdapter().getView(1, null, results);
        // The address line comes first, then a line break, then the floor text with a trailing
        // space.
        assertEquals("Shop 102\n1/F ", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        // Tapping row 1 opens the detail screen for the facility with id 9, checked below.
        tap(activity, R.id.instant_result_lv, 1);

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(9, ((Facility) detail.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY)).getId().intValue());
        // When opened from the directory, the detail screen is given READ_ONLY_MAP as its localize
        // target.
        assertEquals(PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP,
                detail.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO));
    }

    @Test
    public void fromTheMapATappedResultGoesBackToTheMapAndClearingTheTextShowsCategoriesAgain() throws Exception {
        NewNewSearchActivityWithInstantSearch activity = open(NewNewSearchActivityWithInstantSearch.FROM_MAP);

        // "noodle" matches only Pier Noodles, whose facility id is 8.
        assertEquals(Arrays.asList("Pier Noodles"), type(activity, "noodle"));
        // The category scroll view is hidden while instant results are shown.
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view).getVisibility());
        tap(activity, R.id.instant_result_lv, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(8, ((Facility) map.getSerializableExtra("facility")).getId().intValue());
        // The from extra sent to the map is 2.
        assertEquals(2, map.getIntExtra("from", -1));
        // SINGLE_TOP with CLEAR_TOP brings an existing map on the back stack to the front and
        // clears the screens above it, instead of stacking a new map.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, map.getFlags());

        // Clearing the text swaps the views back: results are hidden and categories are shown.
        input(activity).setText("");
        assertEquals(View.GONE, activity.findViewById(R.id.instant_result_lv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_view).getVisibility());
    }

    @Test
    public void categoriesAreTheLeafTypesOutsideTheHiddenTypeInRankOrderAndOpenTheirFacilities() throws Exception {
        NewNewSearchActivityWithInstantSearch activity = open(NewNewSearchActivityWithInstantSearch.FROM_DIRECTORY);
        final ListView categories = (ListView) activity.findViewById(R.id.category_lv);
        // The category list gets its adapter separately from the search field, so it is awaited on
        // its own.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter() != null;
            }
        });

        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            View row = categories.getAdapter().getView(i, null, categories);
            names.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        // by the ranks from the top of the tree down: Shopping's types, then Facilities' types;
        // Staff Room (under the hidden type 100039) is left out; "Show all" comes last
        assertEquals(Arrays.asList("Fashion", "Dining", "Electronics", "Toilet", "Lift", "Escalator",
                "Information Counter", LanguageController.getString("show_all")), names);

        tap(activity, R.id.category_lv, 1);
        Intent dining = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryNewSearchResultActivity.class.getName(), dining.getComponent().getClassName());
        assertEquals("typeId", dining.getStringExtra("searchType"));
        assertEquals(100003, dining.getIntExtra("typeId", -1));

        // Position 7 is the last row, "Show all": it sends searchType "all" and leaves the typeId
        // extra unset, so get returns null.
        tap(activity, R.id.category_lv, 7);
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals("all", all.getStringExtra("searchType"));
        assertNull(all.getExtras().get("typeId"));
    }

    @Test
    public void anOpenedResultsSearchIsKeptInTheHistoryWhoseRowsSearchAgain() throws Exception {
        // Four queries are stored first, with "cafe" the oldest.
        for (String query : new String[]{"cafe", "lift", "toilet", "fashion"}) {
            FileUtil.saveQueryHistory(RuntimeEnvironment.getApplication(), query);
        }
        NewNewSearchActivityWithInstantSearch searched = open(NewNewSearchActivityWithInstantSearch.FROM_DIRECTORY);
        // Typing alone stores nothing; tapping a result at 354 is what adds "noodle" to the
        // history.
        type(searched, "noodle");
        tap(searched, R.id.instant_result_lv, 0);

        // opened again: the four latest, then "more"
        NewNewSearchActivityWithInstantSearch activity = open(NewNewSearchActivityWithInstantSearch.FROM_DIRECTORY);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_view).getVisibility());
        ListView historyList = (ListView) activity.findViewById(R.id.history_view).findViewById(R.id.history_lv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < historyList.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(historyList.getAdapter().getItem(i)));
        }
        // Newest first: noodle, fashion, toilet, lift. "cafe" drops out of the four-row preview,
        // and a fifth item is null, which String.valueOf turns into "null"; that is the "more"
        // row.
        assertEquals(Arrays.asList("noodle", "fashion", "toilet", "lift", "null"), rows);

        // The click listener sits on the row view itself, so performClick on a newly inflated row
        // fires it without going through the ListView.
        historyList.getAdapter().getView(0, null, historyList).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryNewSearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("keyword", search.getStringExtra("searchType"));
        assertEquals("noodle", search.getStringExtra("keyword"));

        // Row 4, the null item, opens the full history screen instead of a search.
        historyList.getAdapter().getView(4, null, historyList).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewNewSearchHistoryActivity.class.getName(), more.getComponent().getClassName());

        // the whole history, and an entry searched in the flow the search screen came from
        NewNewSearchHistoryActivity history = Robolectric.buildActivity(NewNewSearchHistoryActivity.class, more).setup().get();
        ListView all = (ListView) history.findViewById(R.id.history_lv);
        // Five entries, all four stored queries plus "noodle".
        assertEquals(5, all.getAdapter().getCount());
        // Row 4 is "cafe", the oldest, so the full list keeps the same newest-first order as the
        // preview.
        all.getAdapter().getView(4, null, all).performClick();
        Intent cafe = shadowOf(history).getNextStartedActivity();
        assertEquals(DirectoryNewSearchResultActivity.class.getName(), cafe.getComponent().getClassName());
        assertEquals("cafe", cafe.getStringExtra("keyword"));
    }

    @Test
    public void aHistoryRowSearchesFromTheLocationTheHistoryScreenWasGiven() {
        // The history screen is started directly with a one-entry history, FROM_MAP and a
        // location, with no search screen before it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewNewSearchHistoryActivity.class);
        intent.putExtra("history", new ArrayList<>(Arrays.asList("cafe")));
        intent.putExtra(NewNewSearchHistoryActivity.BUNDLE_FROM, NewNewSearchHistoryActivity.FROM_MAP);
        intent.putExtra("location", new UserLocation("me", 9000, new PointF(300, 250), 5f));
        NewNewSearchHistoryActivity history = Robolectric.buildActivity(NewNewSearchHistoryActivity.class, intent).setup().get();
        ListView all = (ListView) history.findViewById(R.id.history_lv);
        all.getAdapter().getView(0, null, all).performClick();
        // The keyword search started from the row carries on the location the history screen was
        // given.
        UserLocation location = shadowOf(history).getNextStartedActivity().getParcelableExtra("location");
        assertEquals(Integer.valueOf(9000), location.getAreaId());
        // A delta of 0 demands the exact y value of 250 from the PointF given above.
        assertEquals(250, location.getPoint().y, 0);
    }
}
