/*
 * Lays out a FrameLayout as a square whose side is the smaller of the two sizes offered by the
 * parent, with at most one child. Both the offered and the resulting sizes are logged on each
 * measure pass.
 */
package garnenia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import brabenia.wherami.dataapi.utils.CustomLog;

//用于保证宽高相等
public class SquareWrapper extends FrameLayout {
    public SquareWrapper(Context context) {
        super(context);
    }

    public SquareWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with two or more children throws IllegalStateException; zero or one child is
        // allowed.
        if (getChildCount() > 1) throw new IllegalStateException();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        CustomLog.e("my", widthSize + " " + widthMode + " " + heightSize + " " + heightMode);

        // Takes each spec's size regardless of its mode, so 1080 wide by 1920 high gives a 1080 by
        // 1080 square, and an UNSPECIFIED spec of size 0 gives 0 by 0.
        int size = widthSize < heightSize ? widthSize : heightSize;
        //initialize a new measureSpec
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        // Both dimensions get the same EXACTLY spec, so FrameLayout measures the child against a
        // square box.
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.e("my", "result: " + getMeasuredWidth() + " " + getMeasuredHeight());
    }
}
