/*
 * Shows a vertical strip of bitmaps, each row sized to this view, and once started scrolls from
 * one image to the next every 2000 ms, wrapping back to the first after the last. The inner
 * ListView is disabled, so only the timer moves it. setAdapter must run before startAnim, because
 * setAdapter creates the Timer only when there is more than one image and startAnim does nothing
 * without one. stopAnim cancels the timer and drops it.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AutoScollImages extends FrameLayout{

	private ListView lv;
	private int logoCount;
	private Timer timer;
	private BaseAdapter adapter;

	public void init(Context context) {
		lv = new ListView(context);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setVerticalScrollBarEnabled(false);
		// Disabled so that touch never scrolls the list; smoothScrollToPosition calls from the
		// timer still move it.
		lv.setEnabled(false);
		addView(lv);
	}

	public AutoScollImages(Context context) {
		super(context);
		init(context);
	}

	public AutoScollImages(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private static class ViewHolder {
		public ImageView iv;
	}

	private class SingleImageAdapter extends BaseAdapter {

		private Bitmap[] mLogos;

		public SingleImageAdapter(Bitmap[] logos) {
			this.mLogos = logos;
		}

		@Override
		public int getCount() {
			return mLogos.length;
		}

		@Override
		public Bitmap getItem(int position) {
			return mLogos[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				convertView = new RelativeLayout(getContext());
				
				// Each row takes this view's current width and height, so exactly one image fills
				// the visible area; rows built before layout get 0 by 0.
				ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(getWidth(), getHeight());
				convertView.setLayoutParams(lp);
				
				mViewHolder = new ViewHolder();
				mViewHolder.iv = new ImageView(getContext());
				RelativeLayout.LayoutParams ivLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ivLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				mViewHolder.iv.setLayoutParams(ivLayoutParams);

				((RelativeLayout) convertView).addView(mViewHolder.iv);
				convertView.setTag(mViewHolder);
			}
			else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			final Bitmap logo = getItem(position);
			mViewHolder.iv.setImageBitmap(logo);
			return convertView;
		}
	}

	public void setAdapter(Bitmap[] logoImages) {
		adapter = new SingleImageAdapter(logoImages);
		lv.setAdapter(adapter);
		logoCount = logoImages.length;
		// Cancels any timer left from an earlier set of images before deciding whether a new one
		// is needed.
		stopAnim();

		// A single image has nothing to scroll to, so no timer is created and startAnim stays a
		// no-op.
		if (logoCount > 1) {
			timer = new Timer();
		}
	}

	public void startAnim() {
		if (timer != null) {
			// The first run is immediate and the task then repeats every 2000 ms. The counter
			// lives inside the task; with 3 images it goes 1, 2, 0, 1 and so on.
			timer.schedule(new TimerTask() {

				private int position = 0;

				@Override
				public void run() {
					position++;
					if (position == logoCount) {
						position = 0;
					}
					// The task runs on the Timer's own thread, so the scroll is posted to run on
					// the view's UI thread.
					post(new Runnable() {

						@Override
						public void run() {
							lv.smoothScrollToPosition(position);
						}
					});
				}
			}, new Date(), 2000);
		}
	}

	public void stopAnim() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Needs setAdapter to have been called first, because adapter is null until then.
	 */
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
}
