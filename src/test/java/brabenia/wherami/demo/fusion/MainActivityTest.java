/*
 * Runs the fusion demo's MainActivity once per floor. Fake magnetometer, gravity and Wi-Fi scan
 * data shaped like a heatmap point are fed in and the localization button is pressed. The test
 * then waits until the map draws the user's point near that point, on the right floor and with the
 * expected candidate counts. A second press must stop the engines, shown by the main looper
 * falling quiet, and reflection reads the map view's private drawing state.
 */
package brabenia.wherami.demo.fusion;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;

import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine.CrfAlgo2;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine.WiFiAlgo;
import com.galvetro.geomagneticapi.lbsclientcompathnion.mapview.MapLayout;
import com.galvetro.geomagneticapi.lbsclientcompathnion.mapview.MapView;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.ProjectSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import brabenia.wherami.uncategorized.StartFlow;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The screen uses nothing of the app's Application class.
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest {
    // A shipped heatmap point of each floor: its field in world axes (horizontal, vertical), its
    // Wi-Fi fingerprint, 1 m in map pixels on its floor, and the candidate counts of its region:
    // the 1F point lies in the second polygon only, which keeps the wider sets; the 2F point in none.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> points() {
        return Arrays.asList(
                new Object[]{"1F", 470f, 80f, 36.33f, -22.5f,
                        new String[]{"00:16:B6:10:00:00", "00:16:B6:10:01:00", "00:16:B6:10:00:01", "00:16:B6:10:01:01"}, new int[]{-54, -56, -52, -54}, 7.39, 40, 200},
                new Object[]{"2F", 1310f, 140f, 20.2f, -44.8f,
                        new String[]{"00:16:B6:20:00:00", "00:16:B6:20:01:00", "00:16:B6:20:02:00"}, new int[]{-45, -35, -45}, 19.75, 20, 60});
    }

    /**
     * The runner fills these fields from each row of points, in parameter index order.
     */
    @Parameter(0) public String floor;
    @Parameter(1) public float x;
    @Parameter(2) public float y;
    @Parameter(3) public float horizontal;
    @Parameter(4) public float vertical;
    @Parameter(5) public String[] bssids;
    @Parameter(6) public int[] levels;
    @Parameter(7) public double metre;
    @Parameter(8) public int wifiCandidates;
    @Parameter(9) public int magneticCandidates;

    @Test
    public void startLocatesTheUserOnTheMapAndEndStopsTheEngines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Shadow sensors are added so the activity finds a magnetometer and a gravity sensor to
        // listen to.
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensorManager).addSensor(magnetometer);
        shadowOf(sensorManager).addSensor(gravity);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < bssids.length; i++) {
            // 2412 MHz is Wi-Fi channel 1, and every result gets the same timestamp.
            ScanResult result = ShadowScanResult.newInstance("site", bssids[i], "", levels[i], 2412);
            result.timestamp = 1000000L;
            scan.add(result);
        }
        shadowOf(wifiManager).setScanResults(scan);

        // setup runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, StartFlow.launcher(MainActivity.class.getName())).setup();
        MainActivity activity = controller.get();
        Button button = activity.findViewById(R.id.localization_btn);
        MapView mapView = (MapView) ((MapLayout) activity.findViewById(R.id.map_layout)).getChildAt(0);
        button.performClick();
        // The button shows the end label while localization runs.
        assertEquals(activity.getString(R.string.end), button.getText().toString());

        PointF located = null;
        long nanos = 0;
        // Feeds sensor events and idles for up to 60 s of wall time until a blue point appears.
        for (long deadline = System.currentTimeMillis() + 60000; located == null && System.currentTimeMillis() < deadline; ) {
            // Device lying flat: gravity points up, the field north and down.
            for (int i = 0; i < 5; i++) {
                // Each event advances the sensor clock by 10 ms, so a pass of five pairs covers
                // 100 ms, matching the sleep below.
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(gravity).setValues(new float[]{0, 0, 9.81f}).setTimestamp(nanos += 10000000L).build(), gravity);
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(magnetometer).setValues(new float[]{0, horizontal, vertical}).setTimestamp(nanos += 10000000L).build(), magnetometer);
            }
            // Runs what the engines posted to the main thread before the map is read.
            shadowOf(Looper.getMainLooper()).idle();
            located = locationOn(mapView);
            Thread.sleep(100);
        }
        assertNotNull("no location drawn", located);
        // The drawn point must lie within 1 m of the heatmap point, for example 7.39 map pixels on
        // 1F.
        assertTrue("located at " + located, Math.hypot(located.x - x, located.y - y) < metre);
        assertEquals(floor, ProjectSettings.getCurSite().getCurAreaId());
        // The candidate counts are static engine settings, chosen by the region the point lies in.
        assertEquals(wifiCandidates, WiFiAlgo.requiredTopSimilaritiesNum);
        assertEquals(magneticCandidates, CrfAlgo2.topPotentialNum);

        button.performClick();
        assertEquals(activity.getString(R.string.start), button.getText().toString());
        // With no scan results the scanner posts nothing, while a running fusion posts its result
        // to the main thread every 500 ms. A cycle under way at the press may still post one.
        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
        // Emptying the scan results first keeps the scanner from posting, so only a fusion that is
        // still running would keep the looper busy.
        assertTrue("the engines go on", mainThreadFallsQuiet());
        controller.pause().stop().destroy();
    }

    /**
     * Idles the main looper and waits 1.5 s, longer than the 500 ms fusion period. It returns true
     * once nothing new was posted, or false after 30 s.
     */
    private static boolean mainThreadFallsQuiet() throws Exception {
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1500);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The blue location point the map draws, in original map pixels; null before there is one.
     */
    private static PointF locationOn(MapView mapView) throws Exception {
        // allAnimatePoints holds the animated points the map draws, and the scale converts the
        // compressed bitmap's pixels back to the original map's.
        Map<?, ?> points = (Map<?, ?>) field(mapView, "allAnimatePoints");
        float scale = (Float) field(mapView, "widthScaleFromOrigin2Compressed");
        // Holding the map's own lock keeps the point map from changing while it is iterated.
        synchronized (field(mapView, "allAnimatePointsSynObj")) {
            for (Object point : points.values()) {
                PointF target = (PointF) field(point, "targetPoint");
                // Only the blue point is the user's location, and its target is where it is drawn.
                if ((Integer) field(point, "paintColor") == Color.BLUE) {
                    return new PointF(target.x / scale, target.y / scale);
                }
            }
        }
        return null;
    }

    /**
     * Reads a field declared on the object's own class, private or not; inherited fields are not
     * found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
