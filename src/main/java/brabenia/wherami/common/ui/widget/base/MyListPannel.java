/*
 * Shows a white scrolling list of views, separated by thin gray divider lines, all placed in one
 * vertical LinearLayout inside the ScrollView. Items are added in order, and every item after the
 * first gets a divider placed just before it, so divider i sits between item i and item i+1.
 * Key/value rows built from info_item are also recorded, so they can later be hidden, shown, read
 * or rewritten by index. removeAllItems resets the views, the count and both lists together.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.utils.Global;

public class MyListPannel extends ScrollView {

	private LinearLayout mContainer;
	/**
	 * Counts every view added through addItem, key/value rows included; the index methods check
	 * their bounds against it.
	 */
	private int mItemCount = 0;
	/**
	 * Only addKeyValueItems fills this list, and the index methods look rows up here.
	 */
	private List<View> mItemViews;
	/**
	 * The divider at position i lies directly below item i.
	 */
	private List<View> mLines;

	public MyListPannel(Context context) {
		super(context);
		init();
	}

	public MyListPannel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mContainer = new LinearLayout(getContext());
		mContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mContainer.setLayoutParams(containerParams);

		this.setBackgroundColor(Color.WHITE);
		// The container is the ScrollView's single child, and every item and divider goes into it.
		addView(mContainer);

		mItemViews = new ArrayList<View>();
		mLines = new ArrayList<View>();
	}

	public void addItem(View view) {
		// The first item gets no divider, so n items get n-1 dividers.
		if (mItemCount >= 1) {
			addLine();
		}
		mContainer.addView(view);
		mItemCount++;
	}

	public int getItemCount() {
		return mItemCount;
	}

	public void addLine() {
		View line = new View(getContext());
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// Adding 0.5 before the int cast rounds the margin to the nearest pixel: 42.4 becomes 42
		// and 42.6 becomes 43.
		lineParams.leftMargin = lineParams.rightMargin = (int) (Global
				.dip2px(16.0f) + 0.5);
		line.setLayoutParams(lineParams);
		line.setBackgroundColor(Global.getColor(R.color.gray_light));
		mContainer.addView(line);
		mLines.add(line);
	}

	public void addKeyValueItems(String key, String value, OnClickListener listener) {
		// The row is inflated against this parent but not attached, so its layout attributes are
		// kept; addItem attaches it to the container later.
		LinearLayout rootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.info_item, this, false);
		TextView keyView = (TextView) rootView.findViewById(R.id.info_key);
		// A null key or value hides that text view instead of showing empty text.
		if (key != null) {
			keyView.setText(key);
		} else {
			keyView.setVisibility(View.GONE);
		}
		TextView valueView = (TextView) rootView.findViewById(R.id.info_value);
		if (value != null) {
			valueView.setText(value);
		} else {
			valueView.setVisibility(View.GONE);
		}
		
		if(listener != null){
			rootView.setOnClickListener(listener);
		}
		mItemViews.add(rootView);
		addItem(rootView);
	}

	public void removeAllItems() {
		mContainer.removeAllViews();
		mItemCount = 0;
		mItemViews.clear();
		mLines.clear();
	}

	/**
	 * Hides the row and the divider below it; the last item has no divider below. With rows A, B
	 * and C, hideItem(1) leaves A, a divider, then C.
	 */
	public void hideItem(int index) {
		if (index < 0 || index >= mItemCount) {
			return;
		}
		mItemViews.get(index).setVisibility(View.GONE);
		if (index != mItemCount - 1) {
			mLines.get(index).setVisibility(View.GONE);
		}
	}

	public void showItem(int index) {
		if (index < 0 || index >= mItemCount) {
			return;
		}
		mItemViews.get(index).setVisibility(View.VISIBLE);
		if (index != mItemCount - 1) {
			mLines.get(index).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike addKeyValueItems, a null here goes to setText and does not hide the view.
	 */
	public void setItem(int index, String key, String value) {
		if (index < 0 || index >= mItemCount) {
			return;
		}

		View itemView = mItemViews.get(index);
		TextView keyView = (TextView) itemView.findViewById(R.id.info_key);
		keyView.setText(key);

		TextView valueView = (TextView) itemView.findViewById(R.id.info_value);
		valueView.setText(value);
	}

	/**
	 * There is no range check, so an index outside mItemViews throws IndexOutOfBoundsException
	 * from List.get.
	 */
	public void setItemValue(int index, String value) {
		View itemView = mItemViews.get(index);
		TextView valueView = (TextView) itemView.findViewById(R.id.info_value);
		valueView.setText(value);
	}

	public String getItemKey(int index) {
		if (index < 0 || index >= mItemCount) {
			return null;
		}

		View itemView = mItemViews.get(index);
		TextView keyView = (TextView) itemView.findViewById(R.id.info_key);
		return keyView.getText().toString();
	}

	public String getItemValue(int index) {
		if (index < 0 || index >= mItemCount) {
			return null;
		}
		View itemView = mItemViews.get(index);
		TextView valueView = (TextView) itemView.findViewById(R.id.info_value);
		return valueView.getText().toString();
	}
}
