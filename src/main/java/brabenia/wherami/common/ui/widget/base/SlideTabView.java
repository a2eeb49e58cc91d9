/*
 * Builds a row of tab labels over a ViewPager from page views and tab names paired by index.
 * Tapping a label moves the pager to its page; paging slides a selection bar under the labels by
 * the scroll offset, recolours the labels and notifies OnPageChangedListener. The full constructor
 * must find the pager before setAdapter and fill the label list before initViewPager, which reads
 * both. The one-argument constructor builds none of this.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import brabenia.wherami.common.R;
import brabenia.wherami.common.ui.adapter.ViewPagerAdapter;
import brabenia.wherami.common.utils.Global;

/**
 * Slide in Tab View
 */
public class SlideTabView extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = "SlideTabView";
	private RelativeLayout mMainView;
	private LinearLayout mTabNamesLayout;
	private ViewPager mViewPager;
	private View mSelectedbBar;
	/**
	 * One label per page, in page order; its index is the page index.
	 */
	private ArrayList<TextView> mTabNameTvs;
	private ViewPagerAdapter adapter;
	private OnPageChangedListener mOnPageChangedListener = null;
	private int mSelectedColor, mNormalColor, mPageCount;

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPageChangedListener = listener;
	}

	public SlideTabView(Context context) {
		super(context);
	}



	/**
	 * tabNames needs at least as many entries as views, and views must be non-empty because the
	 * page count is a divisor in initViewPager.
	 */
	public SlideTabView(Context context, ArrayList<View> views,
			ArrayList<String> tabNames, int selectedColor, int normalColor) {
		super(context);
		mPageCount = views.size();
		mMainView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.slide_tab_view, null);
		mTabNamesLayout = (LinearLayout) mMainView
				.findViewById(R.id.tab_names_layout);
		mViewPager = (ViewPager) mMainView.findViewById(R.id.viewpager);
		mSelectedbBar = mMainView.findViewById(R.id.select_bar);
		adapter = new ViewPagerAdapter(getContext(), views);
		setAdapter(adapter);
		mTabNameTvs = new ArrayList<TextView>();
		mSelectedColor = selectedColor;
		mNormalColor = normalColor;
		for (int i = 0; i < mPageCount; i++) {
			TextView tv = new TextView(getContext());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Global.getDimen(getContext(), R.dimen.tab_text_size));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(getResources().getColor(R.color.text_light));
			tv.setText(tabNames.get(i));
			tv.setTextColor(mNormalColor);
			// Equal weights over the same width give each label an equal share of the row.
			LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tvParam.weight = 1;
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(SlideTabView.this);
			mTabNamesLayout.addView(tv, tvParam);
			mTabNameTvs.add(tv);
		}
		// The layout was inflated without a parent, so it is attached here.
		this.addView(mMainView);
		initViewPager();

	}

	public void initViewPager() {
		ViewGroup.LayoutParams selectedBarLp = mSelectedbBar.getLayoutParams();
		// Bar width is one tab's share of the screen, e.g. 1080 / 3 = 360 px.
		selectedBarLp.width = Global.SCREEN_WIDTH / mPageCount;
		mSelectedbBar.setLayoutParams(selectedBarLp);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Log.v(TAG, position + " " + positionOffset);
				// The cast is to RelativeLayout's layout params, so the bar's parent in the layout
				// must be a RelativeLayout.
				LayoutParams selectedBarLp = (LayoutParams) mSelectedbBar
						.getLayoutParams();
				// Scroll position times bar width, e.g. position 1 with offset 0.5 and a 360 px
				// bar gives a 540 px margin.
				selectedBarLp.leftMargin = (int) ((position + positionOffset) * mSelectedbBar
						.getWidth());
				mSelectedbBar.setLayoutParams(selectedBarLp);
				mSelectedbBar.invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				// All labels are reset before the selected one is highlighted, so only one shows
				// the selected colour.
				for (int i = 0; i < mTabNameTvs.size(); i++) {
					mTabNameTvs.get(i).setTextColor(mNormalColor);
				}
				mTabNameTvs.get(position).setTextColor(mSelectedColor);
				if (mOnPageChangedListener != null) {
					mOnPageChangedListener.onPageChanged(position);
				}
			}
		});
		mViewPager.setCurrentItem(0);
		// The pager is already on page 0, so no selection change is reported and the first label
		// is highlighted here directly.
		mTabNameTvs.get(mViewPager.getCurrentItem()).setTextColor(mSelectedColor);
	}

	public void setAdapter(ViewPagerAdapter adapter) {
		this.adapter = adapter;
		mViewPager.setAdapter(this.adapter);
		// Each page view is also added to the pager as a child, besides being handed to the
		// adapter.
		for (View view : adapter.getViews()) {
			mViewPager.addView(view);
		}
	}

	@Override
	public void onClick(View view) {
		// Matches the clicked label by identity; the pager's page change then recolours the
		// labels.
		for (int i = 0; i < mTabNameTvs.size(); i++) {
			if (view == mTabNameTvs.get(i)) {
				mViewPager.setCurrentItem(i);
			}
		}
	}

	public static interface OnPageChangedListener {

		public void onPageChanged(int index);
	}
}
