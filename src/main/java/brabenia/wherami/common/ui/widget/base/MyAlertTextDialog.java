/*
 * Alert dialog whose middle view is a single text view that setMessage fills; the buttons keep
 * MyAlertDialog's default dismiss behaviour.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import brabenia.wherami.common.R;

public class MyAlertTextDialog extends MyAlertDialog {
	private TextView messageTv;
	
	public MyAlertTextDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.simple_text, null);
		messageTv = (TextView) view.findViewById(R.id.simple_tv);
        setMiddleView(view);
	}
	
	public void setMessage(String message) {
		messageTv.setText(message);
	}
}
