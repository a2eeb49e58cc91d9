/*
 * Holds app-wide preference keys, mutable flags and two TextView helpers. isLargeTextEnabled reads
 * the enlarge-text flag from private shared preferences. resizeTextView scales a view's text by
 * multiplier once and records the view in a weak set so later calls skip it. fixWordWrapping waits
 * for layout, then moves a parenthesised suffix onto its own line when the wrap splits it.
 */
package evrelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class provides constant values.
 *
 */

public class ConstantValue {

    public static final String TAG = "ConstantValue";
    public static String BASE_URL = "https://api.example"; // Site URL
    public static final String API_KEY = "YOUR_API_KEY"; // site specific
    public static final String log_data = "log_data";
    public static final String appid = "appid";
    public static final String uid = "uid";

    // Toggle debug mode
    public static boolean debug = false; // Is debug mode enable?

    public static int OVERHEAD_LIMIT = 100;

    // Enable/Disable filter
    public static boolean setFilter = true;
    public static boolean carouselMode = true;
    // Weakly held, so a view of a destroyed screen can be freed.
    private static Set<TextView> tvList = Collections.newSetFromMap(new WeakHashMap<TextView, Boolean>());
    /**
     * Factor applied by resizeTextView, so 14sp text becomes 21sp.
     */
    public static float multiplier = 1.5f;

    public static final String SETTINGS_PREFERENCES = "SETTINGS_PREFERENCES";
    public static final String SETTINGS_ENLARGE_TEXT = "SETTINGS_ENLARGE_TEXT";
    public static final String SETTINGS_DESTINATION_ID = "SETTINGS_DESTINATION_ID";
    public static final String SETTINGS_DESTINATION_TITLE = "SETTINGS_DESTINATION_TITLE";
    public static final String SETTINGS_DESTINATION_X = "SETTINGS_DESTINATION_X";
    public static final String SETTINGS_DESTINATION_Y = "SETTINGS_DESTINATION_Y";
    public static final String APPENDER = "|";

    public static boolean isLargeTextEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        // Returns false when the key has never been written.
        return preferences.getBoolean(SETTINGS_ENLARGE_TEXT, false);
    }

    public static void resizeTextView(Context context, TextView textView) {
        if (!tvList.contains(textView)) {
            // getTextSize is in pixels, so dividing by scaledDensity gives sp before scaling; for
            // example 28px at scaledDensity 2 is 14sp, times 1.5 gives 21sp. Without the set
            // check, repeat calls would compound to 31.5sp and beyond.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (textView.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity) * multiplier);
            tvList.add(textView);
            Log.d(TAG, "tvList collection size is now at: " + tvList.size());
        }
    }

    public static void fixWordWrapping(final TextView textView) {
        // Posted so it runs after layout, when getLineCount and getLayout reflect the current
        // text.
        textView.post(new Runnable() {
            @Override
            public void run() {
                // Acts only when the text wraps, has "(" after index 0, and the first line holds
                // "(" while the second holds ")", meaning the bracketed part was split across
                // lines.
                if (textView.getLineCount() > 1
                        && textView.getText().toString().indexOf("(") > 0
                        && textView.getText().subSequence(textView.getLayout().getLineStart(0), textView.getLayout().getLineEnd(0)).toString().contains("(")
                        && textView.getText().subSequence(textView.getLayout().getLineStart(1), textView.getLayout().getLineEnd(1)).toString().contains(")")) {
                    // Keeps text up to two characters before "(", dropping the one before it, then
                    // adds a newline and the bracketed rest, so "Gate A (North)" becomes "Gate A"
                    // and "(North)" on separate lines.
                    textView.setText(textView.getText().toString().substring(0, textView.getText().toString().indexOf("(") - 1) + "\n" + textView.getText().toString().substring(textView.getText().toString().indexOf("(")));
                    Log.d("JOHNDOE", "Johndoe line1: " + textView.getText().subSequence(textView.getLayout().getLineStart(0), textView.getLayout().getLineEnd(0)).toString());
                    Log.d("JOHNDOE", "Johndoe line2: " + textView.getText().subSequence(textView.getLayout().getLineStart(1), textView.getLayout().getLineEnd(1)).toString());
                }
            }
        });
    }
}
