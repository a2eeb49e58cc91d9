/*
 * Declares an Android activity with no members, inheriting all Activity behavior.
 */
package brabenia.wherami.activity;

import android.app.Activity;

public class MainActivity extends Activity {}
