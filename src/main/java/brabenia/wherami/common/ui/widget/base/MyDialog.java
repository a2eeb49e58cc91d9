/*
 * Shows a dialog with no title bar and a white background, built from the my_dialog layout. The
 * constructor finds the title view once. Callers then change the title text and add their own
 * views after the layout's existing children.
 */
package brabenia.wherami.common.ui.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import brabenia.wherami.common.R;

public class MyDialog extends Dialog {

	private String mTitle = "";
	private TextView mTitleView;
	private LinearLayout mContentView;

	public MyDialog(Context context) {
		super(context);
		// This must run before setContentView, because a window feature can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.white);
		LayoutInflater inflater = LayoutInflater
				.from(context.getApplicationContext());
		mContentView = (LinearLayout) inflater.inflate(
				R.layout.my_dialog, null);
		setContentView(mContentView);

		mTitleView = (TextView) findViewById(R.id.dialog_title);
		mTitleView.setText(mTitle);

	}

	public void setTitle(String title) {
		mTitle = title;
		mTitleView.setText(mTitle);
	}
	
	public void addView(View view){
		mContentView.addView(view);
	}

}
