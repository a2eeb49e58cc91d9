/*
 * Drives the app's start screens under Robolectric against the stub site server, the way a user
 * starting the app would. Each test opens a screen from the intent the previous one started, taps
 * where a user would, and waits on StartFlow.nextStarted for the next intent, with a limit in
 * milliseconds. After the run, the first test checks the files, the database rows and the server
 * requests the start job left behind. StartFlow.newProcess runs before every test, ahead of any
 * screen being opened.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.utils.DataPath;
import garnenia.SiteManager;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        StartFlow.newProcess();
    }

    @Test
    public void firstRunAgreesThenDownloadsTheSiteAndOpensTheMenu() throws Exception {
        // On a first run the launcher starts the agreement screen with info_type ASK_AGREEMENT and
        // finishes itself, so nothing is left behind it.
        Activity redirect = StartFlow.open(StartFlow.launcher());
        Intent agreement = StartFlow.nextStarted(5000);
        assertEquals(NewInfoActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(NewInfoActivity.InfoType.ASK_AGREEMENT, agreement.getSerializableExtra("info_type"));
        assertTrue(redirect.isFinishing());

        Activity info = StartFlow.open(agreement);
        // Tapping agree is the only step that moves the flow on to the init and update screen.
        info.findViewById(R.id.agree_btn).performClick();
        Intent init = StartFlow.nextStarted(5000);
        assertEquals(NewInitAndUpdateActivity.class.getName(), init.getComponent().getClassName());

        StartFlow.open(init);
        // The limit is 30 s here, against 5 s elsewhere, because this screen fetches the site
        // list, the site package and the table data from the stub before it starts the menu.
        Intent menu = StartFlow.nextStarted(30000);
        assertEquals(NewMenuActivity.class.getName(), menu.getComponent().getClassName());

        // The current site's key locates its files: the site list in the app's files dir, and an
        // image and a reference file under DataPath for that key.
        String key = SiteManager.getInstance().getCurrentSiteInfo().key;
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.json").isFile());
        assertTrue(new File(DataPath.getDataPath(key, "imgs/1/1")).isFile());
        assertTrue(new File(DataPath.getDataPath(key, "refs/9000/1/p_all.txt")).isFile());
        List<Facility> facilities = DBFacade.get(key).findAllByTable(Facility.class);
        // The facility table must hold exactly as many rows as the stub site's facilities query
        // returns with no filter, and the first row must have a readable name.
        assertEquals(stub.server.site(key).query("facilities", null, null).size(), facilities.size());
        assertNotNull(facilities.get(0).getPureName());
        assertTrue(NewLocationServiceController.getInstance().isServiceConnected());
        // The stats path is among the requests the stub server recorded during the run.
        assertTrue(stub.server.requests().contains("/oceanterminal/stats"));
    }

    @Test
    public void agreementScreenSavesItsStateBeforeAnySiteIsKnown() throws Exception {
        StartFlow.open(StartFlow.launcher());
        Intent agreement = StartFlow.nextStarted(5000);
        Bundle state = new Bundle();
        // The agreement screen is set up fresh and its state saved before any site has been
        // chosen, yet the bundle must still get a "Site Key" entry.
        Robolectric.buildActivity(NewInfoActivity.class, agreement).setup().saveInstanceState(state);
        assertTrue(state.containsKey("Site Key"));
    }

    @Test
    public void theOlderSplashLeftWhileItLoadsOpensNothingWhenTheLoadEnds() throws Exception {
        Activity splash = StartFlow.open(new Intent(RuntimeEnvironment.getApplication(), InitAndUpdateActivity.class));
        // Back is pressed on the older splash before its load ends; the load keeps running to 100
        // % progress.
        splash.onBackPressed();
        // the site has nothing to update once its package is in
        final ProgressBar progress = (ProgressBar) splash.findViewById(R.id.progress_bar);
        StartFlow.await(() -> progress.getProgress() == 100);
        // The extra 1500 ms lets any start that would follow the finished load take place before
        // the check.
        StartFlow.idleFor(1500);
        // A null next-started intent means the left splash opened no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
