/*
 * Checks that course query history stores each code once, even after the same text has been saved
 * to the place query history. Saving COMP1001, MATH2010 and then COMP1001 again must leave a list
 * of exactly MATH2010 followed by COMP1001.
 */
package brabenia.wherami.common.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import brabenia.wherami.common.application.BaseApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class FileUtilTest {

    @Test
    public void courseHistoryKeepsEachCodeOnceWhateverThePlaceHistoryHolds() {
        Context context = RuntimeEnvironment.getApplication();
        FileUtil.saveQueryHistory(context, "COMP1001");

        FileUtil.saveQueryCourseHistory(context, "COMP1001");
        FileUtil.saveQueryCourseHistory(context, "MATH2010");
        FileUtil.saveQueryCourseHistory(context, "COMP1001");

        assertEquals(Arrays.asList("MATH2010", "COMP1001"), FileUtil.getQueryCourseHistoryList(context));
    }
}
