/*
 * Abstract frame that holds one subclass-created view and lets the user drag it vertically between
 * a top stop at 0, an optional middle stop and a bottom stop that leaves minDisplayHeight visible,
 * plus a hidden position at the frame's full height. Touches go through ViewDragHelper via
 * DragHelperCallback, which clamps drags, records the child's top in childTopPos and, on release,
 * picks a stop from the fling direction or the position. Settling is advanced from onDraw, and
 * onLayout re-places the child at childTopPos so drag results survive layout passes. When settling
 * ends, the callback reports the stop level, the previous level (from) and whether a finger is
 * down, and drives the show and dismiss callbacks.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import brabenia.wherami.common.utils.Global;

public abstract class NewMyDragView extends FrameLayout {
	private static final int DEFAULT_MIN_HEIGHT_DP = 10;
	private OnUIChangedListener onUIChangedListener;// listen the change of ui
	private ViewDragHelper viewDragHelper;
	/**
	 * The bottom stop's top is getHeight() - minDisplayHeight.
	 */
	private int minDisplayHeight;// the visible height of the view when collapsed
	private boolean shown;
	private boolean animated;// the view is in a settling state
	private View childView;
	/**
	 * -1 until the first layout, then updated on every drag or settle step.
	 */
	private int childTopPos;
	private OnPositionChangedListener onPositionChangedListener;
	private OnStopLevelChangedListener onStopLevelChangedListener;
	/**
	 * Zero or less turns the middle stop off, so a release chooses only between the top and bottom
	 * stops.
	 */
	private int intermediatePos;

	public static final int MIN_HEIGHT = 0;// the sliding view stays in the
											// lowest position, the user can
											// see the map area
	public static final int INTERMEDIATE_HEIGHT = 1;
	public static final int MAX_HEIGHT = 2;// the sliding view stays in the
											// highest position, the user
											// can't see the map area
	public static final int START = 3;// for the value of from
	/**
	 * Last stop level reached; START until the first stop after creation or dismissal, and passed
	 * to OnStopLevelChangedListener as the previous level.
	 */
	private int from = START;

	/**
	 * True from an ACTION_DOWN until the next ACTION_UP or ACTION_CANCEL seen by onTouchEvent.
	 */
	private boolean touched;

	public NewMyDragView(Context context) {
		super(context);
		init(context);
	}

	public NewMyDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected ViewDragHelper getViewDragHelper() {
		return viewDragHelper;
	}

	protected View getChildView() {
		return childView;
	}

	protected int getChildTopPos() {
		return childTopPos;
	}

	/**
	 *
	 * @return the view is in a settling state
	 */
	protected boolean isAnimated() {
		return animated;
	}

	protected boolean isTouched() {
		return touched;
	}

	public void setOnUIChangedListener(
			OnUIChangedListener onUIChangedListener) {
		this.onUIChangedListener = onUIChangedListener;
	}

	public void setOnPositionChangedListener(
			OnPositionChangedListener onPositionChangedListener) {
		this.onPositionChangedListener = onPositionChangedListener;
	}
	
	public void setOnStopLevelChangedListener(OnStopLevelChangedListener onStopLevelChangedListener){
		this.onStopLevelChangedListener = onStopLevelChangedListener;
	}

	private void init(Context context) {
		minDisplayHeight = Math.round(Global.dip2px(DEFAULT_MIN_HEIGHT_DP));
		// -1 tells onLayout that no position has been recorded yet.
		childTopPos = -1;
		viewDragHelper = ViewDragHelper.create(this, 1f,
				new DragHelperCallback());
		// A background lets the frame draw, so onDraw, which drives settling, gets called.
		this.setBackgroundColor(Color.TRANSPARENT);
		// Runs inside the constructor, before any subclass field initializers have run; the
		// returned view is the one dragged, laid out and hit-tested.
		childView = onCreateView(LayoutInflater.from(context), this);
	}

	/**
	 * Settling is advanced in onDraw instead, so this override only logs.
	 */
	@Override
	public void computeScroll() {
		Log.v("test", "computeScroll");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each draw moves the child one step; while this returns true, invalidate schedules
		// another draw and animated stays true.
		boolean continueSettling = viewDragHelper.continueSettling(true);
		Log.v("test", "continueSettleing " + continueSettling);
		if (continueSettling) {
			animated = true;
			invalidate();
		} else {
			animated = false;
		}
	}

	protected void slideTo(View finalView, int finalTop) {
		// The left edge is kept and only the top changes; invalidate starts the onDraw settling
		// loop.
		viewDragHelper.smoothSlideViewTo(finalView, finalView.getLeft(),
				finalTop);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = childView.getMeasuredWidth();
		int height = childView.getMeasuredHeight();
		// On the first layout the child's top is its own measured height, e.g. a 600 px tall child
		// is placed from 600 to 1200.
		if (childTopPos == -1) {
			childTopPos = height;
		}
		// Later layouts reuse the recorded top, so a layout pass does not reset a dragged or
		// settled position.
		childView.layout(0, childTopPos, width, childTopPos + height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		Log.v("test", "onInterceptTouch:" + action);
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			// At the end of a gesture the helper's tracking is dropped and the event is left to
			// the children.
			viewDragHelper.cancel();
			return false;
		}
		boolean result = viewDragHelper.shouldInterceptTouchEvent(event);
		Log.v("test", "onInterceptTouch:" + result);
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a settle runs and no gesture started before it, every event, ACTION_DOWN included,
		// is consumed here without reaching the helper, so a new touch cannot grab the moving
		// child.
		if (!touched && animated) {
			return true;
		}
		int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_DOWN) {
			touched = true;
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			touched = false;
		}
		// An IllegalArgumentException from the helper is printed and the event is still answered
		// below.
		try {
			viewDragHelper.processTouchEvent(event);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		// True only when the point lies on the child, so touches on the empty part of the frame
		// are not consumed.
		return isViewHit(childView, (int) event.getX(), (int) event.getY());
	}

	/**
	 * x and y are relative to this frame; both are moved to screen coordinates and tested against
	 * the view's screen rectangle, right and bottom edges excluded, e.g. frame at screen y 100 and
	 * touch y 50 give 150, inside a view spanning 120 to 320.
	 */
	protected boolean isViewHit(View view, int x, int y) {
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		this.getLocationOnScreen(parentLocation);
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return screenX >= viewLocation[0]
				&& screenX < viewLocation[0] + view.getWidth()
				&& screenY >= viewLocation[1]
				&& screenY < viewLocation[1] + view.getHeight();
	}

	/**
	 * slide down to the minimal display height
	 */
	public void mapFocus() {
		slideTo(childView, getHeight() - minDisplayHeight);
	}

	@Override
	public boolean isShown() {
		return shown;
	}

	public void show() {
		// Repeated calls do nothing until a dismissal clears shown.
		if (shown) {
			return;
		}
		shown = true;
		slideTo(childView, getHeight() - minDisplayHeight);
	}

	public void hide() {
		if (shown) {
			 		// Moves the child fully below the frame; shown is cleared only when this
			 		// settle ends in onViewDragStateChanged.
			 		slideTo(childView, getHeight());
	
		}
	}

	public void setMinDisHeight(int minDisplayHeight) {
		if (this.minDisplayHeight > 0) {
			this.minDisplayHeight = minDisplayHeight;
		}
	}

	public void setIntermediatePos(int intermediatePos) {
		this.intermediatePos = intermediatePos;
	}

	protected abstract View onCreateView(LayoutInflater inflater,
			ViewGroup container);

	class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int arg1) {
			// Captures the child itself or any view whose id is found inside it.
			return child == childView
					|| childView.findViewById(child.getId()) != null;
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// A nonzero range lets the helper treat vertical movement as a drag.
			return NewMyDragView.this.getHeight();
		}

		 @Override
		 public int clampViewPositionVertical(View child, int top, int dy) {
		
		 // E.g. height 1000 and minDisplayHeight 30 keep the top within 0 to 970, so a drag cannot
		 // reach the hidden position.
		 int heightDiff = getHeight() - minDisplayHeight;
		 int finalTop = Math.max(top, 0);
		 finalTop = Math.min(finalTop, heightDiff);
		 return finalTop;
		 }

		@Override
		public void onViewPositionChanged(View changedView, int left, int top,
				int dx, int dy) {
			// Stored so onLayout keeps the position and the release and idle logic can read it.
			childTopPos = top;
			if (onPositionChangedListener != null) {
				onPositionChangedListener.onPositionChanged(top);
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			Log.v("test", "onReleased " + xvel + "," + yvel);
			// An upward fling goes to the upper stop of the band, a downward fling to the lower
			// one; at rest the upward test runs first, so the two-thirds mark decides. Middle stop
			// 400, bottom 900: top 600 is under 733 and goes to 400, top 800 goes to 900.
			if (intermediatePos > 0) {
				if (childTopPos > intermediatePos) {
					int minimalHeightPos = getHeight() - minDisplayHeight;
					if (yvel < 0
							|| (yvel == 0 && childTopPos < intermediatePos
									+ (minimalHeightPos - intermediatePos) * 2f / 3f)) {
						slideTo(releasedChild, intermediatePos);
					} else if (yvel > 0
							|| (yvel == 0 && childTopPos > intermediatePos
									+ (minimalHeightPos - intermediatePos) / 3f)) {
						slideTo(releasedChild, minimalHeightPos);
					}
				} else {
					// Band from 0 to the middle stop: with the middle stop at 400, top 200 is
					// under 266 and goes to 0, top 300 goes to 400.
					if (yvel < 0
							|| (yvel == 0 && childTopPos < intermediatePos * 2f / 3f)) {
						slideTo(releasedChild, 0);
					} else if (yvel > 0
							|| (yvel == 0 && childTopPos > intermediatePos / 3f)) {
						slideTo(releasedChild, intermediatePos);
					}
				}
			} else {
				// No middle stop, bottom 900: top 500 is under 600 and goes to 0, top 700 goes to
				// 900.
				int minimalHeightPos = getHeight() - minDisplayHeight;
				if (yvel < 0
						|| (yvel == 0 && childTopPos < minimalHeightPos * 2f / 3f)) {
					slideTo(releasedChild, 0);
				} else if (yvel > 0
						|| (yvel == 0 && childTopPos > minimalHeightPos / 3f)) {
					slideTo(releasedChild, minimalHeightPos);
				}
                 
			}
		}

		@Override
		public void onViewDragStateChanged(int state) {
			super.onViewDragStateChanged(state);
			Log.v("test", "state:" + state);
			// Levels come from exact matches of childTopPos, tested in this order, so a bottom
			// stop equal to intermediatePos reports MIN_HEIGHT.
			if (state == ViewDragHelper.STATE_IDLE) {
				if (childTopPos == 0) {
					if(onStopLevelChangedListener !=null){
						onStopLevelChangedListener.onStopLevelChanged(MAX_HEIGHT, from,touched);
					}
					from = MAX_HEIGHT;
				} else if (childTopPos == getHeight() - minDisplayHeight) {
					// onShowed fires only on the first bottom stop after START;
					// onUIChangedListener has no null check, so it must be set before the child
					// first settles here or at the hidden position.
					if(from == START){
						onUIChangedListener.onShowed(minDisplayHeight);	
					}
					if(onStopLevelChangedListener !=null){
						onStopLevelChangedListener.onStopLevelChanged(MIN_HEIGHT, from,touched);
					}
					from = MIN_HEIGHT;

				} else if (intermediatePos > 0
						&& childTopPos == intermediatePos) {
					if(onStopLevelChangedListener !=null){
						onStopLevelChangedListener.onStopLevelChanged(INTERMEDIATE_HEIGHT, from,touched);
					}
					from = INTERMEDIATE_HEIGHT;
				} else if (childTopPos == getHeight() && from != START) {
					shown = false;
					onUIChangedListener.onDismissed();
					from = START;
				}
			}
		}
	}

	public static interface OnPositionChangedListener {

		/**
		 * Receives the child's top in pixels on every drag or settle step.
		 */
		public void onPositionChanged(int position);
	}

	public static interface OnUIChangedListener {
		public void onShowed(int showHeight);

		public void onDismissed();
	}
	
	public static interface OnStopLevelChangedListener {

		/**
		 * level is MIN_HEIGHT, INTERMEDIATE_HEIGHT or MAX_HEIGHT; from may also be START; touch
		 * tells whether a finger was down when the stop was reached.
		 */
		public void onStopLevelChanged(int level,int from,boolean touch);
	}

}
