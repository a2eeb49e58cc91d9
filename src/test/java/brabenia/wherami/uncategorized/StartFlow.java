package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.service.LocationService;
import garnenia.SiteManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app's screens one after another as a user would, under Robolectric,
 * against the stub site server. Each test is a fresh app process, so the process-wide caches that
 * name the previous test's files are emptied first.
 */
public class StartFlow {

    /** Empties the app's process-wide caches and lets binding the location service reach the real service. */
    public static void newProcess() throws Exception {
        ((Map<?, ?>) field(DBFacade.class, "instances").get(null)).clear();
        ((Map<?, ?>) field(RequestFacade.class, "imgPaths").get(null)).clear();
        field(NewLocationServiceController.class, "instance").set(null, null);
        Object siteManager = SiteManager.getInstance();
        for (String name : new String[] {"sites", "currentSiteInfo", "currentSiteData"}) {
            field(SiteManager.class, name).set(siteManager, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), service.onBind(null));
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time (the app's timers are real
     * threads), until the app starts an activity; returns its intent, or null after timeoutMs.
     */
    public static Intent nextStarted(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The launcher's intent, as the home screen sends it. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Runs the main looper for the given time, as nextStarted does. */
    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
