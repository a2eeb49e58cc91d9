/*
 * Robolectric tests of the map screen, driven by touch events, sensor events and location
 * messages, with results read back from the pixels of the drawn window. setUp edits the stub
 * site's table JSON files and reloads the server before each test. open then starts the site and
 * the compass, builds the activity and waits until the map view has an area. The helpers convert
 * plan points to window points at the fitted scale, locate pins by averaging the pixels of an icon
 * colour and read the compass needle's angle from its red pixels. closeMap ends the controller and
 * resets the static orientation shared across tests.
 */
package brabenia.wherami.uncategorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import brabenia.compass.core.NewCompassManager;
import brabenia.mapviewapi.MapView;
import brabenia.mapviewapi.model.MapCircleP;
import brabenia.wherami.activity.Pano360Activity;
import brabenia.wherami.common.ui.widget.FloorSelectPanel;
import brabenia.wherami.common.ui.widget.ScaleView;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Facility;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

/**
 * The map screen on the stub site, set up as the start job leaves it (site list, site package and
 * table update from the stub server, compass started), with visible ranges on G/F's pins. G/F is
 * area 9000 and 1/F area 9001, floors with panorama points. The screen is 320 x 470 px; the map
 * view fits the 1000 x 600 plans at scale 0.32. Pins are found by their icons' colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMapActivityTest {
    /**
     * ARGB pin icon colours that find matches exactly; each is named after the kind of facility
     * the tests expect it on.
     */
    private static final int FASHION = 0xffe91e63, DINING = 0xffff9800, INFORMATION = 0xff3f51b5, TOILET = 0xff4caf50;

    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context app;
    /**
     * Set by startSite; heading sends its events through these sensors.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;
    /**
     * Set by open or by the search-facility test; closeMap tears the activity down only when it is
     * set.
     */
    private ActivityController<NewMapActivity> controller;
    private NewMapActivity activity;
    /**
     * Looked up again by mapAndFragment after each build, because each test has a new activity.
     */
    private FullFunctionedMapFragment fragment;
    private MapView mapView;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's native graphics look up their NIO buffer classes on first use, which fails
        // on the map's render threads and aborts the JVM: the main thread uses them first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Edits the table files before open calls startSite, so the site's first table update
        // already carries the visible ranges.
        editSite();
    }

    /** The start job's site work, then its compass start. */
    private void startSite() throws Exception {
        // Called through open, or directly by a test that builds the activity itself.
        StubSiteStart.start(app);
        // the compass of an earlier test's app holds that app's sensor manager
        field(NewCompassManager.class, "instance").set(null, null);
        // Adds an accelerometer and a magnetometer so the compass finds both when it registers;
        // heading later sends events to their listeners.
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        NewCompassManager.setContext(app);
        // Registers the compass against the sensors just added, which is how heading reaches it.
        NewCompassManager.getInstance().registerCompassListener();
    }

    @After
    public void closeMap() {
        // Pause, stop and destroy, in lifecycle order, end the map before the next test.
        if (controller != null)
            controller.pause().stop().destroy();
        // The orientation is static on MapCircleP, so it is reset to NaN to keep one test's
        // heading out of the next.
        MapCircleP.setOrientation(Float.NaN);
    }

    @Test
    public void theMapOpensOnTheCurrentSitesFirstFloor() throws Exception {
        open();

        // G/F, area 9000, is chosen first, and the floor panel lists both floors.
        assertEquals(9000, mapView.getAreaId());
        assertEquals(9000, floorPanel().getSelectedFloor().getId().intValue());
        assertEquals(2, floorPanel().getFloors().size());
        assertEquals("Ocean Terminal", text(R.id.buildingname));
        // the G/F plan's first shop
        assertNotNull(waitForColor(0xfff6d2c4));
    }

    @Test
    public void theFloorAndBuildingPanelsSwitchFloors() throws Exception {
        // Adds a second building, Ocean Centre, whose only area is 3, to the site's areas and
        // buildings, then reloads so that open sees it.
        File tables = new File(stub.server.siteRoot(), "oceanterminal/tables");
        edit(tables, "sites", 0, "areas", "[9000,9001,3]");
        edit(tables, "sites", 0, "buildings", "[1,3]");
        add(tables, "buildings", "{\"_id\":3,\"ver\":1,\"name\":{\"en\":\"Ocean Centre\"},\"gps\":[],\"scale\":10.0,"
                + "\"north\":0.0,\"areas\":[3],\"img\":1}");
        add(tables, "areas", "{\"_id\":3,\"ver\":1,\"img_center\":[500,300],\"name\":{\"en\":\"OC G/F\"},"
                + "\"swRegions\":[],\"altitude\":0.0,\"imgId\":1,\"svgImgId\":1}");
        stub.server.reload();
        open();

        pickFloor("1/F");
        assertEquals(9001, mapView.getAreaId());
        // Tapping the building name opens the building list. Its child 1 is the ListView, and row
        // 1 of that list is the added building.
        tap(activity.findViewById(R.id.buildingname));
        ListView buildings = (ListView) ((ViewGroup) activity.findViewById(R.id.building_select_layout)).getChildAt(1);
        buildings.performItemClick(buildings.getAdapter().getView(1, null, buildings), 1, 0);

        assertEquals(3, mapView.getAreaId());
        assertEquals("Ocean Centre", text(R.id.buildingname));
        // The floor panel refills later with the new building's single area, hence the wait.
        StartFlow.await(() -> floorPanel().getFloors().size() == 1);
    }

    @Test
    public void pinsShowTheirIconsWithinTheirVisibleRange() throws Exception {
        open();
        // Before any zoom the range is judged at 1 m a screen centimetre: the cafe waits for 5 and
        // the toilet's 1.04 is within the rounding, the information counter is shown up to 5.
        assertNotNull(waitForColor(FASHION));
        assertNotNull(waitForColor(TOILET));
        assertNotNull(waitForColor(INFORMATION));
        assertNull(find(screen(), DINING));

        // A pinch from only 100 to 101 px apart is enough to leave the starting rule. Ranges are
        // then judged at the real scale, so the cafe shows and the information counter no longer
        // does.
        pinch(100, 101);

        assertNotNull(waitForColor(DINING));
        assertNull(find(screen(), INFORMATION));
    }

    @Test
    public void tappingAPinShowsItsPanelWithTheDetailAndNavigationButtons() throws Exception {
        open();
        tap(waitForColor(FASHION));
        View panel = activity.findViewById(R.id.subContent);

        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Harbour Fashion", text(R.id.place_detail_title));
        // Navigation opens the read-only map on facility 1, Harbour Fashion.
        tap(activity.findViewById(R.id.naviBt));
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewReadOnlyMapActivity.class.getName(), navigate.getComponent().getClassName());
        assertEquals(1, (int) ((Facility) navigate.getSerializableExtra("facility")).getId());
        // Tapping the panel title opens the detail screen for the same facility.
        tap(activity.findViewById(R.id.place_detail_title));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewDirectoryFacilityDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, (int) ((Facility) detail.getSerializableExtra("facility")).getId());
    }

    @Test
    public void aTapInAShopsOutlineAwayFromItsPinOpensItsPanelAndOneOnTheCorridorNone() throws Exception {
        open();
        waitForColor(FASHION);
        // The map centre lies over the corridor, so this first tap shows no marker.
        tap(mapCentre());
        assertFalse(fragment.hasMarkerOnMap());
        // Harbour Fashion's shop spans 60..340 x 60..250, its pin at (200, 150)
        tap(onPlan(80, 230));
        // Plan point (80, 230) is inside the outline but 120 and 80 plan units from the pin. On
        // screen it lands at the centre plus (-134, -22) px, from (80 - 500) * 0.32 = -134.4 and
        // (230 - 300) * 0.32 = -22.4, each rounded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subContent).getVisibility());
        assertEquals("Harbour Fashion", text(R.id.place_detail_title));
        // Closes the panel before the floor switch.
        tap(mapCentre());

        pickFloor("1/F");
        waitForColor(FASHION);
        // Ocean Outfitters' shop spans 510..940 x 60..250, its pin at (700, 150)
        tap(onPlan(920, 80));
        // Plan point (920, 80) lands at the centre plus (134, -70) px, from 420 * 0.32 and -220 *
        // 0.32 rounded, and it is still inside Ocean Outfitters' outline.
        assertEquals("Ocean Outfitters", text(R.id.place_detail_title));
    }

    @Test
    public void theScaleAndCompassFollowTheMapAndTheHeadingTurnsTheUserArrow() throws Exception {
        open();
        ScaleView scale = (ScaleView) activity.findViewById(R.id.scale_view);
        // The private scaleValue is -1 before any gesture, and the needle starts near -70 degrees.
        assertEquals(-1, (float) field(ScaleView.class, "scaleValue").get(scale), 0);
        assertEquals(-70, needle(), 3);

        // Fingers 100 px apart, then 200 px apart and turned a quarter clockwise.
        long down = SystemClock.uptimeMillis();
        // The fingers go from (110, 180) and (210, 180) to (160, 80) and (160, 280), both pairs
        // centred on (160, 180), so the map scales and turns about the same point.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 110, 180, 0));
        mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 180, 210, 180));
        mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_MOVE, 160, 80, 160, 280));
        mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 80, 160, 280));
        // Doubling the distance takes the fitted 0.32 to 0.64 px per plan unit, the figure the
        // scale check below divides by.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 160, 80, 0));

        // 1 cm on screen over 0.64 px a plan unit and 10 units a metre
        assertEquals(Global.PIXEL_FOR_ONE_CM / 0.64f / 10, (float) field(ScaleView.class, "scaleValue").get(scale), 0.01);
        // the needle, at -70 degrees at first, turns with the map
        assertEquals(20, needle(), 3);

        heading(90);
        // east on a plan whose north is 45 degrees clockwise from up, after the map's quarter turn
        assertEquals(45 + 90, MapCircleP.getOrientation(), 1);
    }

    @Test
    public void theSearchBarOpensTheSearchScreen() throws Exception {
        open();
        tap(activity.findViewById(R.id.search_panel));

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewNewSearchActivityWithInstantSearch.class.getName(), search.getComponent().getClassName());
        // The search screen is told it came from the map through the "from" extra set to
        // START_FROM_MINE.
        assertEquals(NewMapActivity.START_FROM_MINE, search.getIntExtra("from", -1));
    }

    @Test
    public void the360ButtonOpensThePanoramaAtThePointNearestTheMapCentre() throws Exception {
        open();
        tap(activity.findViewById(R.id.imgSwitchMapViewStreetView));

        // The panorama screen is started for a result, so its intent is read from the for-result
        // queue.
        Intent pano = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Pano360Activity.class.getName(), pano.getComponent().getClassName());
        // G/F's panorama point nearest the plan's middle (500, 300), where the floor opens
        assertEquals(401, pano.getLongExtra("currentID", -1));
        // StringKey carries a list of two entries.
        assertEquals(2, ((List<?>) pano.getSerializableExtra("StringKey")).size());
    }

    @Test
    public void theUserDotAppearsWhereTheLocationServiceReportsAndTheMapFollowsIt() throws Exception {
        open();
        report(9000, 700, 450);

        // The map recentres on the reported point, so the test waits for x to come within 1 unit
        // of 700.
        StartFlow.await(() -> Math.abs(mapView.getCurrentMapAreaCenter()[0] - 700) < 1);
        float[] centre = mapView.getCurrentMapAreaCenter();
        assertEquals(450, centre[1], 1);
        assertTrue(mapView.isLocationDisplayOnScreen());
        // No colour filter on the follow button means following is on; a pan adds one, as the next
        // test shows.
        assertNull(((ImageView) activity.findViewById(R.id.follow_bt)).getColorFilter());
        // The dot is drawn in red at the map view's centre, where the followed position sits.
        assertEquals(Color.RED, screen().getPixel(mapCentre()[0], mapCentre()[1]));
    }

    // ---- rules and branches the jobs rest on

    @Test
    public void aPanStopsFollowingTheDotAndFiveSecondsLaterTheMapFollowsItAgain() throws Exception {
        open();
        report(9000, 700, 450);
        StartFlow.await(() -> Math.abs(mapView.getCurrentMapAreaCenter()[0] - 700) < 1);
        ImageView follow = (ImageView) activity.findViewById(R.id.follow_bt);

        // far enough for the dot to leave the screen, so no position update brings the map back
        drag(400, 0);
        assertFalse(mapView.isLocationDisplayOnScreen());
        // A 400 px drag at scale 0.32 moves the centre by 1250 plan units: 700 - 400 / 0.32 =
        // -550.
        assertEquals(700 - 400 / 0.32f, mapView.getCurrentMapAreaCenter()[0], 1);
        assertNotNull(follow.getColorFilter());
        // Idling the main looper past five seconds lets the delayed return to following run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));

        assertNull(follow.getColorFilter());
        assertEquals(700, mapView.getCurrentMapAreaCenter()[0], 1);
    }

    @Test
    public void whileFollowingAReportOnAnotherFloorSwitchesToItAndAnEmptyReportClearsTheDot() throws Exception {
        open();
        report(9000, 700, 450);
        StartFlow.await(() -> Math.abs(mapView.getCurrentMapAreaCenter()[0] - 700) < 1);

        // A report on 1/F while following switches both the map's area and the floor panel, and
        // centres on (300, 150).
        report(9001, 300, 150);
        StartFlow.await(() -> mapView.getAreaId() == 9001);
        assertEquals(300, mapView.getCurrentMapAreaCenter()[0], 1);
        assertEquals(9001, floorPanel().getSelectedFloor().getId().intValue());

        // A report with no points gives pointCount 0, and that takes the dot off the screen.
        report(9001);
        StartFlow.await(() -> !mapView.isLocationDisplayOnScreen());
    }

    @Test
    public void whileFollowingTheDotTheMapTurnsSoTheHeadingPointsUp() throws Exception {
        open();
        report(9000, 700, 450);
        StartFlow.await(() -> Math.abs(mapView.getCurrentMapAreaCenter()[0] - 700) < 1);

        heading(90);
        // the next frame turns the map
        screen();

        // With the map turned so that the heading points up, the user arrow's orientation reads
        // -90.
        assertEquals(-90, MapCircleP.getOrientation(), 1);
        // the map turned back 45 + 90 degrees, and the needle with it: -70 - 135 = 155
        assertEquals(155, needle(), 3);
    }

    @Test
    public void aFacilityChosenInTheSearchIsShownOnceTheMapHasLoadedAndAMissingOneIsReported() throws Exception {
        startSite();
        Facility noodles = StubSiteStart.facility(8);
        Intent intent = new Intent(app, NewMapActivity.class).putExtra("from", 2).putExtra("facility", noodles);
        // The activity is built without extras and then receives the search intent through
        // newIntent, before the fragment is looked up.
        controller = Robolectric.buildActivity(NewMapActivity.class).setup();
        activity = controller.get();
        // before the map has its floors
        controller.newIntent(intent);
        mapAndFragment();

        // Pier Noodles, facility 8, lies on 1/F, so the map switches to 9001 and centres at x 300.
        StartFlow.await(() -> mapView.getAreaId() == 9001);
        assertEquals(300, mapView.getCurrentMapAreaCenter()[0], 1);
        assertEquals("Pier Noodles", text(R.id.place_detail_title));

        // A "from" 2 intent without a facility extra ends in the toast.
        controller.newIntent(new Intent(app, NewMapActivity.class).putExtra("from", 2));
        assertEquals("Facility not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapBesideTheShownPinClosesItsPanel() throws Exception {
        open();
        tap(waitForColor(FASHION));
        assertTrue(fragment.hasMarkerOnMap());

        // The centre is beside the pin, whose plan point (200, 150) sits at the centre plus (-96,
        // -48) px.
        tap(mapCentre());

        assertEquals(View.GONE, activity.findViewById(R.id.subContent).getVisibility());
        assertFalse(fragment.hasMarkerOnMap());
    }

    @Test
    public void aFacilityWithoutItsOwnLogoShowsItsTypesIconsTogether() throws Exception {
        // Twin Store on 1/F, whose other shops (a restaurant and a fashion shop) wait for a zoom
        File tables = new File(stub.server.siteRoot(), "oceanterminal/tables");
        // Copies facility row 0 and turns it into id 13 on area 9001, with logoId -1, two type ids
        // and its pin at the plan's middle.
        JsonObject twin = read(tables, "facilities").getAsJsonArray("rows").get(0).getAsJsonObject().deepCopy();
        twin.addProperty("_id", 13);
        twin.add("name", JsonParser.parseString("{\"en\":\"Twin Store\"}"));
        twin.addProperty("areaId", 9001);
        twin.addProperty("logoId", -1);
        twin.add("typeIds", JsonParser.parseString("[100002,100003]"));
        twin.add("logoPt", JsonParser.parseString("[500,300]"));
        add(tables, "facilities", twin.toString());
        // Giving rows 7 and 8 a range from 5 keeps their icons off the screen, so the only fashion
        // and dining colours shown belong to the twin.
        edit(tables, "facilities", 7, "visibleRange", "{\"from\":5}");
        edit(tables, "facilities", 8, "visibleRange", "{\"from\":5}");
        stub.server.reload();
        open();
        pickFloor("1/F");

        int[] fashion = waitForColor(FASHION);
        // Each colour's centre is found separately; being within 30 px of each other on both axes
        // places them on the same icon.
        int[] dining = waitForColor(DINING);
        // both halved on one tile
        assertTrue(Math.abs(fashion[0] - dining[0]) < 30 && Math.abs(fashion[1] - dining[1]) < 30);
    }

    // ---- the site

    /** Visible ranges to G/F's pins. */
    private void editSite() throws Exception {
        File tables = new File(stub.server.siteRoot(), "oceanterminal/tables");
        // Rows 1, 6 and 3 of the facilities get the ranges the pin tests depend on: from 5, up to
        // 5 and from 1.04.
        edit(tables, "facilities", 1, "visibleRange", "{\"from\":5}");
        edit(tables, "facilities", 6, "visibleRange", "{\"to\":5}");
        edit(tables, "facilities", 3, "visibleRange", "{\"from\":1.04}");
        // Makes the server serve the edited files.
        stub.server.reload();
    }

    /**
     * Each table is stored as <name>.json, an object with a "rows" array.
     */
    private static JsonObject read(File tables, String table) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(tables, table + ".json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void write(File tables, String table, JsonObject data) throws Exception {
        Files.write(new File(tables, table + ".json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets one column in one row, replacing any value already there, and rewrites the whole file
     * compactly.
     */
    private static void edit(File tables, String table, int row, String column, String json) throws Exception {
        JsonObject data = read(tables, table);
        data.getAsJsonArray("rows").get(row).getAsJsonObject().add(column, JsonParser.parseString(json));
        write(tables, table, data);
    }

    /**
     * Appends the row at the end of "rows", so its index is the old row count.
     */
    private static void add(File tables, String table, String json) throws Exception {
        JsonObject data = read(tables, table);
        data.getAsJsonArray("rows").add(JsonParser.parseString(json));
        write(tables, table, data);
    }

    // ---- the screen

    private void open() throws Exception {
        startSite();
        controller = Robolectric.buildActivity(NewMapActivity.class).setup();
        activity = controller.get();
        mapAndFragment();
        // getAreaId stays -1 until the map has a floor, so waiting on it keeps tests from touching
        // an empty map.
        StartFlow.await(() -> mapView.getAreaId() != -1);
    }

    private void mapAndFragment() {
        // The map fragment lives in the platform fragment manager under the map container's id.
        fragment = (FullFunctionedMapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        mapView = fragment.getMapView();
    }

    private FloorSelectPanel floorPanel() {
        return (FloorSelectPanel) activity.findViewById(R.id.floor_select_pannel);
    }

    /**
     * Builds each row view from the adapter and clicks the first one whose text matches exactly,
     * then idles so the floor change runs. A name that matches no row fails with that name as the
     * message.
     */
    private void pickFloor(String name) throws Exception {
        ListView list = (ListView) floorPanel().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals(name)) {
                list.performItemClick(row, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the location service's report (message 14) to the controller that the map polls. */
    private void report(int area, float... xy) throws Exception {
        // Keys are x0, y0, radius0 and so on, with the radius fixed at 10. pointCount is half the
        // number of values, so an odd trailing value is dropped.
        Bundle b = new Bundle();
        b.putString("area", String.valueOf(area));
        b.putInt("pointCount", xy.length / 2);
        for (int i = 0; i < xy.length / 2; i++) {
            b.putFloat("x" + i, xy[i * 2]);
            b.putFloat("y" + i, xy[i * 2 + 1]);
            b.putFloat("radius" + i, 10f);
        }
        // The message is sent through the controller's private localMessnenger, reached by
        // reflection, so the controller's own handler receives it.
        Message msg = Message.obtain(null, 14);
        msg.setData(b);
        ((Messenger) field(NewLocationServiceController.class, "localMessnenger")
                .get(NewLocationServiceController.getInstance())).send(msg);
        // Idling delivers the report before the test checks the map.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device lies flat, its top at the given azimuth. */
    private void heading(double azimuth) {
        // Azimuth 0 gives the field (0, 30, -40) and azimuth 90 gives (-30, 0, -40). Gravity of
        // 9.81 on z alone keeps the device level.
        double a = Math.toRadians(azimuth);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 9.81f}).build());
        // the horizontal field points north: along the device's -x when its top points east
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{(float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // Lets any work the compass posted to the main looper run before the test reads angles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap screen() {
        View root = activity.getWindow().getDecorView();
        // Draws the whole decor view at its own size; this draw pass is also the frame that loads
        // pin icons and turns the map.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int[] mapCentre() {
        int[] xy = new int[2];
        mapView.getLocationInWindow(xy);
        // Window coordinates of the map view's centre, with integer halving of its width and
        // height.
        return new int[]{xy[0] + mapView.getWidth() / 2, xy[1] + mapView.getHeight() / 2};
    }

    /** The window point over this plan point, the plan fitted about its middle. */
    private int[] onPlan(float x, float y) {
        int[] c = mapCentre();
        // For example, plan (200, 150) maps to the centre plus (-96, -48), since (200 - 500) *
        // 0.32 = -96 and (150 - 300) * 0.32 = -48.
        return new int[]{Math.round(c[0] + (x - 500) * 0.32f), Math.round(c[1] + (y - 300) * 0.32f)};
    }

    /** The middle of the pixels of this colour over the map view, or null. */
    private int[] find(Bitmap screen, int color) {
        // Scans only the map view's rectangle and counts exact colour matches alone. The centre is
        // the truncated mean of their coordinates.
        int[] xy = new int[2];
        mapView.getLocationInWindow(xy);
        long sx = 0, sy = 0, n = 0;
        for (int y = xy[1]; y < xy[1] + mapView.getHeight(); y++)
            for (int x = xy[0]; x < xy[0] + mapView.getWidth(); x++)
                if (screen.getPixel(x, y) == color) {
                    sx += x;
                    sy += y;
                    n++;
                }
        return n == 0 ? null : new int[]{(int) (sx / n), (int) (sy / n)};
    }

    /** Pins load their icons once first drawn, on the loader's thread. */
    private int[] waitForColor(int color) throws Exception {
        int[] found = null;
        // Up to 200 rounds, each of 20 ms of looper time plus a 20 ms real sleep, so both the main
        // looper and the loader thread move forward, for at least about four seconds.
        for (int i = 0; i < 200 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            found = find(screen(), color);
        }
        // Fails with the colour in hex when no pixel of it appears.
        assertNotNull(Integer.toHexString(color), found);
        return found;
    }

    /** The compass needle's angle, clockwise from up, from its red half. */
    private float needle() {
        View compass = activity.findViewById(R.id.compass_view);
        Bitmap face = Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888);
        compass.draw(new Canvas(face));
        // Sums the offsets of red pixel centres from the face's centre. Because screen y grows
        // downward, atan2(sx, -sy) gives degrees clockwise from up: red straight above reads 0 and
        // red to the right reads 90.
        double sx = 0, sy = 0;
        for (int y = 0; y < face.getHeight(); y++)
            for (int x = 0; x < face.getWidth(); x++)
                if (face.getPixel(x, y) == Color.RED) {
                    sx += x + 0.5 - face.getWidth() / 2f;
                    sy += y + 0.5 - face.getHeight() / 2f;
                }
        return (float) Math.toDegrees(Math.atan2(sx, -sy));
    }

    private void tap(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // Taps the view's centre in window coordinates through the decor view, so whatever lies on
        // top at that point receives the touch.
        tap(new int[]{xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2});
    }

    private void tap(int[] xy) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Down and up at the same point 50 ms apart, then an idle so the click handlers run.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // One move from (100, 100) in map view coordinates, with 20 ms between events.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers from this distance apart to that one, about the map view's centre. */
    private void pinch(float from, float to) {
        // The fingers sit level with the centre and symmetric about it, so the pinch only zooms:
        // going from 100 to 101 moves each finger 0.5 px outward.
        float cx = mapView.getWidth() / 2f, cy = mapView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
        mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - from / 2, cy, cx + from / 2, cy));
        mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_MOVE, cx - to / 2, cy, cx + to / 2, cy));
        mapView.dispatchTouchEvent(StartFlow.twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - to / 2, cy, cx + to / 2, cy));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reflective access to private fields; static ones are read or set with a null target.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
