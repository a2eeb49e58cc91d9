/*
 * Checks that SlideTabView shows each page once in its pager and that tapping a tab name turns to
 * that page. The view is built with two text-view pages, two tab names and the selected and
 * unselected colours. It then gets an adapter over the same pages and is attached to an activity
 * so it can lay out.
 */
package brabenia.wherami.common.ui.widget.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import brabenia.wherami.common.R;
import brabenia.wherami.common.application.BaseApplication;
import brabenia.wherami.common.ui.adapter.ViewPagerAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class SlideTabViewTest {

    @Test
    public void pagesAreShownOnceAndATabTapTurnsToItsPage() {
        // The course schedule screen builds the tabs with its pages, then sets an adapter of them.
        Context context = RuntimeEnvironment.getApplication();
        // The same list of pages goes both to the view and to its adapter. A page count of two in
        // the pager below therefore shows that no page was added twice.
        ArrayList<View> pages = new ArrayList<View>(Arrays.<View>asList(new TextView(context), new TextView(context)));
        SlideTabView tabs = new SlideTabView(context, pages,
                new ArrayList<String>(Arrays.asList("Search", "Mine")), Color.WHITE, Color.GRAY);
        tabs.setAdapter(new ViewPagerAdapter(context, pages));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching the view to an activity and idling the looper lets layout and page creation
        // run before the checks.
        activity.setContentView(tabs);
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
        assertEquals(2, pager.getChildCount());
        ((ViewGroup) tabs.findViewById(R.id.tab_names_layout)).getChildAt(1).performClick();
        // The tap on the second tab name must move the pager to index 1.
        assertEquals(1, pager.getCurrentItem());
    }
}
