/*
 * Checks the app's main menu under Robolectric against a stub server. Each setup resets process
 * state through StartFlow, stores the declaration flag and drives startup until the menu is
 * running. One test taps the six grid tiles and then the matching slide-menu entries, reads each
 * launched intent from StartFlow.nextStarted, and compares its target class and extras with one
 * shared table of expected screens. The other test feeds a settings result into a fresh menu and
 * checks that the menu restarts itself while the location service controller stays connected.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import brabenia.wherami.dataapi.utils.PreferenceUtils;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMenuActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Activity menu;

    /** Starts the app the usual way (a later run) and opens the menu it reaches. */
    @Before
    public void setUp() throws Exception {
        StartFlow.newProcess();
        // The flag is stored before startToMenu runs, so the start flow already sees it on its way
        // to the menu.
        PreferenceUtils.saveBooleanValue(RuntimeEnvironment.getApplication(), NewInfoActivity.DECLARE_ACTION_RECORD, true);
        menu = StartFlow.startToMenu().get();
    }

    /**
     * Returns only the class name of the next started intent, so the intent must be explicit; 2000
     * is the wait limit handed to StartFlow.nextStarted.
     */
    private static String clickAndGetTarget(View view) throws InterruptedException {
        view.performClick();
        Intent intent = StartFlow.nextStarted(2000);
        return intent.getComponent().getClassName();
    }

    @Test
    public void tilesAndSlideMenuOpenTheirScreens() throws Exception {
        ViewGroup table = (ViewGroup) menu.findViewById(R.id.menu);
        assertEquals(6, table.getChildCount());
        // Index i is both tile i and slide entry i; positions 1 and 2 open the same directory
        // screen and differ only in the parentId extra checked below.
        String[] targets = {NewMapActivity.class.getName(), NewNewDirectoryActivity.class.getName(),
                NewNewDirectoryActivity.class.getName(), DirectoryFavoriteListSlideMenuActivity.class.getName(),
                NewInfoActivity.class.getName(), NewSettingActivity.class.getName()};
        for (int i = 0; i < 6; i++) {
            StartFlow.tile(menu, i).performClick();
            Intent intent = StartFlow.nextStarted(2000);
            assertEquals(targets[i], intent.getComponent().getClassName());
            // Tile 2 is the directory opened at level 100016, and tile 4 is the info screen set to
            // ABOUT_US.
            if (i == 2) {
                assertEquals(100016, intent.getIntExtra("parentId", -1));
            } else if (i == 4) {
                assertEquals(NewInfoActivity.InfoType.ABOUT_US, intent.getSerializableExtra("info_type"));
            }
        }

        // The home entry of the slide menu is hidden while the menu itself is showing.
        assertEquals(View.GONE, menu.findViewById(R.id.slide_menu_home_btn).getVisibility());
        int[] entries = {R.id.slide_menu_map_btn, R.id.slide_menu_directory_btn, R.id.slide_menu_facility_btn,
                R.id.slide_menu_favorites_btn, R.id.slide_menu_about_us_btn, R.id.slide_menu_setting_btn};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(targets[i], clickAndGetTarget(menu.findViewById(entries[i])));
        }
        // None of the twelve launches finishes the menu.
        assertTrue(!menu.isFinishing());
    }

    @Test
    public void menuRebuiltAfterSettingsKeepsLocationServiceBound() throws Exception {
        // A separate menu instance, built through create, start and resume, so the result below is
        // not delivered to the one from setUp.
        ActivityController<NewMenuActivity> old = Robolectric.buildActivity(NewMenuActivity.class).setup();
        Intent result = new Intent().putExtra("myResult", 99);
        // A RESULT_OK for REQUEST_CODE makes the menu start a new NewMenuActivity; the extra value
        // 99 is arbitrary.
        shadowOf(old.get()).callOnActivityResult(NewMenuActivity.REQUEST_CODE, Activity.RESULT_OK, result);
        assertEquals(NewMenuActivity.class.getName(), StartFlow.nextStarted(2000).getComponent().getClassName());
        // The old menu is destroyed only after its replacement was started, and the service
        // binding must outlive that destruction.
        old.pause().stop().destroy();
        assertTrue(NewLocationServiceController.getInstance().isServiceConnected());
    }
}
