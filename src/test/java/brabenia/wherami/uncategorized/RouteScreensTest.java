/*
 * Robolectric tests of the route, end-picking and search-history screens, run against the stub
 * site server. The setup fakes Wi-Fi scan levels, starts the stub site and binds the real
 * LocationService through the shadow application. It then starts the location controller and the
 * compass, and teardown undoes this work. Each test clicks views and follows the next started
 * intent through StartFlow, then checks drawn route points, list rows, intent extras or a toast.
 * The helpers share the app field and the maps list, which the teardown empties of live screens.
 */
package brabenia.wherami.uncategorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.Messenger;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import brabenia.compass.core.NewCompassManager;
import brabenia.mapviewapi.MyMapViewAdapter;
import brabenia.wherami.common.utils.FileUtil;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.service.LocationService;
import garnenia.SiteManager;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

/**
 * The route job on the stub site: from the map's navigate, pick the source ("my location") and the
 * destination (by search) and press navigate; the map draws the route.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {
    @Rule
    public StubServerRule stub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so stop() can destroy the service that the setup created.
     */
    private ServiceController<LocationService> service;
    /** Screens with timers and threads of their own, destroyed after each test. */
    private final List<ActivityController<?>> maps = new ArrayList<>();

    /**
     * The Wi-Fi permissions and scan results go in first, so any scan made once localisation
     * starts returns the levels given here.
     */
    @Before
    public void siteOnThePhone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        hear(-60, -66, -74, -75, -81, -89); // what is heard at (300,300) on G/F
        StubSiteStart.start(app);
        // The service is only created, not started. Its binder is registered next so that binding
        // a LocationService intent reaches this instance, which must be in place before
        // location.startService below.
        service = Robolectric.buildService(LocationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), service.get().onBind(null));
        // the rest of the start work: instant search, the location service and the compass
        SiteManager.getInstance().getCurrentSiteData().requestInstantSearch();
        // Localisation is initialised with the key of the site that StubSiteStart just made
        // current, and only then started.
        NewLocationServiceController location = NewLocationServiceController.getInstance();
        location.startService(app);
        location.initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
        location.startLocalization();
        // The context is set before the compass singleton is first fetched.
        NewCompassManager.setContext(app);
        NewCompassManager.getInstance().registerCompassListener();
    }

    /**
     * Map screens are torn down first, while the location controller and service are still there,
     * and the compass is unregistered last.
     */
    @After
    public void stop() {
        for (ActivityController<?> map : maps) {
            map.pause().stop().destroy();
        }
        NewLocationServiceController.getInstance().stopService(app);
        service.destroy();
        NewCompassManager.getInstance().unregisterCompassListener();
    }

    /** Wi-Fi scans hear the site's six access points at these levels. */
    private void hear(int... levels) {
        // Produces one ScanResult per level, addressed ...:01, ...:02 and so on in argument order.
        // hear() with no arguments gives an empty scan, which the no-fix test uses.
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            ScanResult r = new ScanResult();
            r.BSSID = "0a:1b:2c:3d:4e:0" + (i + 1);
            r.level = levels[i];
            scan.add(r);
        }
        // Replaces the whole scan list, so a later call, as in the walking test, supersedes the
        // setup's levels.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
    }

    /**
     * Runs the main looper through StartFlow.await until the controller has a current location,
     * and fails with "timed out" after 20 s.
     */
    private static void awaitFix() throws Exception {
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return NewLocationServiceController.getInstance().getCurrentLocation() != null;
            }
        });
    }

    /**
     * The PATH layer is found by its ordinal in the layer list and by its name in that layer's
     * draw units. Each element is one route, which the tests cast to List<Location>.
     */
    private static List<?> drawnRoutes(ActivityController<NewReadOnlyMapActivity> map) {
        NewReadOnlyMapFragment fragment = (NewReadOnlyMapFragment) map.get().getFragmentManager().findFragmentById(R.id.map);
        return ((MyMapViewAdapter) fragment.getMapView().getMapViewAdapter()).getMapViewData()
                .getLayerDatas().get(MyLayer.PATH.ordinal()).getmDrawUnits().get(MyLayer.PATH.name()).getDatas();
    }

    /** Opens the read-only map for a facility, as the map screen's navigate button does. */
    private ActivityController<NewReadOnlyMapActivity> mapOf(int facilityId) throws Exception {
        // The extras tell the map screen to show a facility, here one taken from StubSiteStart by
        // id.
        Intent show = new Intent(app, NewReadOnlyMapActivity.class);
        show.putExtra("data_type", "facility");
        show.putExtra("facility", StubSiteStart.facility(facilityId));
        // setup() runs create, start and resume. The controller is recorded so stop() destroys it
        // even when an assertion fails.
        ActivityController<NewReadOnlyMapActivity> map = Robolectric.buildActivity(NewReadOnlyMapActivity.class, show).setup();
        maps.add(map);
        return map;
    }

    /**
     * Opening facility 2's map starts the navigation screen by itself, which is checked first. The
     * route then goes from the user's fix to the "noodles" search result, and the map receives the
     * route intent.
     */
    @Test
    public void pickingMyLocationAndAShopByNameThenNavigateDrawsTheRoute() throws Exception {
        ActivityController<NewReadOnlyMapActivity> map = mapOf(2);

        // nextStarted returns null after 5 s, so a screen that never starts fails on getComponent.
        Intent naviIntent = StartFlow.nextStarted(5000);
        assertEquals(NewNewNavigationActivity.class.getName(), naviIntent.getComponent().getClassName());
        ActivityController<NewNewNavigationActivity> navi = Robolectric.buildActivity(NewNewNavigationActivity.class, naviIntent).setup();
        StartFlow.idleFor(1000);

        // destination by search
        navi.get().findViewById(R.id.to_tv).performClick();
        Intent pick = StartFlow.nextStarted(5000);
        Activity selection = StartFlow.open(pick);
        final EditText query = (EditText) selection.findViewById(R.id.search_input_et);
        // Typing waits until the search box is focusable.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return query.isFocusable();
            }
        });
        query.setText("noodles");
        // Half a second of looper time lets the instant search fill the result list.
        StartFlow.idleFor(500);
        ListView results = (ListView) selection.findViewById(R.id.instant_result_lv);
        assertTrue(results.getAdapter().getCount() > 0);
        shadowOf(results).performItemClick(0);
        Intent picked = StartFlow.nextStarted(5000);
        // The pick goes back to the existing navigation screen as a new intent rather than opening
        // another one.
        navi.newIntent(picked);

        // source: my location
        navi.get().findViewById(R.id.from_tv).performClick();
        selection = StartFlow.open(StartFlow.nextStarted(5000));
        // the opened result's search is kept in the history
        assertEquals("noodles", ((ListView) selection.findViewById(R.id.history_lv)).getAdapter().getItem(0));
        selection.findViewById(R.id.myloc_bt).performClick();
        navi.newIntent(StartFlow.nextStarted(5000));

        // The source is "my location", so navigate is pressed only once a fix exists.
        awaitFix();

        navi.get().findViewById(R.id.navigation_bt).performClick();
        Intent route = StartFlow.nextStarted(5000);
        assertEquals(NewReadOnlyMapActivity.class.getName(), route.getComponent().getClassName());
        // The route is delivered to the same map screen that started the flow.
        map.newIntent(route);

        final List<?> drawn = drawnRoutes(map);
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return !drawn.isEmpty();
            }
        });
        // Exactly one path is drawn.
        assertEquals(1, drawn.size());
        List<Location> path = (List<Location>) drawn.get(0);
        Location from = path.get(0);
        Location to = path.get(path.size() - 1);
        // The start lies in area 9000 within 10 of (300,300), the spot the setup's scan levels
        // describe.
        assertEquals(9000, from.areaId);
        assertEquals(300, from.pts[0], 10);
        assertEquals(300, from.pts[1], 10);
        // Pier Noodles' entrance on 1/F, reached by the escalator (the lift only when nothing else goes)
        assertEquals(9001, to.areaId);
        assertEquals(300, to.pts[0], 0.5);
        assertEquals(250, to.pts[1], 0.5);
        // The second and third points both sit at x = 100 (±0.5), where the path passes from area
        // 9000 to 9001.
        assertEquals(100, path.get(1).pts[0], 0.5);
        assertEquals(100, path.get(2).pts[0], 0.5);
    }

    /**
     * The fix exists before the map opens, so its route starts at the user (x ≈ 300). After new
     * scan levels move the fix more than 50 to the right, the redrawn route must start there too.
     */
    @Test
    public void withAFixTheMapRoutesFromTheUserAndRedoesItAsTheUserMoves() throws Exception {
        awaitFix();
        ActivityController<NewReadOnlyMapActivity> map = mapOf(3);
        final List<?> drawn = drawnRoutes(map);
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return !drawn.isEmpty();
            }
        });
        final float startX = ((List<Location>) drawn.get(0)).get(0).pts[0];
        assertEquals(300, startX, 10);
        // The setup's levels are rearranged so that the strongest is now the third access point.
        hear(-74, -66, -60, -89, -81, -75); // the user walks towards (700,300)
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return NewLocationServiceController.getInstance().getCurrentLocation().get(0).getPoint().x > startX + 50;
            }
        });
        // the route's recomputing, every 3 s, starts it from the new fix
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                // The list is fetched again on every poll, so a redrawn route is seen.
                List<?> routes = drawnRoutes(map);
                return !routes.isEmpty() && ((List<Location>) routes.get(0)).get(0).pts[0] > startX + 50;
            }
        });
    }

    /** Opens the end picker the way the navigation screen does for its source. */
    private Activity selection() throws Exception {
        // The extras mark the picker as choosing the source end.
        Intent pick = new Intent(app, NewNewSelectionActivityWithInstantSearch.class);
        pick.putExtra(NewNewNavigationActivity.INTENT_TYPE, NewNewNavigationActivity.INTENT_FROM_TYPE);
        pick.putExtra(NewNewNavigationActivity.INTENT_PLACE, NewNewNavigationActivity.INTENT_FROM);
        Activity selection = Robolectric.buildActivity(NewNewSelectionActivityWithInstantSearch.class, pick).setup().get();
        StartFlow.idleFor(1000);
        return selection;
    }

    /**
     * The picker opens first and the fix is awaited before look-around is pressed. Every listed
     * facility must be in area 9000, the area of that fix.
     */
    @Test
    public void lookAroundListsTheFacilitiesOfTheUsersFloor() throws Exception {
        Activity selection = selection();
        awaitFix();
        selection.findViewById(R.id.look_around_bt).performClick();
        Activity results = StartFlow.open(StartFlow.nextStarted(5000));
        NewNewSearchResultAdapter found = (NewNewSearchResultAdapter) StartFlow.resultList(results).getAdapter();
        assertTrue(found.getCount() > 1);
        for (int i = 0; i < found.getCount(); i++) {
            assertEquals(9000, found.getItem(i).facility.getAreaID());
        }
    }

    /**
     * "noodles" is saved before "cafe", yet the full history's first row searches "cafe", so the
     * full list puts the latest query first.
     */
    @Test
    public void anEntryOfTheWholeSearchHistoryCanBeSearchedAgain() throws Exception {
        FileUtil.saveQueryHistory(app, "noodles");
        FileUtil.saveQueryHistory(app, "cafe");
        Activity selection = selection();
        ListView shown = (ListView) selection.findViewById(R.id.history_lv);
        // the last row asks for the whole history
        shown.getAdapter().getView(shown.getAdapter().getCount() - 1, null, shown).performClick();
        Activity history = StartFlow.open(StartFlow.nextStarted(5000));
        ListView all = (ListView) history.findViewById(R.id.history_lv);
        all.getAdapter().getView(0, null, all).performClick();
        Intent search = StartFlow.nextStarted(5000);
        // A history row starts a keyword search for its own text.
        assertEquals(NormalNewSearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("keyword", search.getStringExtra("searchType"));
        assertEquals("cafe", search.getStringExtra("keyword"));
    }

    /**
     * With an empty scan and the no-area message delivered, a route from MY_POS must show the
     * no_current_pos toast.
     */
    @Test
    public void routeFromMyLocationWithoutAFixSaysSoInsteadOfFailing() throws Exception {
        hear();
        ActivityController<NewReadOnlyMapActivity> map = mapOf(2);
        StartFlow.idleFor(500);
        // the service's answer when it places the user in no area
        Field messenger = NewLocationServiceController.class.getDeclaredField("localMessnenger");
        messenger.setAccessible(true);
        ((Messenger) messenger.get(NewLocationServiceController.getInstance())).send(Message.obtain(null, 14));
        // Looper time lets the controller handle the message before the route intent arrives.
        StartFlow.idleFor(200);

        Intent route = new Intent(app, NewReadOnlyMapActivity.class);
        route.putExtra("from", 4);
        route.putExtra(NewReadOnlyMapActivity.INCLUDE_SRC_TYPE, LocationType.MY_POS);
        route.putExtra(NewReadOnlyMapActivity.INCLUDE_DES_TYPE, LocationType.NORMAL);
        // The destination is the same 1/F point (300,250) that the first test's route ends at.
        route.putExtra(NewReadOnlyMapActivity.INCLUDE_DES_LOCATION, new Location(9001, new float[]{300, 250}));
        map.newIntent(route);
        assertEquals(LanguageController.getString("no_current_pos"), ShadowToast.getTextOfLatestToast());
    }
}
