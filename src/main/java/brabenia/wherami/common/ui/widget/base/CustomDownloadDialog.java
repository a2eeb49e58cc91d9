/*
 * Titleless dialog on a transparent background that shows a message, a progress bar and a
 * percentage label starting at 0%. Callers push updates through setProgress, which gives the bar
 * and the label the same value.
 */
package brabenia.wherami.common.ui.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import brabenia.wherami.common.R;
import brabenia.wherami.common.utils.Global;

public class CustomDownloadDialog extends Dialog {
	private ProgressBar mProgressBar;
	private TextView mPercentageTv;
	private TextView mMessageTv;

	public CustomDownloadDialog(Context context, String msg) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		setContentView(R.layout.custom_download_dialog);
		mPercentageTv = (TextView) findViewById(R.id.percentage_tv);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mMessageTv = (TextView) findViewById(R.id.message);
		mMessageTv.setText(msg);
		mPercentageTv.setText("0%");
		// Width is three quarters of Global.SCREEN_WIDTH, multiplying before dividing: 1082 * 3 /
		// 4 gives 811.
		getWindow().getAttributes().width = Global.SCREEN_WIDTH * 3 / 4;
	}

	/**
	 * The label shows the raw number, so 150 reads "150%", while ProgressBar clamps its own value
	 * to its range.
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
		mPercentageTv.setText(progress + "%");
	}
}
