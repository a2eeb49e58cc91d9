/*
 * Checks how LanguageController looks up strings by name against the current language, the system
 * locale and English.
 */
package brabenia.wherami.dataapi.language;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Strings read by name from res/values/strings_language.xml. facility_share_from_wherami has only
 * _en and _zh, so it falls back in zh_cn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageControllerTest {

    private Locale systemLocale;

    @Before
    public void setUp() {
        // The default locale is saved here and put back after each test, because the test changes
        // it.
        systemLocale = Locale.getDefault();
        LanguageController.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    /** In turn: the system's language and country, its language alone, English, then nothing. */
    @Test
    public void missingStringFallsBackToTheSystemLanguageThenEnglish() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // ja has no search string, so the zh_CN system locale supplies it.
        LanguageController.changeCurrentLanguage("ja");
        assertEquals("搜索", LanguageController.getString("search"));

        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        LanguageController.changeCurrentLanguage("zh_cn");
        // zh_cn lacks this string and so does zh_TW, so the system language alone, zh, gives it.
        assertEquals("分享自海運大廈", LanguageController.getString("facility_share_from_wherami"));

        Locale.setDefault(Locale.FRANCE);
        // For France neither fr_FR nor fr has the string, so English supplies it.
        assertEquals("Shared from Ocean Terminal", LanguageController.getString("facility_share_from_wherami"));

        // An unknown key ends the chain with an empty string.
        assertEquals("", LanguageController.getString("no_such_key"));
    }
}
