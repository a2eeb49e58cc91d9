/*
 * Hosts one child view, built by the subclass in onCreateView, as a sheet that slides up and down
 * between stop levels measured up from the bottom of the content area: a dismiss position, a
 * minimum level, an optional intermediate level and a maximum level at the top padding. A
 * ViewDragHelper moves the child. Its callback clamps each drag to the levels next to the current
 * one, picks a target level on release from fling direction or position, and records the reached
 * level in currentStat when the motion goes idle. onDraw steps each settle animation, and onLayout
 * puts the child back at childTopPos on every layout. The touch handlers track pointer ids so that
 * a gesture starts only on a touch inside the child. The child cannot be captured while
 * currentStat is null, which holds until a settle ends on a level, such as the slide started by
 * show().
 */
package garnenia;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import brabenia.wherami.common.ui.widget.base.DragViewPosStat;
import brabenia.wherami.common.utils.Global;

public abstract class NewNewMyDragView extends FrameLayout {
    private static final String TAG = "MyDragView";

    /**
     * Height of the minimum level above the dismiss position; init converts it with Global.dip2px
     * and rounds it.
     */
    private static final int DEFAULT_MIN_HEIGHT_DP = 100;

    /**
     * Level the child last settled on. It is null before the first settle on a level and again
     * after a dismissal. The bound getters switch on it, and a switch on a null enum throws
     * NullPointerException.
     */
    private DragViewPosStat currentStat = null;
    private int minDisplayHeight;
    /**
     * Distance from the dismiss position up to the intermediate level; the -1 set in init means
     * there is no intermediate level.
     */
    private int intermediateHeight;
    /**
     * Set by show() and cleared only when a settle ends at or below the dismiss position, so
     * onDismissed fires once per show.
     */
    private boolean shown;
    /**
     * Told when the first settle after a null state lands on the minimum level, and when a shown
     * sheet settles at or below the dismiss position.
     */
    public interface OnUIChangedListener {
        void onShowed();
        void onDismissed();
    }

    /**
     * Called after idle stops other than the first show and a dismissal; both arguments are equal
     * when the stop was not exactly on a level.
     */
    public interface OnStopLevelChangedListener{
        void onStopLevelChanged(DragViewPosStat state, DragViewPosStat previousState);
    }

    private OnUIChangedListener onUIChangedListener;
    private OnStopLevelChangedListener onStopLevelChangedListener;

    private ViewDragHelper viewDragHelper;
    /**
     * Child's top in this view's coordinates, updated by the drag callback and reapplied by
     * onLayout; -1 until the first layout.
     */
    private int childTopPos;
    private View childView;
    /**
     * Ids of tracked pointers in arrival order; index 0 is the primary pointer. A non-empty list
     * keeps onInterceptTouchEvent consulting the helper.
     */
    private ArrayList<Integer> pointerIds;
    /**
     * True while the last onDraw found a settle still running; a new ACTION_DOWN is then neither
     * hit-tested nor recorded.
     */
    private boolean sliding;

    private OnPositionChangedListener onPositionChangedListener;

    protected ViewDragHelper getViewDragHelper() {
        return viewDragHelper;
    }

    public DragViewPosStat getCurrentStat() {
        return currentStat;
    }

    protected View getChildView() {
        return childView;
    }

    protected int getChildTopPos() {
        return childTopPos;
    }

