package com.galvetro.geomagneticapi.lbsclientcompathnion.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches into map gestures in view coordinates: one finger drags; two fingers drag, pinch
 * and turn about their midpoint; a touch that never moves past the touch slop is a click.
 */
public abstract class GestureView extends View {
    private float touchSlop;
    private float downX, downY;
    private float lastX, lastY, lastSpan, lastAngle;
    private int lastPointerCount;
    private boolean moved;

    public GestureView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public GestureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A tap at (clickX, clickY).
     */
    protected abstract void onClick(float clickX, float clickY);

    /**
     * translate {dx, dy}; scale {sx, sy, px, py}; rotation {degrees, px, py}. The pivots are the
     * fingers' midpoint after the translation.
     */
    protected abstract void onGestureDetected(float[] translate, float[] scale, float[] rotation);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = Math.min(event.getPointerCount(), 2);
        float x = event.getX(0), y = event.getY(0), span = 0, angle = 0;
        if (count == 2) {
            float dx = event.getX(1) - x, dy = event.getY(1) - y;
            x += dx / 2;
            y += dy / 2;
            span = (float) Math.hypot(dx, dy);
            angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A change in the number of fingers only moves the reference point.
                if (count != lastPointerCount) {
                    break;
                }
                moved = moved || Math.hypot(x - downX, y - downY) > touchSlop;
                if (moved) {
                    float scale = count == 2 && lastSpan > 0 ? span / lastSpan : 1;
                    float turn = count == 2 ? angle - lastAngle : 0;
                    turn = turn > 180 ? turn - 360 : turn < -180 ? turn + 360 : turn;
                    onGestureDetected(new float[]{x - lastX, y - lastY}, new float[]{scale, scale, x, y}, new float[]{turn, x, y});
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    onClick(x, y);
                }
                break;
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
        lastPointerCount = count;
        return true;
    }
}
