/*
 * Builds the shared widgets directly from the application context and drives them the way screens
 * do. setUp initialises Global and the language controller before each test builds any widget. One
 * test toggles the route panel between its normal and accessible modes, checking which kinds of
 * route link are on. The other saves queries in the search history and reads them back through a
 * freshly built view.
 */
package brabenia.wherami.common.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import brabenia.wherami.common.R;
import brabenia.wherami.common.application.BaseApplication;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.language.LanguageController;
import garnenia.NewNewNavigationView;

/**
 * The common widgets that the app's screens use, inflated from their layouts and driven the way
 * those screens drive them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class CommonWidgetsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Global.init(context);
        LanguageController.setContext(context);
    }

    @Test
    public void routePanelSwitchesBetweenNormalAndAccessibleRoutes() {
        NewNewNavigationView navigation = new NewNewNavigationView(context, null);
        assertFalse(navigation.isDisableOn());
        assertTrue(navigation.isEscalatorOn() && navigation.isStairOn());

        // Choosing the accessible route turns the lift on and both the escalator and the stairs
        // off.
        navigation.findViewById(R.id.disable_bt).performClick();
        assertTrue(navigation.isDisableOn() && navigation.isLiftOn());
        assertFalse(navigation.isEscalatorOn() || navigation.isStairOn());

        // Going back to the normal route restores the escalator and the stairs and clears
        // accessible mode.
        navigation.findViewById(R.id.normal_bt).performClick();
        assertFalse(navigation.isDisableOn());
        assertTrue(navigation.isEscalatorOn() && navigation.isStairOn());
    }

    @Test
    public void searchHistoryShowsTheSavedQueriesNewestFirst() {
        QueryHistoryView history = new QueryHistoryView(context, null);
        // The trailing space in "Gate 1 " is gone when it is read back, so the saved query is
        // trimmed.
        history.saveHistory("Gate 1 ");
        history.saveHistory("Gate 2");
        // Updating with empty text makes the view visible when there is saved history.
        history.updateList("");
        assertEquals(View.VISIBLE, history.getVisibility());

        // A new view reads them back from the history file.
        ListView list = (ListView) new QueryHistoryView(context, null).findViewById(R.id.history_lv);
        // The query saved last comes first in the list.
        assertEquals("Gate 2", list.getAdapter().getItem(0));
        assertEquals("Gate 1", list.getAdapter().getItem(1));
    }
}
