/*
 * Runs LocationService under Robolectric and drives it through the NewLocationServiceController
 * singleton. Setup grants Wi-Fi and Bluetooth permissions, turns Bluetooth on, installs the stub
 * site and releases PathFinder. It then creates the service, registers its binder for binding,
 * resets the controller and starts localization for the site. Teardown stops localization and the
 * service, then destroys it. Tests feed fake Wi-Fi results or BLE advertisements and poll for a
 * position, or step the main looper until a route search answers.
 */
package brabenia.wherami.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.lbs.InstalledSite;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.utils.pathfinder.PathFinder;
import brabenia.wherami.uncategorized.NewLocationServiceController;
import brabenia.wherami.uncategorized.Path;

/**
 * Positioning and routing as the app runs them: NewLocationServiceController bound to the
 * LocationService for the stub site (G/F is area 9000, 1/F area 9001; a lift at (900,300) and an
 * escalator, for normal passage only, at (100,300) join them).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private Application app;
    private NewLocationServiceController controller;
    private ServiceController<LocationService> service;

    @Before
    public void startForTheStubSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Bluetooth on, as Wi-Fi is by default
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setState(BluetoothAdapter.STATE_ON);
        InstalledSite.install(app);
        PathFinder.getInstance().release();
        service = Robolectric.buildService(LocationService.class).create();
        // Robolectric performs no real bind, so bindService calls for this Intent receive the
        // binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), service.get().onBind(null));
        // The controller is a singleton shared by all tests, so it is reset before use.
        NewLocationServiceController.getInstance().reset();
        controller = NewLocationServiceController.getInstance();
        controller.startService(app);
        controller.initLocalization(InstalledSite.KEY);
        controller.startLocalization();
        // Runs work that the calls above posted to the main looper, such as the service connection
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        controller.stopLocalization();
        controller.stopService(app);
        // Lets stop and unbind work posted to the main looper run before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    /** Runs the app's loopers and threads until the controller has a position (or 100 s of its time pass). */
    private List<UserLocation> awaitPosition(Runnable eachSecond) throws InterruptedException {
        // Up to 200 rounds of 500 ms of looper time, which is 100 s of the app's clock; each round
        // also sleeps 100 ms of real time so that background threads can run.
        for (int i = 0; i < 200 && controller.getCurrentLocation() == null; i++) {
            // Only even rounds run it, so with 500 ms per round eachSecond runs once per second of
            // looper time.
            if (eachSecond != null && i % 2 == 0) {
                eachSecond.run();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        return controller.getCurrentLocation();
    }

    /** Waits until the service has read the site's data (regions, connectors, edges included). */
    private void awaitSiteRead() {
        // Only a live "FingerPrintCalculation" looper is idled, running the site reading queued on
        // it; other loopers are left alone.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("FingerPrintCalculation") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private Path await(Future<Path> future) throws InterruptedException {
        // Polls up to 200 times, idling the main looper and sleeping 50 ms each time, which is
        // about 10 s of real time.
        for (int i = 0; i < 200 && !future.hasData(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The Future must hold data even when no route exists, which the last test relies on.
        assertTrue("the route search answered", future.hasData());
        return future.getData();
    }

    private static ScanResult ap(String bssid, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.level = level;
        return r;
    }

    @Test
    public void wifiScanNearAFingerprintReportsItsFloorAndAPositionNearIt() throws Exception {
        // what is heard at the fingerprint point (300,300) on G/F
        List<ScanResult> scan = new ArrayList<>();
        // BSSIDs are in colon form, as ScanResult carries them; the levels are those heard at
        // (300,300), so the estimate must land within 10 units of that point.
        scan.add(ap("0a:1b:2c:3d:4e:01", -60));
        scan.add(ap("0a:1b:2c:3d:4e:02", -66));
        scan.add(ap("0a:1b:2c:3d:4e:03", -74));
        scan.add(ap("0a:1b:2c:3d:4e:04", -75));
        scan.add(ap("0a:1b:2c:3d:4e:05", -81));
        scan.add(ap("0a:1b:2c:3d:4e:06", -89));
        // From here on, the shadow WifiManager's getScanResults returns this list.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);

        List<UserLocation> here = awaitPosition(null);
        assertNotNull("a position is reported", here);
        assertEquals(9000, (int) here.get(0).getAreaId());
        assertEquals(300, here.get(0).getPoint().x, 10);
        assertEquals(300, here.get(0).getPoint().y, 10);
    }

    /** An iBeacon advertisement as LeScanner reads it: UUID at bytes 9-24, major and minor after it. */
    private static byte[] iBeacon(int major, int minor) {
        // Thirty bytes, all zero except the UUID and the two single bytes set below.
        byte[] record = new byte[30];
        String uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor take two bytes each after the UUID; only their low bytes, 26 and 28, are
        // set, which holds values up to 255.
        record[26] = (byte) major;
        record[28] = (byte) minor;
        return record;
    }

    @Test
    public void beaconsHeardPlaceTheUserAtTheLoudestBeacon() throws Exception {
        final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        List<UserLocation> here = awaitPosition(new Runnable() {
            @Override
            public void run() {
                // Every registered LeScanCallback receives both advertisements, once per second of
                // looper time, so readings keep arriving while the position is awaited.
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                    callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -60, iBeacon(2, 3));
                    callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:02"), -66, iBeacon(2, 2));
                }
            }
        });
        assertNotNull("a position is reported", here);
        // The test expects the louder beacon, major 2 and minor 3 at -60, to set the position:
        // area 9001 at (800,300).
        assertEquals(9001, (int) here.get(0).getAreaId());
        assertEquals(800, here.get(0).getPoint().x, 1);
        assertEquals(300, here.get(0).getPoint().y, 1);
    }

    /**
     * True when some point of the path is on the given area within 1 unit of (x,y) on each axis;
     * used to check which connector a route takes.
     */
    private static boolean passes(List<Location> path, int area, float x, float y) {
        for (Location l : path) {
            if (l.areaId == area && Math.abs(l.pts[0] - x) < 1 && Math.abs(l.pts[1] - y) < 1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void routeBetweenFloorsFollowsTheRegionsAndTakesTheConnectorTheOptionsAllow() throws Exception {
        // from a shop on G/F (the shops' region meets the corridor at x 200, 500, 800) to Ocean
        // Outfitters' entrance on 1/F
        Location from = new Location(9000, new float[]{300, 150});
        Location to = new Location(9001, new float[]{700, 250});
        // Routes need the regions, connectors and edges, so the site reading on the calculation
        // thread is finished first.
        awaitSiteRead();

        // This search passes false as the first flag and must avoid the lift at (900,300); the
        // second search passes false as the second flag and must take the lift, not the escalator.
        List<Location> noLift = await(controller.searchPath(from, to, false, true, true, false, true)).path.first;
        assertTrue(passes(noLift, 9000, 300, 150) && passes(noLift, 9001, 700, 250));
        assertTrue("leaves the shops through their door to the corridor", passes(noLift, 9000, 200, 250));
        // Both ends of the escalator at (100,300), on G/F and on 1/F.
        assertTrue(passes(noLift, 9000, 100, 300) && passes(noLift, 9001, 100, 300));
        assertTrue(!passes(noLift, 9000, 900, 300));

        List<Location> noEscalator = await(controller.searchPath(from, to, true, false, true, false, true)).path.first;
        assertTrue(passes(noEscalator, 9000, 900, 300) && passes(noEscalator, 9001, 900, 300));
        assertTrue(!passes(noEscalator, 9000, 100, 300));
    }

    @Test
    public void destinationWithNoPathEndsTheWait() throws Exception {
        // The site data is read first, so the search runs against loaded regions.
        awaitSiteRead();
        // area 3 has no regions
        Path none = await(controller.searchPath(new Location(9000, new float[]{200, 250}),
                new Location(3, new float[]{200, 250}), true, true, true, false, true));
        // With no route, the Future still answers, but its path is null.
        assertNull(none.path);
    }
}
