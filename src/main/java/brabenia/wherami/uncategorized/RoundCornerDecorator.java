/*
 * Clips a view's drawing to a rounded rectangle the size of the whole view. The owning view reads
 * the radius from XML through setRoundSizeFromAttrs and calls drawBefore at the start of onDraw. A
 * ViewGroup owner must also call prepareForViewGroupWithoutBG, or its onDraw never runs.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import wherami.oceanterminal.R;

public class RoundCornerDecorator {

    /**
     * Corner radius in pixels; 0, the default, turns clipping off.
     */
    int roundRadius = 0;
    android.graphics.Path clipPath = new android.graphics.Path();
    RectF canvasArea = new RectF();

    /**
     * Helper method for round corner settings from XML if there is a constructor with AttributeSet
     * @param attrs
     */
    public void setRoundSizeFromAttrs(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.round_corner_decorator);
        try {
            // Read as a pixel size, so a dp value from XML is converted; a missing attribute gives
            // 0.
            roundRadius = array.getDimensionPixelSize(R.styleable.round_corner_decorator_round_radius, 0);
        } finally {
            array.recycle();
        }
        Log.e("corner_t", "roundRadius: " + roundRadius);
    }

    public void drawBefore(Canvas canvas, View view) {
        Log.e("corner_t", view.getWidth() + " " + view.getHeight());
        if (roundRadius > 0 ) {
            Log.e("corner_t", "in " + view.getWidth() + " " + view.getHeight());
            int w = view.getWidth();
            // A zero width or height, as before the first layout, skips clipping.
            if (w > 0) {
                int h = view.getHeight();
                if (h > 0) {
                    Log.e("corner_t", "drawBefore");
                    canvasArea.set(0, 0, w, h);
                    // E.g. a 200x100 view with radius 16 is clipped to the rectangle (0,0,200,100)
                    // with 16px corners.
                    clipPath.addRoundRect(canvasArea, roundRadius, roundRadius, android.graphics.Path.Direction.CW);
                    canvas.clipPath(clipPath);
                    // The path object is reused across draws, so it is emptied after clipping;
                    // otherwise each frame would add another rectangle to it.
                    clipPath.reset();
                }
            }
        }
    }

    public void prepareForViewGroupWithoutBG(ViewGroup group) {
        // ViewGroups skip onDraw by default; enable it so the clip is applied
        group.setWillNotDraw(false);
    }

}
