/*
 * Builds a standalone header bar by inflating a layout into a RelativeLayout, which the caller
 * fetches with getView and places itself. The constructor looks up every child and hides the back
 * button, the three right-hand buttons and the line. Each of these appears only once showBackBt or
 * the matching setRBt method is called. The back button is wired once to onBackClick, which treats
 * the given Context as an Activity.
 */
package brabenia.wherami.common.ui.widget.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brabenia.wherami.common.R;

public class Banner {

	private Context mContext;
	private ImageView mAppIcon;

	private TextView mTitle;
	private ImageView mRBt1;
	private ImageView mRBt2;
	private ImageView mRBt3;
	private ImageView mBackBt;
	private View mLine;
	private RelativeLayout mView;

	public Banner(Context context) {
		mContext = context;

		// A throwaway LinearLayout serves as parent with attachToRoot false, so the root's layout
		// params are resolved without attaching the view anywhere; the caller adds getView() to
		// its own hierarchy.
		mView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.banner, new LinearLayout(context), false);

		initView();
	}

	public void initView() {
		mBackBt = (ImageView) mView.findViewById(R.id.back_iv);
		mRBt1 = (ImageView) mView.findViewById(R.id.rbt_1);
		mRBt2 = (ImageView) mView.findViewById(R.id.rbt_2);
		mRBt3 = (ImageView) mView.findViewById(R.id.rbt_3);
		mTitle = (TextView) mView.findViewById(R.id.title_tv);
		mAppIcon = (ImageView) mView.findViewById(R.id.appic_iv);
		mLine = mView.findViewById(R.id.line);

		mBackBt.setVisibility(View.GONE);
		mRBt1.setVisibility(View.GONE);
		mRBt2.setVisibility(View.GONE);
		mRBt3.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);

		mBackBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick();
			}
		});
	}

	/**
	 * The back button and the line are shown together, and nothing in this class hides them again.
	 */
	public void showBackBt() {
		mBackBt.setVisibility(View.VISIBLE);
		mLine.setVisibility(View.VISIBLE);
	}

	public void setTitle(String str) {
		mTitle.setText(str);
	}

	public void setAppIcon(int resId) {
		mAppIcon.setImageResource(resId);
	}

	/**
	 * Icon, listener and visibility are set in one call, so the button is never shown without the
	 * listener passed here.
	 */
	public void setRBt1(int resId, View.OnClickListener listener) {
		mRBt1.setImageResource(resId);
		mRBt1.setOnClickListener(listener);
		mRBt1.setVisibility(View.VISIBLE);
	}

	public void setRBt2(int resId, View.OnClickListener listener) {
		mRBt2.setImageResource(resId);
		mRBt2.setOnClickListener(listener);
		mRBt2.setVisibility(View.VISIBLE);
	}

	public void setRBt3(int resId, View.OnClickListener listener) {
		mRBt3.setImageResource(resId);
		mRBt3.setOnClickListener(listener);
		mRBt3.setVisibility(View.VISIBLE);
	}

	public View getView() {
		return mView;
	}

	/**
	 * The Context is cast to Activity, so a Banner built from any other Context throws
	 * ClassCastException on back click. The transition is applied after finish so the closing
	 * screen slides out to the right.
	 */
	public void onBackClick() {
		((Activity) mContext).finish();
		((Activity) mContext).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
