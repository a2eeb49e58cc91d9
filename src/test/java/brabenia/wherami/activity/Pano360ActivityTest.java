/*
 * Tests the 360 panorama activity against the stub panorama server. Each test builds the intent
 * the map would send, opens the activity and waits until both the point's JSON has been requested
 * and the expected hotspot ids are shown. It then taps hotspots, floor controls or back.
 * SynchronizedCounter holds the route points per area that navigation mode follows; setUp clears
 * it and tests add points before opening. Results come back as a result code, a myResult value and
 * a POI in JSON.
 */
package brabenia.wherami.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import brabenia.wherami.common.ui.widget.FloorSelectPanel;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.uncategorized.StartFlow;
import brabenia.wherami.utils.POI;
import brabenia.wherami.utils.SynchronizedCounter;
import brabenia.wherami.utils.TestUtils;
import stubserver.PanoramaServer;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

/**
 * The panorama screen against the stub panorama server (stubs/site/panorama): points 3097-3098-3099
 * and 3251-3250 on the third floor, 3250 linked to 4200 on the fourth, 0001-0002 on the ground.
 */
@RunWith(RobolectricTestRunner.class)
public class Pano360ActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() {
        // Routes must be on the server before the activity asks for its first panorama.
        PanoramaServer.route(stub.server);
        // Route points are shared static state, so they are cleared to keep one test's route out
        // of the next.
        SynchronizedCounter.clearList();
    }

    /** The intent of the map's 360 button, as FullFunctionedMapFragment.startPan360View builds it. */
    private static Intent mapIntent(int areaId, float[] mapCentre, boolean navigationStarted, boolean do3DRedirection) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pano360Activity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ArrayList<Area> areas = new ArrayList<>();
        for (int id : new int[]{9000, 9003, 9004}) {
            Area area = new Area();
            area.setId(id);
            area.setName("{\"en\":\"" + id + "\"}");
            areas.add(area);
        }
        intent.putExtra("StringKey", areas);
        intent.putExtra("NAVIGATION_MODE", navigationStarted);
        intent.putExtra("do3DRedirection", do3DRedirection);
        intent.putExtra("area", navigationStarted);
        intent.putExtra("currentID", TestUtils.nearestPoint(TestUtils.getPopulatedPoiList(areaId), mapCentre).getId());
        return intent;
    }

    private static Pano360Activity open(Intent intent) {
        return Robolectric.buildActivity(Pano360Activity.class, intent).setup().get();
    }

    /** Waits until the screen shows the panorama of point id, whose JSON lists these hotspots. */
    private void awaitPanorama(final Pano360Activity activity, long id, Long... hotspots) throws Exception {
        // %04d pads the id to four digits: point 1 is requested as json_comp_hc_demo_0001.txt,
        // while 3098 stays as it is.
        final String path = String.format("/360demoVizz/json_comp_hc_demo_%04d.txt", id);
        // List.equals compares in order, so the hotspots must appear in the order given.
        final List<Long> expected = Arrays.asList(hotspots);
        StartFlow.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Long> shown = new ArrayList<>();
                for (int i = 0; i < activity.getPanorama().hotspotsLength(); i++) {
                    shown.add(activity.getPanorama().getHotspot(i).getIdentifier());
                }
                // The request check alone could pass while the old hotspots were still shown; both
                // conditions must hold.
                return stub.server.requests().contains(path) && shown.equals(expected);
            }
        });
        // After the wait, the label must name the same point.
        assertEquals("CurrentID: " + id, ((TextView) activity.findViewById(R.id.myCurrentID)).getText().toString());
    }

    private static void tapHotspot(Activity activity, long id) {
        // Hotspot buttons are found by their text, which is the point id.
        TextView button = StartFlow.findText(activity.getWindow().getDecorView(), String.valueOf(id));
        assertTrue("no hotspot " + id, button != null);
        button.performClick();
    }

    /**
     * Checks that the screen finished with RESULT_OK and the given myResult (0 if absent), then
     * parses the returned point from its JSON extra.
     */
    private static POI returnedPoint(Activity activity, int myResult) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(myResult, result.getIntExtra("myResult", 0));
        return new Gson().fromJson(result.getStringExtra("POI"), POI.class);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void the360ButtonOpensTheNearestPointAHotspotTapMovesOnAndBackReturnsThePointToTheMap() throws Exception {
        // Not in navigation mode, the opening point is the one nearest the map centre.
        Pano360Activity activity = open(mapIntent(9003, new float[]{3650, 3050}, false, false));
        awaitPanorama(activity, 3098, 3097L, 3099L);

        tapHotspot(activity, 3099);
        awaitPanorama(activity, 3099, 3098L);
        activity.onBackPressed();

        // Back returns the last point shown, 3099, and not the point the screen opened on.
        POI point = returnedPoint(activity, Pano360Activity.RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI);
        assertEquals(3099, point.getId());
        assertEquals(3656f, point.getPoint().x, 0f);
        assertEquals(3120f, point.getPoint().y, 0f);
    }

    @Test
    public void inNavigationModeThePanoramaFollowsTheRoutePointsToTheDestination() throws Exception {
        // Three route points on area 9003; the last, (3656, 3120), is where point 3099 lies.
        for (float[] xy : new float[][]{{3655, 2977}, {3655.5f, 3048.5f}, {3656, 3120}}) {
            SynchronizedCounter.addItemAndGet(9003, xy);
        }
        // The map's centre is elsewhere: the route's first point is shown.
        Pano360Activity activity = open(mapIntent(9003, new float[]{3160, 680}, true, false));

        awaitPanorama(activity, 3097, 3098L);
        tapHotspot(activity, 3098);
        awaitPanorama(activity, 3098, 3097L, 3099L);
        // The notice stays hidden while the destination is not yet reached.
        assertEquals(View.GONE, visibility(activity, R.id.ll_notif_view));
        tapHotspot(activity, 3099);
        awaitPanorama(activity, 3099, 3098L);

        // Reaching 3099, the route's last point, shows the notice.
        assertEquals(View.VISIBLE, visibility(activity, R.id.ll_notif_view));
    }

    @Test
    public void aRouteStepOntoAnotherFloorOffersTheFloorChangeWhichLoadsThatPoint() throws Exception {
        // The route takes two steps on 9003 and then one on 9004, the fourth floor.
        SynchronizedCounter.addItemAndGet(9003, new float[]{3141, 724});
        SynchronizedCounter.addItemAndGet(9003, new float[]{3159, 677});
        SynchronizedCounter.addItemAndGet(9004, new float[]{3162, 675});
        Pano360Activity activity = open(mapIntent(9003, new float[]{3141, 724}, true, false));
        awaitPanorama(activity, 3251, 3250L);
        assertEquals(View.GONE, visibility(activity, R.id.fl_floor_change));

        tapHotspot(activity, 3250);
        awaitPanorama(activity, 3250, 3251L, 4200L);
        // At 3250, whose hotspots include 4200 on the fourth floor, the floor change appears with
        // an up icon and a level 4 indicator.
        assertEquals(View.VISIBLE, visibility(activity, R.id.fl_floor_change));
        ImageView change = (ImageView) activity.findViewById(R.id.imgFloorLvl);
        assertEquals(R.drawable.pan_360_nav_level_up, shadowOf(change.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.pan_360_nav_level_l4,
                shadowOf(((ImageView) activity.findViewById(R.id.imgFloorLvlIndicator)).getDrawable()).getCreatedFromResId());

        // Tapping the floor change loads 4200, hides the control again and shows the notice, since
        // 4200 ends the route.
        change.performClick();
        awaitPanorama(activity, 4200, 3250L);
        assertEquals(View.GONE, visibility(activity, R.id.fl_floor_change));
        assertEquals(View.VISIBLE, visibility(activity, R.id.ll_notif_view));
    }

    /** Ground floor ids are asked for with four digits. */
    @Test
    public void choosingAFloorShowsItsPointNearestTheCurrentOne() throws Exception {
        final Pano360Activity activity = open(mapIntent(9003, new float[]{3650, 3050}, false, false));
        awaitPanorama(activity, 3098, 3097L, 3099L);
        // The panel fills in later; three floors match the three areas in the intent.
        final FloorSelectPanel panel = (FloorSelectPanel) activity.findViewById(R.id.floor_select_panel_360);
        StartFlow.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return panel.getFloors().size() == 3;
            }
        });

        ListView floors = (ListView) panel.findViewById(brabenia.wherami.common.R.id.listview);
        // Row 0 is area 9000, the ground floor, whose point 1 is shown with hotspot 2.
        floors.performItemClick(null, 0, 0);

        awaitPanorama(activity, 1, 2L);
        assertEquals(9000, (int) panel.getSelectedFloor().getId());
    }

    /** Opened from the route with do3DRedirection: a lone back only warns for two seconds. */
    @Test
    public void afterARedirectionBackMustBePressedTwiceToReturnToTheMainPage() throws Exception {
        Pano360Activity activity = open(mapIntent(9003, new float[]{3650, 3050}, false, true));
        awaitPanorama(activity, 3098, 3097L, 3099L);

        // The first back only shows the hint toast and leaves the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(LanguageController.getString("back_hint"), ShadowToast.getTextOfLatestToast());
        // Moving the clock 2100 ms ends the two-second window, so the next back again counts as a
        // first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // A second back inside the window finishes the screen with RETURN_TO_MAIN_PAGE and the
        // current point, 3098.
        activity.onBackPressed();
        assertEquals(3098, returnedPoint(activity, Pano360Activity.RETURN_TO_MAIN_PAGE).getId());
    }
}
