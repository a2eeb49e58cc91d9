/*
 * Checks that a welcome screen built on AWelcomeActivity starts the screen named by
 * getActivityJumpTo after its delay, and starts nothing if the user leaves first. Welcome leaves
 * the other hooks empty and names a plain Activity as its target.
 */
package brabenia.wherami.common.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import brabenia.wherami.common.application.BaseApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AWelcomeActivityTest {

    /** A welcome screen as an app makes one: it opens a plain screen after its delay. */
    public static class Welcome extends AWelcomeActivity {
        protected void initViews() {
        }

        public void handleIntent(Intent intent) {
        }

        public void initData() {
        }

        public Class<?> getActivityJumpTo() {
            return Activity.class;
        }
    }

    @Test
    public void aWelcomeScreenOpensItsNextScreenAfterTheDelayUnlessLeftFirst() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Advancing the main looper by 2000 ms runs the delayed start, as long as the welcome
        // delay is at most that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Activity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        Welcome left = Robolectric.buildActivity(Welcome.class).setup().get();
        // Back is pressed before the delay runs out, so the same 2000 ms must pass without any
        // screen being started.
        left.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(left).getNextStartedActivity());
    }
}
