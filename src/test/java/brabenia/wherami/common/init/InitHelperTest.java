/*
 * Runs InitHelper against a stub HTTP server and records each listener callback and UI error
 * callback as a short string in events. run builds a new helper for the globals URL and starts it.
 * It then waits until "finish" or "paused" appears, so each test can assert on the exact order of
 * callbacks and on whether sites.json was saved. The tests cover three cases: a failed download
 * with no saved site list, which pauses until finishErrorHandling is called; a failed download
 * with a saved list, which carries on; and a clear step that removes old files and one preference
 * only on the first run.
 */
package brabenia.wherami.common.init;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.uncategorized.StartFlow;
import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitHelperTest {
    private static final String DC_HOSTS = "https://globals.datacenter.example/globals/dc_hosts";

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private InitHelper helper;

    @Before
    public void setUp() throws Exception {
        StartFlow.newProcess();
    }

    /**
     * Each call replaces the helper field, so finishErrorHandling later acts on the most recent
     * run.
     */
    private InitHelper run() throws InterruptedException {
        helper = new InitHelper(app, DC_HOSTS, new InitHelper.OnInitHelperListener() {
            public void onStart() { events.add("start"); }
            public void onFinish() { events.add("finish"); }
            public void onPaused() { events.add("paused"); }
            public void onResume() { events.add("resume"); }
            public void onStop() { events.add("stop"); }
        }, new InitHelper.OnGeneralHandleErrorInUIListener() {
            public void execute(InitHelper.ErrorJob errorJob) { events.add("error " + errorJob); }
        });
        helper.execute();
        waitFor("finish", "paused");
        return helper;
    }

    /**
     * There are up to 500 rounds of idling 20 ms each. Once any of the given events is seen, it
     * idles 50 ms more so that callbacks right behind it are also recorded. If none arrives, it
     * returns quietly and the assertions that follow report the failure.
     */
    private void waitFor(String... any) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            StartFlow.idleFor(20);
            for (String e : any) {
                if (events.contains(e)) {
                    StartFlow.idleFor(50);
                    return;
                }
            }
        }
    }

    private File sites() {
        return new File(app.getFilesDir(), "sites.json");
    }

    @Test
    public void failedDownloadWithoutSavedListPausesForTheUserThenRetries() throws Exception {
        // With the server down and no sites.json, the download error is reported and the helper
        // pauses instead of finishing.
        stub.server.stop();
        run();
        assertEquals("[start, error DOWNLOAD_NEW_SITE_CONFIG, paused]", events.toString());
        assertFalse(sites().exists());

        // The server comes back on ports 443 and 80 before the helper is told the error is
        // handled. The resumed run can then download the list and finish.
        stub.server.start(443, 80);
        helper.finishErrorHandling();
        waitFor("finish");
        assertEquals("[start, error DOWNLOAD_NEW_SITE_CONFIG, paused, resume, finish]", events.toString());
        assertTrue(sites().isFile());
    }

    @Test
    public void failedDownloadWithSavedListGoesOn() throws Exception {
        // The first run saves sites.json. Clearing events then leaves only the second run's
        // callbacks to check.
        run();
        events.clear();
        stub.server.stop();
        run();
        // With a saved list, the failed download raises no error callback and no pause.
        assertEquals("[start, finish]", events.toString());
        assertTrue(sites().isFile());
    }

    @Test
    public void newClearTimeClearsOldDataOnceKeepingPreferences() throws Exception {
        File old = new File(app.getFilesDir(), "old.txt");
        Files.write(old.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // One preference is cleared by the run and the other is kept, as the assertions below
        // check.
        PreferenceUtils.saveBooleanValue(app, "package_dowloaded_oceanterminal", true);
        PreferenceUtils.saveBooleanValue(app, "declare_action_record", true);
        run();
        assertFalse(old.exists());
        assertFalse(PreferenceUtils.getBooleanValue(app, "package_dowloaded_oceanterminal", false));
        assertTrue(PreferenceUtils.getBooleanValue(app, "declare_action_record", false));

        // The file is written again after the first run. It survives the second run, which shows
        // the clearing happens only once.
        Files.write(old.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        events.clear();
        run();
        assertTrue(old.exists());
    }
}
