/*
 * Short toast showing a view inflated from transparent_toast; showText puts the text into its
 * toast_text view and shows it, so one instance can be reused for new messages.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import brabenia.wherami.common.R;

public class TransparentToast extends Toast{
	private TextView mText;
	public TransparentToast(Context context) {
		super(context);
		setDuration(Toast.LENGTH_SHORT);
		View root = LayoutInflater.from(context).inflate(R.layout.transparent_toast, null);
		mText = (TextView)root.findViewById(R.id.toast_text);
		setView(root);
	}
	
	public void showText(String text){
		mText.setText(text);
		show();
	}

}
