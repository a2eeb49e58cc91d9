package brabenia.wherami.common.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import brabenia.wherami.common.R;
import brabenia.wherami.common.application.BaseApplication;
import brabenia.wherami.common.ui.widget.base.MyAlertTextDialog;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Area;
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

    private static Area area(int id, String name) {
        Area area = new Area();
        area.setId(id);
        area.setName(name);
        return area;
    }

    @Test
    public void floorPanelListsTheFloorsAndReportsTheTappedOne() {
        FloorSelectPanel panel = new FloorSelectPanel(context);
        final Area[] picked = new Area[1];
        panel.setOnFloorSelectedListener(new FloorSelectPanel.OnFloorSelectedListener() {
            @Override
            public void onFloorSelected(Area area) {
                picked[0] = area;
            }
        });
        Area ground = area(1, "{\"en\":\"G/F\"}"), first = area(2, "{\"en\":\"1/F\"}");
        panel.setFloors(Arrays.asList(ground, first));

        ListView list = (ListView) panel.findViewById(R.id.listview);
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("1/F", row.getText().toString());
        list.performItemClick(row, 1, 0);
        assertSame(first, picked[0]);
        assertSame(first, panel.getSelectedFloor());
    }

    @Test
    public void routePanelSwitchesBetweenNormalAndAccessibleRoutes() {
        NewNewNavigationView navigation = new NewNewNavigationView(context, null);
        assertFalse(navigation.isDisableOn());
        assertTrue(navigation.isEscalatorOn() && navigation.isStairOn());

        navigation.findViewById(R.id.disable_bt).performClick();
        assertTrue(navigation.isDisableOn() && navigation.isLiftOn());
        assertFalse(navigation.isEscalatorOn() || navigation.isStairOn());

        navigation.findViewById(R.id.normal_bt).performClick();
        assertFalse(navigation.isDisableOn());
        assertTrue(navigation.isEscalatorOn() && navigation.isStairOn());
    }

    @Test
    public void searchHistoryShowsTheSavedQueriesNewestFirst() {
        QueryHistoryView history = new QueryHistoryView(context, null);
        history.saveHistory("Gate 1 ");
        history.saveHistory("Gate 2");
        history.updateList("");
        assertEquals(View.VISIBLE, history.getVisibility());

        // A new view reads them back from the history file.
        ListView list = (ListView) new QueryHistoryView(context, null).findViewById(R.id.history_lv);
        assertEquals("Gate 2", list.getAdapter().getItem(0));
        assertEquals("Gate 1", list.getAdapter().getItem(1));
    }

    @Test
    public void alertDialogShowsItsMessage() {
        MyAlertTextDialog dialog = new MyAlertTextDialog(context);
        dialog.setMessage("Download failed");
        dialog.show();
        assertEquals("Download failed", ((TextView) dialog.findViewById(R.id.simple_tv)).getText().toString());
    }
}