    /**
     * Smallest allowed top (highest position) for a drag, one level up: from MIN this is the
     * intermediate level, or MAX when there is none; from INTERMEDIATE or MAX it is MAX.
     */
    private int getUpperBound() {
        switch (currentStat) {
            case MIN_POS:
                return intermediateHeight < 0 ? getMaxPos() : getIntermediatePos();
            case INTERMEDIATE_POS:
            case MAX_POS:
                return getMaxPos();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Largest allowed top for a drag, one level down: from MAX this is the intermediate level or
     * MIN, otherwise it is MIN, so a drag never goes below the minimum level.
     */
    private int getLowerBound() {
        switch (currentStat) {
            case MIN_POS:
            case INTERMEDIATE_POS:
                return getMinPos();
            case MAX_POS:
                return intermediateHeight < 0 ? getMinPos() : getIntermediatePos();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Receives the child's top on every drag step and every settle step.
     */
    public interface OnPositionChangedListener {
        public void onPositionChanged(int newTopPos);
    }

    public void setOnUIChangedListener(OnUIChangedListener onUIChangedListener) {
        this.onUIChangedListener = onUIChangedListener;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
        this.onPositionChangedListener = onPositionChangedListener;
    }

    public void setOnStopLevelChangedListener(NewNewMyDragView.OnStopLevelChangedListener onStopLevelChangedListener){
        this.onStopLevelChangedListener = onStopLevelChangedListener;
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the view from onCreateView can be dragged, and only once it has reached a level.
            return childView == child && currentStat != null;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Uses the bounds of the level held when the drag began, since currentStat changes
            // only when the motion goes idle.
            return filterOutSideTouch(top);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Runs for finger drags and for settle frames, so childTopPos also follows animations
            // and onLayout can restore it.
            childTopPos = top;
            if (onPositionChangedListener != null) {
                onPositionChangedListener.onPositionChanged(childTopPos);
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets the helper treat vertical movement past touch slop as a drag;
            // the helper also scales settle durations by this range.
            return getHeight();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            Log.e(TAG, "onReleased " + xvel + "," + yvel);
            int lowerBound = getLowerBound();
            int upperBound = getUpperBound();
            int mid;
            // A negative yvel is an upward fling and a positive one a downward fling; zero
            // velocity chooses by position.
            switch (currentStat) {
                case MIN_POS:
                case MAX_POS:
                    if (yvel < 0) { // flung to upper level
                        slideTo(upperBound);
                    } else if (yvel > 0) { // flung to lower level
                        slideTo(lowerBound);
                    } else {
                        // With no fling the child goes to the nearer bound, and a tie goes up.
                        // Example: upper 500 and lower 900 give mid 700, so a top of 650 settles
                        // at 500 and a top of 701 at 900.
                        mid = (lowerBound + upperBound) / 2;
                        if (childTopPos <= mid) {
                            slideTo(upperBound);
                        } else {
                            slideTo(lowerBound);
                        }
                    }
                    break;

                case INTERMEDIATE_POS:
                    // A fling passes the intermediate level only when the child is already on the
                    // fling's side of it; otherwise the child returns to it.
                    int iPos = getIntermediatePos();
                    if (yvel < 0) { // flung to upper level
                        if (childTopPos <= iPos) {
                            slideTo(upperBound);
                        } else {
                            slideTo(iPos);
                        }
                    } else if (yvel > 0) {
                        if (childTopPos >= iPos) {
                            slideTo(lowerBound);
                        } else {
                            slideTo(iPos);
                        }
                    } else {
                        // The upper half of the span above iPos goes up, the lower half of the
                        // span below it goes down, and the middle band returns to iPos. Example:
                        // upper 0, iPos 600 and lower 900 give mid 300 and mid2 750, so 250 goes
                        // up, 800 goes down and 700 returns to 600.
                        mid = (iPos + upperBound) / 2;
                        int mid2 = (lowerBound + iPos) / 2;
                        if (childTopPos <= mid) {
                            slideTo(upperBound);
                        } else if (childTopPos > mid2) {
                            slideTo(lowerBound);
                        } else if (childTopPos == iPos) {
                            // already resting at the intermediate position
                        } else {
                            slideTo(iPos);
                        }
                    }
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            Log.e(TAG, "state:" + state);
            // Only exact matches with a level count. A stop between levels keeps the old
            // currentStat and still reports it to the stop-level listener.
            if (state == ViewDragHelper.STATE_IDLE) {
                DragViewPosStat previousStat = currentStat;
                if (childTopPos == getMaxPos()) {
                    currentStat = DragViewPosStat.MAX_POS;
                } else if (childTopPos == getMinPos()) {
                    currentStat = DragViewPosStat.MIN_POS;
                    // The first settle at MIN after a null state completes show(). It reports
                    // onShowed and returns before the stop-level listener, so that listener never
                    // sees this first level.
                    if (previousStat == null) {
                        if (onUIChangedListener != null) {
                            onUIChangedListener.onShowed();
                        }
                        return;
                    }
                } else if (hasIntermediatePos() && childTopPos == getIntermediatePos()) {
                    currentStat = DragViewPosStat.INTERMEDIATE_POS;
                } else if (childTopPos >= getDismissPos() && shown) {
                    shown = false;
                    currentStat = null;
                    if (onUIChangedListener != null) {
                        onUIChangedListener.onDismissed();
                    }
                    return;
                }
                if (onStopLevelChangedListener != null) {
                    onStopLevelChangedListener.onStopLevelChanged(currentStat, previousStat);
                }
            }
        }
    }

    private void init(Context context) {
        pointerIds = new ArrayList<>();
        minDisplayHeight = Math.round(Global.dip2px(DEFAULT_MIN_HEIGHT_DP));
        intermediateHeight = -1;
        viewDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
        // A background, even a transparent one, makes the framework call onDraw on this ViewGroup,
        // and onDraw is where settle animations are stepped.
        setBackgroundColor(0x00000000);
        childTopPos = -1;
        // onCreateView runs before the subclass's own field initializers and constructor body. The
        // view it returns is the only one tryCaptureView accepts.
        childView = onCreateView(LayoutInflater.from(context), this);
        addView(childView);
    }

    public NewNewMyDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewNewMyDragView(Context context) {
        super(context);
        init(context);
    }


    /**
     * Example: a height of 1600, no bottom padding and a minDisplayHeight of 300 give a dismiss
     * position of 1600 and a minimum of 1300.
     */
    public int getMinPos() {
        return getDismissPos() - minDisplayHeight;
    }

    public int getMaxPos() {
        return getPaddingTop();
    }

    /**
     * Meaningful only when hasIntermediatePos() is true; with the default -1 it returns one pixel
     * below the dismiss position.
     */
    public int getIntermediatePos() {
        return getDismissPos() - intermediateHeight;
    }

    public int getDismissPos() {
        return getHeight() - getPaddingBottom();
    }

    protected boolean hasIntermediatePos() {
        return intermediateHeight > 0;
    }

    /**
     * Clamps a top into the range from upperBound to lowerBound for the current level, so
     * currentStat must not be null.
     */
    private int filterOutSideTouch(int pos) {
        int lowerBound = getLowerBound();
        int upperBound = getUpperBound();
        if (pos > lowerBound) {
            return lowerBound;
        } else if (pos < upperBound) {
            return upperBound;
        }
        return pos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // continueSettling moves the child one step and returns true while the settle is
        // unfinished. Invalidating then schedules the next frame, and the stored result feeds
        // onTouchEvent.
        if ((sliding = viewDragHelper.continueSettling(true))) {
            invalidate();
        }
    }

    protected void slideTo(int topPos) {
        // The target is not clamped, so any position, including the dismiss position or below it,
        // can be reached this way.
        viewDragHelper.smoothSlideViewTo(childView, childView.getLeft(), topPos);
        invalidate();
    }

    protected void jumpTo(int topPos) {
        // Places the child immediately, with no animation and no callbacks; childTopPos and
        // currentStat stay as they were.
        childView.layout(childView.getLeft(), topPos, childView.getRight(), topPos + childView.getHeight());
    }

    public void slideToMinPos() {
        slideTo(getMinPos());
    }

    public void slideToMaxPos() {
        slideTo(getMaxPos());
    }

    public void slideToIntermediatePos() {
        slideTo(getIntermediatePos());
    }

    public void slideToDismissPos() {
        slideTo(getDismissPos());
    }

    public void jumpToMinPos() {
        jumpTo(getMinPos());
    }

    public void jumpToMaxPos() {
        jumpTo(getMaxPos());
    }

    public void jumpToIntermediatePos() {
        jumpTo(getIntermediatePos());
    }

    public void jumpToDismissPos() {
        jumpTo(getDismissPos());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height change moves every level. Any drag or settle is stopped, and childTopPos is
        // recomputed for the resting level. Example: at MIN with a minDisplayHeight of 300, a
        // change from 1600 to 1200 moves it from 1300 to 900.
        if (h != oldh) {
            viewDragHelper.abort();
        }
        if (h != oldh && currentStat != null) {
            switch (currentStat) {

                case MIN_POS:
                    childTopPos = getMinPos();
                    break;

                case INTERMEDIATE_POS:
                    childTopPos = getIntermediatePos();
                    break;

                case MAX_POS:
                    childTopPos = getMaxPos();
                    break;
            }
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first layout puts the child at the dismiss position, so it starts hidden below the
        // content until show().
        if (childTopPos < 0) {
            childTopPos = getHeight() - getPaddingBottom();
        }
        // Runs after the FrameLayout layout, so the tracked top replaces the position that super
        // gave the child on every pass.
        jumpTo(childTopPos);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a gesture's ACTION_DOWN, or events while pointers are tracked, are offered to the
        // helper for interception.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || pointerIds.size() != 0) {
            return viewDragHelper.shouldInterceptTouchEvent(ev);
        }
        return false;
    }

    private int getPointerId(MotionEvent ev) {
        return ev.getPointerId(ev.getActionIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!sliding) { // no drags pending
                    // A down outside the child returns false, so this view does not receive the
                    // rest of the gesture.
                    if (isViewHit(childView, (int) ev.getX(), (int) ev.getY())) {
                        pointerIds.add(getPointerId(ev));
                    } else {
                        return false;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIds.add(getPointerId(ev));
                break;

            case MotionEvent.ACTION_POINTER_UP:
                int pointerId = getPointerId(ev);
                // A lifted secondary pointer is just removed. When the primary lifts, the next
                // pointer becomes primary, and the child jumps to that pointer's clamped y through
                // requestLayout and onLayout.
                if (pointerId != pointerIds.get(0)) {
                    for (Iterator<Integer> iterator = pointerIds.iterator(); iterator.hasNext(); ) {
                        if (iterator.next() == pointerId) {
                            iterator.remove();
                            break;
                        }
                    }
                } else {
                    pointerIds.remove(0);
                    if (!pointerIds.isEmpty()) {
                        childTopPos = filterOutSideTouch((int) ev.getY(ev.findPointerIndex(pointerIds.get(0))));
                        requestLayout();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerIds.clear();
                break;
        }
        try {
            // Every event reaches the helper; an IllegalArgumentException is printed, and the
            // event still counts as consumed.
            viewDragHelper.processTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The event's x and y are relative to this view, so its screen origin is added before
     * comparing against the child's screen rectangle, with right and bottom edges excluded.
     * Example: a view at screen y 200 and a touch at y 1000 give 1200, which hits a child spanning
     * 1100 to 1599.
     */
    private boolean isViewHit(View view, int x, int y) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        Log.e("abctest", Arrays.toString(viewLocation));
        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);
        Log.e("abctest", Arrays.toString(parentLocation));
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        Log.e("abctest", screenX + " " + screenY);
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth() &&
                screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    @Override
    public void computeScroll() {
    }

    /**
     * Reports the show/hide flag rather than View's visibility check. It is true from show() on,
     * and false only after the child settles at or below the dismiss position.
     */
    @Override
    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        // The slide is posted so that getMinPos is read later rather than at the call, while
        // getHeight() may still be 0 before the first layout.
        post(new Runnable() {
            @Override
            public void run() {
                slideTo(getMinPos());
            }
        });
    }

    public void hide() {
        if (shown) {
            // The full height is at or below the dismiss position, so the settle clears shown and
            // currentStat and reports onDismissed.
            slideTo(getHeight());
        }

    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Only stores the value and does not move the child; the new minimum applies from the next
     * bound computation or slide.
     */
    public void setMinDisHeight(int height) {
        if (minDisplayHeight < 0) {
            throw new IllegalArgumentException();
        }
        this.minDisplayHeight = height;
    }

    public void setIntermediateHeight(int height) {
        // The intermediate level must sit above the minimum level. Example: a minimum of 300 and a
        // height of 800 in a 1600-pixel view put MIN at 1300 and INTERMEDIATE at 800.
        if (height <= minDisplayHeight) {
            throw new IllegalArgumentException();
        }
        intermediateHeight = height;
    }
}
