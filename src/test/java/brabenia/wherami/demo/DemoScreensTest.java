/*
 * Drives the SDK demo end to end under Robolectric against a stub server. Each test clears
 * singletons, has StartFlow serve the stub site, opens the demo's launcher activity and follows it
 * to MainActivity. From there the tests switch the bottom navigation between its three pages,
 * search facilities and categories, and on the map page change floor and draw a route. Helpers
 * reach the pager's fragments, the map's drawing layers and the action bar's search item, while
 * StartFlow's await and idleFor let background loading finish before each check.
 */
package brabenia.wherami.demo;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import brabenia.compass.core.NewCompassManager;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.DrawMapUnit;
import brabenia.mapviewapi.model.MapMarker;
import brabenia.mapviewapi.model.MapPath;
import brabenia.wherami.common.ui.widget.FloorSelectPanel;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.demo.fragment.SearchFragment;
import brabenia.wherami.lbs.utils.pathfinder.PathFinder;
import brabenia.wherami.uncategorized.MyLayer;
import brabenia.wherami.uncategorized.DirectoryNewSearchResultActivity;
import brabenia.wherami.uncategorized.NewDirectoryFacilityDetailActivity;
import brabenia.wherami.uncategorized.StartFlow;
import brabenia.wherami.uncategorized.TypeListAdapter;
import evrelio.LocationEngine;
import garnenia.SiteManager;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK demo on the stub site: its start, then demo.MainActivity's search and map pages. The
 * demo's location engine reads the site under its own key (LocationEngine.siteName), so the stub
 * server serves the stub site under that key here.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {
    /**
     * The stub server runs for each test, and its requests list shows which paths the demo
     * fetched.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * State kept in static singletons would carry over from an earlier test, so it is cleared
     * before the demo starts again.
     */
    @Before
    public void setUp() throws Exception {
        StartFlow.newProcess();
        PreferenceUtils.reset();
        // the compass of an earlier test's app holds that app's sensor manager
        Field compass = NewCompassManager.class.getDeclaredField("instance");
        compass.setAccessible(true);
        // The instance field is private, so it is set to null by reflection.
        compass.set(null, null);
        PathFinder.getInstance().release();

        StartFlow.serveSiteAs(stub, LocationEngine.siteName);
    }

    /** The demo start, from its own launcher entry and site list to the screen it opens. */
    private MainActivity startDemo() throws Exception {
        StartFlow.open(StartFlow.launcher(NewInitAndUpdateActivityDemo.class.getName()));
        // The init activity may take up to 30 s to download the site and start its next screen,
        // which must be MainActivity.
        Intent next = StartFlow.nextStarted(30000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = (MainActivity) StartFlow.open(next);
        // Letting the main looper run for 200 ms gives the pager its first fragments before
        // callers look them up.
        StartFlow.idleFor(200);
        return main;
    }

    @Test
    public void demoStartDownloadsTheSiteAndOpensThePagesOfItsNavigation() throws Exception {
        MainActivity main = startDemo();
        // The site-list request reaching the stub, the site's database file on disk and the
        // current site key together show the download went through the stub under the engine's
        // key.
        assertTrue(stub.server.requests().contains("/globals/dc_hosts/1"));
        assertTrue(new File(DataPath.getDBPath(SiteManager.getInstance().getCurrentSiteInfo())).isFile());
        assertEquals(LocationEngine.siteName, SiteManager.getInstance().getCurrentSiteInfo().key);

        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.navigation);
        // The pager starts on position 0. The bottom items map search to 0, mall map to 1 and
        // about to 2, and each switch is checked after 100 ms of idling.
        assertEquals(0, pager.getCurrentItem());
        navigation.setSelectedItemId(R.id.navigation_about);
        StartFlow.idleFor(100);
        assertEquals(2, pager.getCurrentItem());
        // The about page's view is a single TextView.
        assertEquals("Page 3", ((TextView) page(main, 2).getView()).getText().toString());
        navigation.setSelectedItemId(R.id.navigation_mall_map);
        StartFlow.idleFor(100);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(main, 1) instanceof IndoorMapFragmentV4);
        navigation.setSelectedItemId(R.id.navigation_search);
        StartFlow.idleFor(100);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(main, 0) instanceof SearchFragment);
    }

    @Test
    public void searchPageFindsAFacilityByPartOfItsNameAndOpensIt() throws Exception {
        MainActivity main = startDemo();
        final ListView results = (ListView) page(main, 0).getView().findViewById(R.id.instant_result_lv);
        // The list gets its adapter only once the search page has loaded, so the test polls for
        // it.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter() != null;
            }
        });
        MenuItem item = searchItem(main);
        // Expanding the item creates the SearchView; setQuery with false types the partial name
        // without submitting it.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("noodl", false);
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                // the last row is the loading row until the search ends
                int count = results.getAdapter().getCount();
                return count > 0 && results.getAdapter().getItem(count - 1) != null;
            }
        });
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, page(main, 0).getView().findViewById(R.id.scroll_view).getVisibility());
        // Only one facility matches noodl, and it is id 8.
        assertEquals(1, results.getAdapter().getCount());
        Facility found = (Facility) results.getAdapter().getItem(0);
        assertEquals(8, (int) found.getId());

        // A click puts a mark on the map's CLICKED_MARK layer at the facility's logo point on area
        // 9001. It then starts the detail screen with the facility as a serializable extra.
        results.performItemClick(results, 0, 0);
        MapLocation mark = (MapLocation) layer(main.indoorMapFragment, MyLayer.CLICKED_MARK).getDatas().get(0);
        assertEquals(9001, mark.areaId);
        assertEquals(found.getLogoLocX(), mark.x, 0.01);
        Intent detail = StartFlow.nextStarted(2000);
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(8, (int) ((Facility) detail.getSerializableExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY)).getId());
    }

    @Test
    public void aMapPageTakesTheLanguageSetBeforeItIsCreated() {
        // The fragment is built outside any activity: setLan writes the language into the bundle,
        // which onCreate then reads.
        IndoorMapFragmentV4 map = new IndoorMapFragmentV4();
        Bundle args = new Bundle();
        map.setLan("tc", args);
        map.setArguments(args);
        map.onCreate(null);
        assertEquals("tc", map.getCurrentLanguage());
    }

    @Test
    public void mapPageShowsTheFirstFloorWithItsFacilitiesAndARouteBetweenTwoFacilities() throws Exception {
        MainActivity main = startDemo();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mall_map);
        final IndoorMapFragmentV4 map = main.indoorMapFragment;
        // The facility layer fills only after the map has loaded its first floor.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return layer(map, MyLayer.MAP_DATA_FACILITY).getDatas().size() > 0;
            }
        });
        assertEquals(9000, map.getMapView().getAreaId());
        FloorSelectPanel floors = (FloorSelectPanel) map.getView().findViewById(R.id.floor_select_pannel);
        assertEquals(View.VISIBLE, floors.getVisibility());
        assertEquals(9000, (int) floors.getSelectedFloor().getId());
        final DrawMapUnit facilities = layer(map, MyLayer.MAP_DATA_FACILITY);
        // The area shown first, 9000, holds 7 facilities.
        assertEquals(7, facilities.getDatas().size());
        Facility fashion = null, noodles = null;
        for (int i = 0; i < facilities.getDatas().size(); i++) {
            Facility f = (Facility) facilities.getDatas().get(i);
            assertEquals(9000, f.getAreaID());
            // the layer's one marker is placed for a facility once its icon has loaded
            final int index = i;
            // The marker is one object reused for every index. Clearing its location before each
            // poll makes sure a non-null location comes from this index.
            StartFlow.await(new Callable<Boolean>() {
                public Boolean call() {
                    ((MapMarker) facilities.getMapItem()).setmLocation(null);
                    return ((MapMarker) facilities.upadteAndGetMapItem(index)).getmLocation() != null;
                }
            });
            MapLocation pin = ((MapMarker) facilities.upadteAndGetMapItem(i)).getmLocation();
            assertEquals(f.getLogoLocX(), pin.x, 0.01);
            assertEquals(f.getLogoLocY(), pin.y, 0.01);
            if (f.getId() == 1) {
                fashion = f;
            }
        }
        // Pier Noodles, id 8, lies on 1/F and is not in this layer, so it is taken from the site's
        // id-to-facility map.
        noodles = SiteManager.getInstance().getCurrentSiteData().requestFacIdToFac().getData().get(8);

        // 1/F from the floor panel
        ListView floorList = (ListView) floors.findViewById(R.id.listview);
        int upper = 0;
        // Floor rows are matched by the text the adapter renders, so the loop walks positions
        // until it finds 1/F.
        while (!"1/F".equals(((TextView) floorList.getAdapter().getView(upper, null, floorList)).getText().toString())) {
            upper++;
        }
        floorList.performItemClick(floorList, upper, 0);
        // Switching floor reloads the layer with area 9001 and its 5 facilities, each of which is
        // then checked to be on 9001.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return map.getMapView().getAreaId() == 9001 && facilities.getDatas().size() == 5;
            }
        });
        for (Object f : facilities.getDatas()) {
            assertEquals(9001, ((Facility) f).getAreaID());
        }

        // the route from Harbour Fashion (G/F) to Pier Noodles (1/F), once the engine has read the site
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return PathFinder.getInstance().getAllRegions().size() > 0;
            }
        });
        // Both ends are the facilities' logo points with their area ids, so the route crosses from
        // 9000 to 9001.
        ArrayList<LocationEngine.Location> route = MainActivity.locationEngine.findShortestPath(
                new LocationEngine.Location(fashion.getAreaID(), fashion.getLogoLocX(), fashion.getLogoLocY()),
                new LocationEngine.Location(noodles.getAreaID(), noodles.getLogoLocX(), noodles.getLogoLocY()),
                LocationEngine.PathType.normal);
        // After 100 ms of idling the route is expected on the PATH and PATH_SRC_DEST layers.
        map.navigate(route, false, false);
        StartFlow.idleFor(100);

        DrawMapUnit path = layer(map, MyLayer.PATH);
        assertEquals(1, path.getDatas().size());
        List<MapLocation> line = ((MapPath) path.upadteAndGetMapItem(0)).getmNaviPath();
        // The one path item has a point for each route location, running from area 9000 to area
        // 9001.
        assertEquals(route.size(), line.size());
        assertEquals(9000, line.get(0).areaId);
        assertEquals(9001, line.get(line.size() - 1).areaId);
        DrawMapUnit ends = layer(map, MyLayer.PATH_SRC_DEST);
        MapLocation destination = (MapLocation) ends.getDatas().get(0);
        // The first end marker, tagged des, is the destination, at the route's last point on 9001.
        assertEquals("des", destination.tag);
        assertEquals(9001, destination.areaId);
        assertEquals(line.get(line.size() - 1).x, destination.x, 0.01);
    }

    @Test
    public void searchPageListsLeafCategoriesByRankOpensThemAndComesBackWhenTheQueryIsCleared() throws Exception {
        MainActivity main = startDemo();
        View search = page(main, 0).getView();
        final ListView categories = (ListView) search.findViewById(R.id.category_lv);
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter() != null;
            }
        });
        // the leaves of the type tree, by the ranks along their path, then "all"
        String[] leaves = {"Fashion", "Dining", "Electronics", "Toilet", "Lift", "Escalator", "Information Counter", "Staff Room"};
        // The 8 leaves plus the all row make 9 rows.
        assertEquals(leaves.length + 1, categories.getAdapter().getCount());
        for (int i = 0; i < leaves.length; i++) {
            assertEquals(leaves[i], ((TypeListAdapter.Datum) categories.getAdapter().getItem(i)).typeName);
        }
        // Row 1, Dining, opens DirectoryNewSearchResultActivity searching by typeId 100003.
        categories.performItemClick(categories, 1, 0);
        Intent byType = StartFlow.nextStarted(2000);
        assertEquals(DirectoryNewSearchResultActivity.class.getName(), byType.getComponent().getClassName());
        assertEquals("typeId", byType.getStringExtra("searchType"));
        assertEquals(100003, byType.getIntExtra("typeId", -1));
        // Position 8, just past the leaves, is the all row.
        categories.performItemClick(categories, leaves.length, 0);
        assertEquals("all", StartFlow.nextStarted(2000).getStringExtra("searchType"));

        MenuItem item = searchItem(main);
        item.expandActionView();
        SearchView query = (SearchView) item.getActionView();
        query.setQuery("port", false);
        // Any text hides the category scroll view; clearing the query brings it back and hides the
        // instant results.
        assertEquals(View.GONE, search.findViewById(R.id.scroll_view).getVisibility());
        query.setQuery("", false);
        assertEquals(View.VISIBLE, search.findViewById(R.id.scroll_view).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.instant_result_lv).getVisibility());
    }

    /**
     * Fragments have no view id to find, so the pager's adapter is asked for the one at a
     * position.
     */
    private static Fragment page(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /**
     * Layers are indexed by the MyLayer ordinal, and each layer's draw units are keyed by the
     * enum's name.
     */
    private static DrawMapUnit layer(IndoorMapFragmentV4 map, MyLayer layer) {
        return map.mapViewData.getLayerDatas().get(layer.ordinal()).getmDrawUnits().get(layer.name());
    }

    /** The search fragment's item in the action bar. */
    private static MenuItem searchItem(MainActivity main) {
        // The search item lives in the action bar's ActionMenuView, which is found by walking the
        // decor view. The item is matched by its title Search.
        ActionMenuView menuView = find(main.getWindow().getDecorView(), ActionMenuView.class);
        assertNotNull(menuView);
        for (int i = 0; i < menuView.getMenu().size(); i++) {
            if ("Search".contentEquals(menuView.getMenu().getItem(i).getTitle())) {
                return menuView.getMenu().getItem(i);
            }
        }
        throw new AssertionError("no search item");
    }

    /**
     * Depth-first search that checks the view itself, then each child's subtree in order, and
     * returns null when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
