/*
 * Stand-in for the TourGuide library (tourguide.tourguide.TourGuide), which no registry here serves:
 * the members NewNewDirectoryPlaceDetailView calls. playOn lays one frame over the activity's
 * window with the overlay (dim, with a clear circle round the target), the pointer on the target
 * and the tooltip beside it; cleanUp takes the frame away.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class TourGuide {
    /** Click is the one technique: the guide stays until a tap leads the caller to cleanUp. */
    public enum Technique { Click }

    private final Activity mActivity;
    private Pointer mPointer;
    private ToolTip mToolTip;
    private Overlay mOverlay;
    private GuideFrame mFrame;

    private TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * The technique argument is ignored in this stub, unlike the TourGuide library, which stores
     * it for the guide to use.
     */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        mPointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        cleanUp();
        mFrame = new GuideFrame(mActivity, target);
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mFrame,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mFrame.mToolTipView != null && mToolTip.mEnterAnimation != null) {
            mFrame.mToolTipView.startAnimation(mToolTip.mEnterAnimation);
        }
        return this;
    }

    public void cleanUp() {
        if (mFrame != null && mFrame.getParent() != null) {
            ((ViewGroup) mFrame.getParent()).removeView(mFrame);
        }
        mFrame = null;
    }

    private class GuideFrame extends FrameLayout {
        private final View mTarget;
        private final float mDensity;
        private View mPointerView;
        View mToolTipView;
        private float mCenterX, mCenterY, mRadius;
        private final Paint mDim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final int[] mTargetAt = new int[2];
        /** The target may move after playOn (a photo loading above it): lay out again when it has. */
        private final ViewTreeObserver.OnGlobalLayoutListener mFollow = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] now = new int[2];
                mTarget.getLocationInWindow(now);
                if (now[0] != mTargetAt[0] || now[1] != mTargetAt[1]) {
                    requestLayout();
                    invalidate();
                }
            }
        };

        GuideFrame(Context context, View target) {
            super(context);
            mTarget = target;
            mDensity = context.getResources().getDisplayMetrics().density;
            mDim.setColor(0x99000000);
            setWillNotDraw(false);
            if (mPointer != null) {
                int size = (int) (16 * mDensity);
                mPointerView = mPointer.createView(context);
                addView(mPointerView, new LayoutParams(size, size));
            }
            if (mToolTip != null) {
                mToolTipView = mToolTip.createView(context);
                addView(mToolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int[] target = new int[2];
            int[] frame = new int[2];
            mTarget.getLocationInWindow(target);
            getLocationInWindow(frame);
            mTargetAt[0] = target[0];
            mTargetAt[1] = target[1];
            mCenterX = target[0] - frame[0] + mTarget.getWidth() / 2f;
            mCenterY = target[1] - frame[1] + mTarget.getHeight() / 2f;
            mRadius = Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f + 8 * mDensity;
            if (mPointerView != null) {
                place(mPointerView, mCenterX - mPointerView.getMeasuredWidth() / 2f,
                        mCenterY - mPointerView.getMeasuredHeight() / 2f);
            }
            if (mToolTipView != null) {
                int w = mToolTipView.getMeasuredWidth();
                int h = mToolTipView.getMeasuredHeight();
                int horizontal = mToolTip.mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = mToolTip.mGravity & Gravity.VERTICAL_GRAVITY_MASK;
                float x = horizontal == Gravity.LEFT ? mCenterX - w
                        : horizontal == Gravity.RIGHT ? mCenterX : mCenterX - w / 2f;
                float y = vertical == Gravity.TOP ? mCenterY - mRadius - h
                        : vertical == Gravity.BOTTOM ? mCenterY + mRadius : mCenterY - h / 2f;
                place(mToolTipView, x, y);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(mFollow);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalLayoutListener(mFollow);
            super.onDetachedFromWindow();
        }

        /** Lays the child out at (x, y), kept inside the frame. */
        private void place(View child, float x, float y) {
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int l = (int) Math.max(0, Math.min(x, getWidth() - w));
            int t = (int) Math.max(0, Math.min(y, getHeight() - h));
            child.layout(l, t, l + w, t + h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mOverlay == null) {
                return;
            }
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mPath.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
            canvas.drawPath(mPath, mDim);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            float dx = event.getX() - mCenterX;
            float dy = event.getY() - mCenterY;
            if (mOverlay == null || dx * dx + dy * dy <= mRadius * mRadius) {
                return false;
            }
            if (mOverlay.mOnClickListener != null) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mOverlay.mOnClickListener.onClick(this);
                }
                return true;
            }
            return mOverlay.mDisableClick;
        }
    }
}
