/*
 * Declares an Activity subclass that adds no fields or methods of its own.
 */
package brabenia.wherami.demo;

import android.app.Activity;

public class SyncAndUpdateActivity extends Activity {
}
