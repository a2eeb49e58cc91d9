/*
 * A WebView that logs every touch event at error level under the tag ccc, then leaves handling and
 * the result to the standard WebView.
 */
package garnenia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TestWebView extends WebView {
    public TestWebView(Context context) {
        super(context);
    }

    public TestWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TestWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Log.e("ccc", "web view onTouchEvent");
        // Returns the superclass's result, so the logging does not change which touches are
        // consumed.
        return super.onTouchEvent(motionEvent);
    }
}
