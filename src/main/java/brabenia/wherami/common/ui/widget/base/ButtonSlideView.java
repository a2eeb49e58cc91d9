/*
 * Bar of two text buttons that slides up into view and slides down out of it. The isShowing flag
 * records the intended state and guards show and dismiss, so repeated calls do nothing. show makes
 * the view visible at once and then plays the show animation. dismiss only starts the dismiss
 * animation; the view becomes GONE when that animation ends, and then the optional
 * OnAnimationEndListener is told.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import brabenia.wherami.common.R;

public class ButtonSlideView extends LinearLayout {
	private boolean isShowing = false;
	private TextView leftBt, rightBt;
	private Animation mShowAnimation, mDismissAnimation;
	/**
	 * Called at the end of every dismiss animation; may be null.
	 */
	private OnAnimationEndListener onAnimationEndListener; 
	
	public interface OnAnimationEndListener {
		public void onAnimationEnd();
	}
	
	public ButtonSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.button_slide_view, this);
		leftBt = (TextView) view.findViewById(R.id.left_bt);
		rightBt = (TextView) view.findViewById(R.id.right_bt);

		// Both animations are loaded once and reused for every show and dismiss.
		mShowAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_to_up);
		mDismissAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_down);
		mDismissAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Visibility changes here rather than in dismiss, so the view stays on screen while it
			// slides out.
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.e("dev_user","onAnimationEnd");
				setVisibility(View.GONE);
				invalidate();
				if(onAnimationEndListener!=null)
					onAnimationEndListener.onAnimationEnd();
			}
		});
		// Starts hidden until show is called.
		setVisibility(View.GONE);
	}

	public void setOnAnimationEndListener(OnAnimationEndListener listener){
		onAnimationEndListener = listener;
	}
	
	public void setLeftBt(String text, OnClickListener listener) {
		setLeftBt(text);
		setLeftBt(listener);
	}

	public void setLeftBt(String text) {
		leftBt.setText(text);
	}

	public void setLeftBt(OnClickListener listener) {
		leftBt.setOnClickListener(listener);
	}

	public void setRightBt(String text, OnClickListener listener) {
		setRightBt(text);
		setRightBt(listener);
	}

	public void setRightBt(String text) {
		rightBt.setText(text);
	}

	public void setRightBt(OnClickListener listener) {
		rightBt.setOnClickListener(listener);
	}

	public void show() {
		if (isShowing())
			return;
		isShowing = true;
		setVisibility(View.VISIBLE);
		postInvalidate();
		startAnimation(mShowAnimation);
	}

	/**
	 * isShowing turns false at once, while the view itself becomes GONE only when the dismiss
	 * animation ends.
	 */
	public void dismiss() {
		if (!isShowing())
			return;
		isShowing = false;
		startAnimation(mDismissAnimation);
	}

	public boolean isShowing() {
		return isShowing;
	}
}
