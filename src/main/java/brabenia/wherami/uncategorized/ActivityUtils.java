/*
 * Static helpers that start or finish an activity and then call overridePendingTransition(0, 0),
 * so the change shows no animation. The override call comes right after the start or finish, which
 * is where it takes effect.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtils {
    private ActivityUtils() {}

    public static void startActivityWithoutTransition(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startActivityForResultWithoutTransition(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    public static void finishWithoutTransition(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

}
