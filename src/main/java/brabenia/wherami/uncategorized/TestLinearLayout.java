/*
 * LinearLayout that behaves like the standard one. For each child it measures with margins, it
 * also logs the parent's width spec and the width already used, then measures as usual.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class TestLinearLayout extends LinearLayout {
    public TestLinearLayout(Context context) {
        super(context);
    }

    public TestLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TestLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // The mode is logged as its raw int, e.g. EXACTLY prints 1073741824 and AT_MOST prints
        // -2147483648, followed by the size in pixels; the height spec is not logged.
        Log.e("my", "measureChildWithMargins: " +
                "parent width: " + MeasureSpec.getMode(parentWidthMeasureSpec) + " " + MeasureSpec.getSize(parentWidthMeasureSpec) +
                " usedWidth:" + widthUsed);
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }
}
