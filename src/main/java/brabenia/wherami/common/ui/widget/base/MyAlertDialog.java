/*
 * Alert dialog with two text buttons and a middle container for caller content, built on MyDialog.
 * The button bar is inflated in field initialisers. These run after super(context) returns but
 * before the constructor body, so the views exist when listeners are attached and the container is
 * passed to addView. Both buttons dismiss the dialog until setButtonClickListener replaces those
 * listeners. The divider is visible only while both buttons are.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import brabenia.wherami.common.R;

public class MyAlertDialog extends MyDialog {
	/**
	 * Inflated with a null parent, so layout params on the root of alert_dialog_buttons are not
	 * applied.
	 */
	LinearLayout mContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_buttons, null);
	TextView mLeftTv = (TextView) mContainer.findViewById(R.id.left_tv);
	TextView mRightTv = (TextView) mContainer.findViewById(R.id.right_tv);
	LinearLayout mMiddleContainer = (LinearLayout) mContainer.findViewById(R.id.middle_view);
	private View mDivider = mContainer.findViewById(R.id.divider);

	public MyAlertDialog(Context context) {
		super(context);

		mLeftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mRightTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		addView(mContainer);
	}

	/**
	 * Disabling also turns the text gray; enableLeftButton restores black2.
	 */
	public void disableLeftButton() {
		mLeftTv.setEnabled(false);
		mLeftTv.setTextColor(getContext().getResources().getColor(R.color.gray));
	}

	public void disableRightButton() {
		mRightTv.setEnabled(false);
		mRightTv.setTextColor(getContext().getResources().getColor(R.color.gray));
	}

	public void enableLeftButton() {
		mLeftTv.setEnabled(true);
		mLeftTv.setTextColor(getContext().getResources().getColor(R.color.black2));
	}

	public void enableRightButton() {
		mRightTv.setEnabled(true);
		mRightTv.setTextColor(getContext().getResources().getColor(R.color.black2));
	}

	public void setButtonTexts(String leftButtonstr, String rightButtonStr) {
		mLeftTv.setText(leftButtonstr);
		mRightTv.setText(rightButtonStr);
	}

	/**
	 * Hiding either button hides the divider, which only separates two visible buttons.
	 */
	public void hideLeftButton() {
		mLeftTv.setVisibility(View.GONE);
		mDivider.setVisibility(View.GONE);
	}

	public void hideRightButton() {
		mRightTv.setVisibility(View.GONE);
		mDivider.setVisibility(View.GONE);
	}

	public void displayLeftButton() {
		mLeftTv.setVisibility(View.VISIBLE);
		if (mRightTv.getVisibility() == View.VISIBLE)
			mDivider.setVisibility(View.VISIBLE);
	}

	public void displayRightButton() {
		mRightTv.setVisibility(View.VISIBLE);
		if (mLeftTv.getVisibility() == View.VISIBLE)
			mDivider.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the default dismiss listeners, so the new listeners must call dismiss themselves if
	 * the dialog should close; a null listener leaves that button doing nothing.
	 */
	public void setButtonClickListener(View.OnClickListener leftListener, View.OnClickListener rightListener) {
		mLeftTv.setOnClickListener(leftListener);
		mRightTv.setOnClickListener(rightListener);
	}

	/**
	 * Views are appended, so each call adds another view after the earlier ones.
	 */
	public void setMiddleView(View view) {
		mMiddleContainer.addView(view);
	}

}
