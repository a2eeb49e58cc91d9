/*
 * Titleless dialog on a transparent background that shows a message. Both constructors build the
 * same window; one also sets the message, and the other leaves it to setMessage. The static show
 * builds the message variant and shows it in one step, returning the dialog so the caller can
 * dismiss it later.
 */
package brabenia.wherami.common.ui.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import brabenia.wherami.common.R;
import brabenia.wherami.common.utils.Global;

public class CustomProgressDialog extends Dialog {
	private TextView mMessageTv;

	public CustomProgressDialog(Context context, String msg) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		setContentView(R.layout.custom_progress_dialog);
		mMessageTv = (TextView) findViewById(R.id.message);
		mMessageTv.setText(msg);
		// Divides before multiplying, unlike the download dialog: 1082 / 4 * 3 gives 810 here, not
		// 811.
		getWindow().getAttributes().width = Global.SCREEN_WIDTH / 4 * 3;
	}
	
	public CustomProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		setContentView(R.layout.custom_progress_dialog);
		mMessageTv = (TextView) findViewById(R.id.message);
		getWindow().getAttributes().width = Global.SCREEN_WIDTH / 4 * 3;
	}
	
	public static CustomProgressDialog show(Context context, String msg) {
		CustomProgressDialog progress = new CustomProgressDialog(context,msg);
		progress.show();
		return progress;
	}
	
	public void setMessage(String message) {
		mMessageTv.setText(message);
	}
}
