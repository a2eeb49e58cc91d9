/*
 * Tests InstanceSearchM against a brute-force substring check. Before each test it builds the
 * index from two parallel lists, one of strings and one of facility ids, and creates the helper
 * that every query goes through. collect waits for a result set's onEnd and then reads every
 * datum. Each query's results are compared as a set with the expected ids and checked for repeated
 * ids.
 */
package kelvin.instant_search;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Instant search over a few facility names, built and queried as garnenia.SiteData and
 * NewInstantSearchAdapter do: one entry per name variant, keyword and address, each mapped to its
 * facility id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstanceSearchMTest {

    /**
     * names and ids run in parallel: the string at index i belongs to the facility ids.get(i), so
     * an id appears once per string added for it.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();
    private SearchHelper<Integer> helper;

    /**
     * Each string becomes its own entry under the same id. For example, add(1, ...) appends three
     * entries, all with id 1.
     */
    private void add(int id, String... strings) {
        for (String s : strings) {
            names.add(s);
            ids.add(id);
        }
    }

    @Before
    public void buildIndex() {
        add(1, "Starbucks Coffee", "星巴克咖啡", "G01");
        add(2, "City Super", "city'super", "101");
        add(3, "Toys R Us", "玩具反斗城", "toys");
        add(4, "Pacific Coffee", "太平洋咖啡", "OT G12");
        add(5, "Customer Service Counter", "顧客服務台", "G05");
        add(6, "Cafe Deco", "Cafe Deco", "G10");
        InstantSearch<Integer> index = new InstanceSearchM<>(true, false);
        index.addStrings(names, ids, null);
        helper = index.createSearchHelper(false);
    }

    /** Waits for the set to finish as the adapter does (onEnd), then reads every datum. */
    private static List<Integer> collect(DynamicResultSet<Integer> set) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous observer hand the final size back, since a local
        // captured by it must be effectively final.
        final int[] total = new int[1];
        set.addSizeChangeListener(new SizeObserver() {
            public void onChanged(int size) {
            }

            public void onEnd(int size) {
                total[0] = size;
                done.countDown();
            }
        });
        // The 10 s limit turns a result set that never ends into a failure instead of a test that
        // hangs.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("result set never ended");
        }
        List<Integer> out = new ArrayList<>();
        // Only indexes 0 to size - 1, with the size reported by onEnd, are read.
        for (int i = 0; i < total[0]; i++) {
            out.add(set.getDatum(i));
        }
        return out;
    }

    /** Ids of every entry holding the query anywhere, ignoring case. */
    private Set<Integer> containing(String query) {
        Set<Integer> out = new TreeSet<>();
        for (int i = 0; i < names.size(); i++) {
            // Lowercasing with Locale.US keeps the result independent of the default locale, which
            // could change how letters such as 'I' map. The Chinese names are unchanged by
            // lowercasing.
            if (names.get(i).toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                out.add(ids.get(i));
            }
        }
        return out;
    }

    private void assertFinds(String query, Integer... expected) throws Exception {
        List<Integer> found = collect(helper.search(query));
        // Both sides become TreeSets, so the order of the results does not matter, only which ids
        // appear.
        assertEquals(query, new TreeSet<>(Arrays.asList(expected)), new TreeSet<>(found));
        // The HashSet size equals the list size only when no id repeats. For example, "deco"
        // matches both "Cafe Deco" entries of facility 6, yet 6 must be reported once.
        assertEquals(query + ": each facility once", new HashSet<>(found).size(), found.size());
    }

    @Test
    public void findsFacilitiesByAnyPartOfAnyNameIgnoringCase() throws Exception {
        // "COFFEE" matches "Starbucks Coffee" (1) and "Pacific Coffee" (4). "g1" matches "G10" (6)
        // and "OT G12" (4), but not "G01", which holds "g0".
        assertFinds("COFFEE", 1, 4);
        assertFinds("咖啡", 1, 4);
        assertFinds("g1", 4, 6);
    }

    @Test
    public void typingDeletingAndRetypingFollowTheQuery() throws Exception {
        // The sequence extends a query past any match ("coffeex" expects an empty set, so the set
        // must still end with size 0), deletes back, retypes, and switches prefixes. "zz" and "z"
        // match no entry.
        String[] typed = {"c", "co", "cof", "coffee", "coffeex", "coffeexy", "coffee", "coffeexy",
                "coffeex", "co", "cu", "cus", "c", "ca", "e", "zz", "z",
                "z" /* retyped after the field was cleared: the adapter skips the empty text */, "o"};
        for (String q : typed) {
            List<Integer> found = collect(helper.search(q));
            // The expected ids come from containing(q), so every query is judged by the plain
            // any-substring, any-case rule.
            assertEquals("query '" + q + "'", containing(q), new TreeSet<>(found));
            assertEquals("query '" + q + "': each facility once", new HashSet<>(found).size(), found.size());
        }
    }
}
