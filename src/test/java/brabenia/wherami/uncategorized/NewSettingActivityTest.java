/*
 * Tests the settings screen as the menu opens it, against a stub server that AppPagesServer also
 * routes for app pages. openSettings taps the menu's sixth tile and builds NewSettingActivity from
 * the launched intent. choose clicks a settings row, picks an item in the latest alert dialog,
 * hands the finished settings screen's result back to the menu, and returns the menu that restarts
 * in its place, so each choice is checked on a new menu. assertTileLabels compares each tile's
 * label with the string resource whose name ends in the given language key. The tests cover
 * switching language and back, large text, the site language chooser, and a site table whose langs
 * entry is rewritten as a list.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import evrelio.ConstantValue;
import stubserver.AppPagesServer;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSettingActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test from StartFlow.startToMenu; nothing carries it from one test to the next.
     */
    private ActivityController<NewMenuActivity> menu;

    @Before
    public void setUp() throws Exception {
        // Routing is added before the process reset, so the app pages are served from the first
        // request.
        AppPagesServer.route(stub.server);
        StartFlow.newProcess();
        PreferenceUtils.saveBooleanValue(app, NewInfoActivity.DECLARE_ACTION_RECORD, true);
    }

    private static TextView label(Activity menu, int index) {
        return (TextView) StartFlow.tile(menu, index).findViewById(R.id.name);
    }

    /** Taps the menu's settings tile and opens the settings screen it asks for. */
    private static ActivityController<NewSettingActivity> openSettings(Activity menu) throws Exception {
        // Tile 5 is the settings tile, the last of the six.
        StartFlow.tile(menu, 5).performClick();
        Intent intent = StartFlow.nextStarted(2000);
        assertEquals(NewSettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewSettingActivity.class, intent).setup();
    }

    /** Picks an entry of the settings row's dialog and hands the screen's result to the menu, which rebuilds itself. */
    private static ActivityController<NewMenuActivity> choose(ActivityController<NewMenuActivity> menu, int row, int item)
            throws Exception {
        ActivityController<NewSettingActivity> settings = openSettings(menu.get());
        settings.get().findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Choosing a dialog item finishes the settings screen at once.
        assertTrue(settings.get().isFinishing());
        // Robolectric finds the request code by matching this intent against the ones the menu
        // started for a result, so it has to match the intent the settings tile sent.
        shadowOf(menu.get()).receiveResult(new Intent(menu.get(), NewSettingActivity.class),
                shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        Intent rebuilt = StartFlow.nextStarted(2000);
        assertEquals(NewMenuActivity.class.getName(), rebuilt.getComponent().getClassName());
        // The old menu finishes itself once it has started its replacement.
        assertTrue(menu.get().isFinishing());
        // The restart intent is turned into a running menu controller, which the caller uses for
        // the next choice.
        return StartFlow.menu(rebuilt);
    }

    private void assertTileLabels(Activity menu, String lan) {
        int[] names = {R.string.oceanterminal_tab_map_en, R.string.oceanterminal_tab_directory_en,
                R.string.oceanterminal_tab_facility_en, R.string.favorites_menu_item_label_en,
                R.string.oceanterminal_tab_about_us_en, R.string.oceanterminal_tab_setting_en};
        for (int i = 0; i < names.length; i++) {
            // For example, with lan "zh" the entry name "oceanterminal_tab_map_en" becomes
            // "oceanterminal_tab_map_zh". Only a trailing "_en" is replaced, so "zh_cn" gives
            // "..._zh_cn".
            String key = app.getResources().getResourceEntryName(names[i]).replaceAll("_en$", "_" + lan);
            // getIdentifier returns 0 when no such string exists, and getString(0) then throws,
            // failing the test.
            int id = app.getResources().getIdentifier(key, "string", app.getPackageName());
            assertEquals(app.getString(id), label(menu, i).getText().toString());
        }
    }

    @Test
    public void choosingChineseRelabelsTheMenuThenEnglishAgain() throws Exception {
        menu = StartFlow.startToMenu();
        assertTileLabels(menu.get(), "en");
        ActivityController<NewSettingActivity> settings = openSettings(menu.get());
        // Reads what the terms WebView was last given through loadDataWithBaseURL.
        ShadowWebView.LoadDataWithBaseURL terms = StartFlow.loaded((WebView) settings.get().findViewById(R.id.terms_and_conditions));
        assertEquals(app.getString(R.string.setting_declare_statement_link_en), terms.baseUrl);
        // The HTML must be the stub file's exact contents, read as UTF-8 relative to the working
        // directory.
        assertEquals(new String(Files.readAllBytes(new File("stubs/site/app/terms_en.html").toPath()), StandardCharsets.UTF_8),
                terms.data);

        // Dialog item 2 selects Chinese and item 0 (at 508) English, as the language assertions
        // confirm.
        ActivityController<NewMenuActivity> chinese = choose(menu, R.id.ll_switch_language_text_view, 2);
        assertEquals("zh", LanguageController.getLanguage());
        assertTileLabels(chinese.get(), "zh");

        ActivityController<NewMenuActivity> english = choose(chinese, R.id.ll_switch_language_text_view, 0);
        assertEquals("en", LanguageController.getLanguage());
        assertTileLabels(english.get(), "en");
    }

    @Test
    public void largeTextChoiceEnlargesTheLabelsAndIsKept() throws Exception {
        menu = StartFlow.startToMenu();
        // The label size is captured before the switch, to compare against after the rebuild.
        float small = label(menu.get(), 0).getTextSize();
        ActivityController<NewMenuActivity> rebuilt = choose(menu, R.id.ll_switch_large_text, 1);
        assertTrue(ConstantValue.isLargeTextEnabled(app));
        // After the switch the size is the old size times ConstantValue.multiplier, within half a
        // pixel.
        assertEquals(small * ConstantValue.multiplier, label(rebuilt.get(), 0).getTextSize(), 0.5f);

        // A settings screen opened from the rebuilt menu shows the large-text value, so the choice
        // was kept.
        TextView value = (TextView) openSettings(rebuilt.get()).get().findViewById(R.id.tv_switch_text_size_value);
        assertEquals(app.getString(R.string.large_en), value.getText().toString());

        rebuilt = choose(rebuilt, R.id.ll_switch_large_text, 0);
        assertFalse(ConstantValue.isLargeTextEnabled(app));
        assertEquals(small, label(rebuilt.get(), 0).getTextSize(), 0.5f);
    }

    @Test
    public void siteLanguageChosenInSettingsRelabelsTheMenuOnReturn() throws Exception {
        menu = StartFlow.startToMenu();
        ActivityController<NewSettingActivity> settings = openSettings(menu.get());
        LinearLayout chooser = (LinearLayout) settings.get().findViewById(R.id.lang_chooser);
        // Polls for up to five seconds of wall time, idling 50 at a time, because the chooser
        // fills in after setup.
        for (long end = System.currentTimeMillis() + 5000; chooser.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            StartFlow.idleFor(50);
        }
        // the site's languages by key (en, zh, zh_cn), a divider between each two
        assertEquals(5, chooser.getChildCount());
        TextView simplified = (TextView) ((ViewGroup) chooser.getChildAt(4)).getChildAt(0);
        assertEquals("简体", simplified.getText().toString());
        // The default label stays invisible while the chooser has entries.
        assertEquals(View.INVISIBLE, settings.get().findViewById(R.id.default_lang).getVisibility());

        // The click changes the language right away and restarts the settings screen, whose
        // language label then reads zh_cn.
        simplified.performClick();
        assertEquals("zh_cn", LanguageController.getLanguage());
        Intent again = StartFlow.nextStarted(2000);
        assertEquals(NewSettingActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(settings.get().isFinishing());
        TextView label = (TextView) Robolectric.buildActivity(NewSettingActivity.class, again).setup().get()
                .findViewById(R.id.tv_switch_language_label);
        assertEquals(app.getString(R.string.language_zh_cn), label.getText().toString());

        // Pausing and resuming the menu makes it notice the change and start a rebuilt menu.
        menu.pause().resume();
        Intent rebuilt = StartFlow.nextStarted(2000);
        assertEquals(NewMenuActivity.class.getName(), rebuilt.getComponent().getClassName());
        assertTileLabels(StartFlow.menu(rebuilt).get(), "zh_cn");
    }

    @Test
    public void siteLanguagesThatCannotBeReadLeaveTheDefaultLabel() throws Exception {
        // Edits the sites table in the stub server's root so that the app receives a different
        // langs entry.
        File sites = new File(stub.server.siteRoot(), "oceanterminal/tables/sites.json");
        String table = new String(Files.readAllBytes(sites.toPath()), StandardCharsets.UTF_8);
        // The regex matches the first "langs" object up to its first closing brace, so it expects
        // no nested braces, and it swaps that object for a JSON array.
        Files.write(sites.toPath(), table.replaceFirst("\"langs\": \\{[^}]*}", "\"langs\": [\"en\", \"zh\"]")
                .getBytes(StandardCharsets.UTF_8));
        // Reloading makes the server serve the edited table before the app starts.
        stub.server.reload();
        menu = StartFlow.startToMenu();

        NewSettingActivity settings = openSettings(menu.get()).get();
        TextView defaultLabel = (TextView) settings.findViewById(R.id.default_lang);
        // Polls until the default label is shown, for at most five seconds.
        for (long end = System.currentTimeMillis() + 5000; defaultLabel.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            StartFlow.idleFor(50);
        }
        assertEquals(View.VISIBLE, defaultLabel.getVisibility());
        assertEquals("Eng", defaultLabel.getText().toString());
        // With the langs table rewritten this way, the chooser stays empty and only the default
        // "Eng" label appears.
        assertEquals(0, ((ViewGroup) settings.findViewById(R.id.lang_chooser)).getChildCount());
    }
}
