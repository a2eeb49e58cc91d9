package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.service.LocationService;
import garnenia.SiteManager;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertTrue;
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

    /** Serves the stub site under this key instead (the site list names the key, the image and Ref rows name its files). */
    public static void serveSiteAs(StubServerRule stub, String key) throws Exception {
        File root = stub.server.siteRoot();
        File site = new File(root, key);
        assertTrue(new File(root, "oceanterminal").renameTo(site));
        for (File f : new File[] {new File(root, "sites.json"), new File(site, "tables/imgs.json"), new File(site, "tables/refs.json")}) {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(f.toPath(), json.replace("\"oceanterminal\"", "\"" + key + "\"")
                    .replace("/oceanterminal/", "/" + key + "/").getBytes(StandardCharsets.UTF_8));
        }
        stub.server.reload();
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

    /** The manifest's launcher entry of this class, as the home screen starts it. */
    public static Intent launcher(String name) {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(name)) {
                return main.setClassName(app.getPackageName(), name);
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + name);
    }

    /** Runs the main looper for the given time, as nextStarted does. */
    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, for up to 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The result list of a search result or favourites screen, once it is filled. */
    public static ListView resultList(final Activity activity) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.result_lv);
                return list != null && list.getAdapter() != null;
            }
        });
        return (ListView) activity.findViewById(R.id.result_lv);
    }

    /** Starts the app from the launcher (a later run: the statement agreed) and opens the menu it reaches. */
    public static ActivityController<NewMenuActivity> startToMenu() throws Exception {
        open(launcher());
        return menu(nextStarted(30000));
    }

    /** Opens the menu as after a language change: no friendly reminder opens on top of it. */
    public static ActivityController<NewMenuActivity> menu(Intent intent) {
        return Robolectric.buildActivity(NewMenuActivity.class, intent.putExtra("restartAutoFollowTimer", true)).setup();
    }

    /** The menu's tile at this index (map, directory, facility, favourites, about, settings). */
    public static View tile(Activity menu, int index) {
        return ((ViewGroup) ((ViewGroup) menu.findViewById(R.id.menu)).getChildAt(index)).getChildAt(0);
    }

    /** The page a screen hands its web view as data, once it has (up to 5 s). */
    public static ShadowWebView.LoadDataWithBaseURL loaded(WebView webView) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
            if (data != null) {
                return data;
            }
            idleFor(50);
        }
        throw new AssertionError("nothing loaded");
    }

    /** The first text view under view that shows this text, or null. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A touch event of two fingers, at (x0, y0) and (x1, y1). */
    public static MotionEvent twoFingers(long down, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xy = {x0, y0, x1, y1};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
