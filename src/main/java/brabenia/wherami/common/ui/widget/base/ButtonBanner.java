/*
 * Header bar that inflates its layout directly into itself as a vertical LinearLayout, so it can
 * be declared in XML and configured from code. It holds a left button, two right buttons and a
 * title, plus line1 beside the left button and line2 shared by both right buttons. The show and
 * hide methods keep the lines in step with the buttons: line2 stays visible while either right
 * button is visible, and becomes invisible only when neither is.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brabenia.wherami.common.R;

public class ButtonBanner extends LinearLayout {

	private TextView title;
	private ImageView leftBt, rightBt,rightBt2;
	private View line1, line2;

	public ButtonBanner(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOrientation(LinearLayout.VERTICAL);

		// Passing this as root attaches the inflated children to the banner itself, so v is the
		// banner and the lookups below search its own children.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.button_banner, this);

		leftBt = (ImageView) v.findViewById(R.id.banner_lbt);
		rightBt = (ImageView) v.findViewById(R.id.banner_rbt);
		rightBt2 = (ImageView) v.findViewById(R.id.banner_rbt2);
		title = (TextView) v.findViewById(R.id.title_tv);
		line1 = v.findViewById(R.id.line);
		line2 = v.findViewById(R.id.line2);
	}

	public void setLeftBt(int resId, OnClickListener listener) {
		leftBt.setImageResource(resId);
		leftBt.setOnClickListener(listener);
	}

	/**
	 * Replaces only the click listener and keeps whatever icon the layout or an earlier call set.
	 */
	public void setLeftBt(OnClickListener listener) {
		leftBt.setOnClickListener(listener);
	}

	public void setRightBt(int resId, OnClickListener listener) {
		rightBt.setImageResource(resId);
		rightBt.setOnClickListener(listener);
	}
	
	public void setRightBt2(int resId, OnClickListener listener) {
		rightBt2.setImageResource(resId);
		rightBt2.setOnClickListener(listener);
	}

	public void setTitle(String title, OnClickListener listener) {
		this.title.setText(title);
		this.title.setOnClickListener(listener);
	}

	public void setTitleText(String title) {
		this.title.setText(title);
	}

	public void setRightBtIcon(int resId) {
		rightBt.setImageResource(resId);
	}

	public void setLeftBtIcon(int resId) {
		leftBt.setImageResource(resId);
	}
	
	public void setRightBt2(int resId) {
		rightBt2.setImageResource(resId);
	}

	public void hideLeftBt() {
		line1.setVisibility(View.GONE);
		leftBt.setVisibility(View.GONE);
	}

	/**
	 * rightBt becomes INVISIBLE and keeps its space, while hideRightBt2 uses GONE. In both cases
	 * the shared line2 is hidden only if the other right button is also not visible; for example,
	 * with rightBt2 still VISIBLE, line2 stays.
	 */
	public void hideRightBt() {
		rightBt.setVisibility(View.INVISIBLE);
		if (rightBt.getVisibility()!=View.VISIBLE && rightBt2.getVisibility()!=View.VISIBLE) {
			line2.setVisibility(View.INVISIBLE);
		}
	}

	public void hideRightBt2() {
		rightBt2.setVisibility(View.GONE);
		if (rightBt.getVisibility()!=View.VISIBLE && rightBt2.getVisibility()!=View.VISIBLE) {
			line2.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Showing either right button always shows line2, so both right buttons must be hidden before
	 * line2 goes away.
	 */
	public void showRightBt() {
		rightBt.setVisibility(View.VISIBLE);
		line2.setVisibility(View.VISIBLE);
	}
	
	public void showRightBt2() {
		rightBt2.setVisibility(View.VISIBLE);
		line2.setVisibility(View.VISIBLE);
	}

	public void showLeftBt() {
		leftBt.setVisibility(View.VISIBLE);
		line1.setVisibility(View.VISIBLE);
	}
}
