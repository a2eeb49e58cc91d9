package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Panel that slides its content up from the bottom. It stops fully open (top 0), at the middle
 * (middleDisHeight visible), or collapsed (only the header visible); hidden puts it below the
 * bottom. The subclass adds the content and names its header. Older sibling of NewMyDragView.
 */
public class MyDragView extends FrameLayout {
	private ViewDragHelper viewDragHelper;
	private View header;
	private int middleDisHeight;
	private int childTop = -1;
	private OnPositionChangedListener onPositionChangedListener;

	public MyDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				return child == getContent();
			}

			@Override
			public int getViewVerticalDragRange(View child) {
				return getHeight();
			}

			@Override
			public int clampViewPositionVertical(View child, int top, int dy) {
				return Math.max(0, Math.min(top, collapsedTop()));
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				childTop = top;
				if (onPositionChangedListener != null) {
					onPositionChangedListener.onPositionChanged(top);
				}
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				// Above the middle stop it opens or goes back to the middle; below it, it collapses or
				// goes back to the middle. A fling decides, otherwise the nearer half does.
				int middle = middleTop();
				int target;
				if (childTop < middle) {
					target = yvel < 0 || (yvel == 0 && childTop < middle / 2) ? 0 : middle;
				} else {
					target = yvel > 0 || (yvel == 0 && childTop > (middle + collapsedTop()) / 2) ? collapsedTop() : middle;
				}
				slideTo(target);
			}
		});
	}

	private View getContent() {
		return getChildAt(0);
	}

	private int middleTop() {
		return middleDisHeight > 0 ? getHeight() - middleDisHeight : collapsedTop();
	}

	private int collapsedTop() {
		return getHeight() - (header == null ? 0 : header.getHeight());
	}

	private void slideTo(int top) {
		View content = getContent();
		if (content != null && viewDragHelper.smoothSlideViewTo(content, content.getLeft(), top)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public void computeScroll() {
		if (viewDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View content = getContent();
		if (content == null) {
			return;
		}
		// Hidden until shown; later layouts keep the dragged position.
		if (childTop == -1) {
			childTop = getHeight();
		}
		content.layout(0, childTop, content.getMeasuredWidth(), childTop + content.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return viewDragHelper.shouldInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		viewDragHelper.processTouchEvent(event);
		View content = getContent();
		return content != null && event.getY() >= content.getTop();
	}

	public void setHeader(int id) {
		header = findViewById(id);
	}

	public void setMiddleDisHeight(int middleDisHeight) {
		this.middleDisHeight = middleDisHeight;
	}

	public void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
		this.onPositionChangedListener = onPositionChangedListener;
	}

	/**
	 * Slides to the middle stop, or to the collapsed one when there is no middle stop.
	 */
	public void show() {
		slideTo(middleTop());
	}

	public void hide() {
		slideTo(getHeight());
	}

	public static interface OnPositionChangedListener {
		public void onPositionChanged(int position);
	}
}
