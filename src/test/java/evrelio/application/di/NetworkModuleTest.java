/*
 * Checks how NetworkModule queues usage events in Realm and sends them to the stub analytics
 * server in batches. Each batch is tagged with the token the server handed out at start-up. setUp
 * makes RxJava's io scheduler a trampoline so work runs inline, and tearDown resets RxJava and the
 * static OVERHEAD_LIMIT to 100. The tests show a batch leaving once the queue reaches
 * OVERHEAD_LIMIT events. One that is refused stays queued and goes with the next try.
 */
package evrelio.application.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.uncategorized.MyApplication;
import evrelio.ConstantValue;
import evrelio.LocationEngine;
import evrelio.application.SyncDataEvent;
import evrelio.model.realm.LogDataItem;
import stubserver.AnalyticsEndpoints;
import stubserver.StubServerRule;

/**
 * The usage log against the stub analytics server. The app starts once the server is up (lazy
 * application), and sends run on the calling thread, so a call has been answered when it returns.
 * Events are a few milliseconds apart: their date is the queue's primary key.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NetworkModuleTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        ConstantValue.OVERHEAD_LIMIT = 100;
    }

    /** Starts the app: MyApplication.onCreate registers it with the analytics server. */
    private static MyApplication start() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    private static List<LogDataItem> queued() {
        // Whatever is still waiting in the Realm queue, that is, not yet sent.
        return Realm.getDefaultInstance().where(LogDataItem.class).findAll();
    }

    @Test
    public void menuTapAndSearchGoToTheServerEncryptedWithTheKeyItHandedOut() throws Exception {
        MyApplication app = start();
        // The first request the stub sees is the app-info registration.
        assertEquals("/requestAppInfo?name=loc", stub.server.requests().get(0));
        assertEquals(1, stub.analytics.keys().size());
        String token = stub.analytics.keys().keySet().iterator().next();
        // With a limit of 2, the first event waits in the queue and the second sends both.
        ConstantValue.OVERHEAD_LIMIT = 2;

        // The menu's map tile, then a search result picked, as those screens log them.
        app.getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_map", "en"));
        // Nothing is sent after the first event alone.
        assertEquals(0, stub.analytics.batches().size());
        Thread.sleep(5);
        Facility facility = new Facility();
        facility.setAreaID(9003);
        facility.setLogoLocX(120.5f);
        facility.setLogoLocY(80f);
        app.getNetworkModule().syncDataToServer(facility, SyncDataEvent.SEARCH_EVENT, null);

        assertEquals(1, stub.analytics.batches().size());
        AnalyticsEndpoints.Batch batch = stub.analytics.batches().get(0);
        assertEquals(token, batch.token);
        // The batch body carries the app id, the user id stored in the myPref preferences, the
        // source and the version.
        assertEquals("YOUR_APP_ID", batch.body.get("appid").getAsString());
        assertEquals(app.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("user_id", null),
                batch.body.get("uid").getAsString());
        assertEquals("Android", batch.body.get("source").getAsString());
        assertEquals("1.0", batch.body.get("version").getAsString());
        assertEquals(2, batch.events.size());
        JsonObject tap = batch.events.get(0).getAsJsonObject();
        assertEquals("ON_CLICK_EVENT", tap.get("event").getAsString());
        // The map tile's "en" string is logged as the option "Map".
        assertEquals("Map", tap.get("options").getAsString());
        assertEquals("en", tap.get("language").getAsString());
        JsonObject search = batch.events.get(1).getAsJsonObject();
        assertEquals("SEARCH_EVENT", search.get("event").getAsString());
        // A search event carries the facility's area and logo position, and no options, since none
        // was passed.
        assertEquals(9003, search.get("area").getAsInt());
        assertEquals(120.5f, search.get("x").getAsFloat(), 0f);
        assertEquals(80f, search.get("y").getAsFloat(), 0f);
        assertFalse(search.has("options"));
        // Events are removed from the queue once they have been sent.
        assertEquals(0, queued().size());
    }

    @Test
    public void batchSentBeforeTheTokenCameIsRefusedStaysQueuedAndGoesWithTheNextTry() throws Exception {
        // The registration started at start-up is still on its way.
        TestScheduler registration = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> registration);
        MyApplication app = start();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ConstantValue.OVERHEAD_LIMIT = 1;

        app.getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, "Map");
        assertEquals(1, stub.analytics.batches().size());
        // Sent before any token, the batch arrives with null events, and the event stays queued.
        assertNull(stub.analytics.batches().get(0).events);
        assertEquals(1, queued().size());

        // Running the held registration delivers the token.
        registration.triggerActions();
        Thread.sleep(5);
        app.getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, "Directory");

        assertEquals(2, stub.analytics.batches().size());
        JsonArray events = stub.analytics.batches().get(1).events;
        // The refused Map event goes along with the new Directory event, oldest first.
        assertEquals(Arrays.asList("Map", "Directory"),
                Arrays.asList(events.get(0).getAsJsonObject().get("options").getAsString(),
                        events.get(1).getAsJsonObject().get("options").getAsString()));
        assertEquals(0, queued().size());
    }

    @Test
    public void locationUpdateWithinFiveSecondsIsQueuedOnlyInAnotherArea() throws Exception {
        NetworkModule module = start().getNetworkModule();
        // As LocationService logs each position it computes.
        module.syncDataToServer(new LocationEngine.Location(9003, 1f, 1f), SyncDataEvent.ON_LOCATION_UPDATED_EVENT, "");
        Thread.sleep(5);
        module.syncDataToServer(new LocationEngine.Location(9003, 2f, 2f), SyncDataEvent.ON_LOCATION_UPDATED_EVENT, "");
        Thread.sleep(5);
        module.syncDataToServer(new LocationEngine.Location(9004, 2f, 2f), SyncDataEvent.ON_LOCATION_UPDATED_EVENT, "");

        List<LogDataItem> items = queued();
        // Only the first update and the one in the other area are queued; with the limit at 100,
        // nothing is sent.
        assertEquals(2, items.size());
        assertEquals(1f, items.get(0).getX(), 0f);
        assertEquals(9004, items.get(1).getArea());
    }
}
