/*
 * Floating label that shows an advertisement's title over a map point. show sets the text and
 * keeps the view invisible for 150 ms, so a layout pass can measure it with the new text. It then
 * makes the view visible and places it so its bottom centre sits on the given point. hide cancels
 * a pending show.
 */
package brabenia.wherami.common.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;

public class MapPopupView extends RelativeLayout{

	private TextView titleTextView;

	/**
	 * Starting values only; resize overwrites both before they are used.
	 */
	private int width = 100;
	private int height = 30;
	private Advertisement currentAdvertisement;
	private final Handler mHandler = new Handler();

	public MapPopupView(Context context,AttributeSet attr) {
		super(context,attr);
		this.setPadding(2, 2, 2, 2);
		
		titleTextView = new TextView(context);
		titleTextView.setTextColor(Color.BLACK);
		titleTextView.setBackgroundResource(R.drawable.bg_info);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setPadding(5, 5, 5, 20);
		titleTextView.setSingleLine(true);
		// A repeat limit of -1 makes the marquee scroll indefinitely for titles too long for one
		// line.
		titleTextView.setMarqueeRepeatLimit(-1);
		titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		this.addView(titleTextView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
	}

	public void setAdvertisement(Advertisement currentAd) {
		currentAdvertisement = currentAd;
	}

	public void show(final float x, final float y) {
		// setAdvertisement must have been called first, since the title is read from it.
		titleTextView.setText(currentAdvertisement.getTitle());
		setVisibility(View.INVISIBLE);
		mHandler.postDelayed(new Runnable() {
			
			@Override
			@SuppressLint("NewApi")
			public void run() {
				setVisibility(View.VISIBLE);
				resize();
				// Example: width 120 with x 300 puts the left edge at 240, and y minus height puts
				// the bottom edge at y.
				setX(x - width / 2);
				setY(y - height);
				invalidate();
			}
		}, 150);
	}

	public void hide() {
		// Drops a pending show, so hiding within the 150 ms delay keeps the view hidden.
		mHandler.removeCallbacksAndMessages(null);
		setVisibility(View.GONE);
	}

	private void resize() {
		this.invalidate();
		width = this.getWidth();
		height = this.getHeight();
		// Fallback sizes for when the view has not been laid out yet.
		if (width == 0) {
			width = 110;
		}
		if (height == 0) {
			height = 40;
		}
	}

	public void setOnTitleClickListener(OnClickListener onTitleClick) {
		titleTextView.setOnClickListener(onTitleClick);
	}

	public Advertisement getAd() {
		return currentAdvertisement;
	}
	
}
