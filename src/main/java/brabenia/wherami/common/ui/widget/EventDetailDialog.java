/*
 * Shows a centred, title-less dialog for one Event with its title, time range, address and
 * description, as wide as Global.SCREEN_WIDTH and without dimming behind it; the navigation button
 * calls the listener passed in, and a tap outside closes the dialog.
 */
package brabenia.wherami.common.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import brabenia.wherami.common.R;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.dynamic.Event;

public class EventDetailDialog extends Dialog{

	public EventDetailDialog(Context context, Event event ,final View.OnClickListener onClickListener) {
		super(context);
		this.setCanceledOnTouchOutside(true);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.event_item);
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(R.drawable.trans30_black);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = Global.SCREEN_WIDTH;
		// A dimAmount of 0 leaves the screen behind undimmed, so the shading comes only from the
		// window's own background drawable.
		wl.dimAmount = 0.f;
		window.setAttributes(wl);
		
		((TextView)findViewById(R.id.titleTv)).setText(event.title);
		((TextView)findViewById(R.id.timeTv)).setText(event.getStartTimeString() + " - " + event.getEndTimeString());
		((TextView)findViewById(R.id.addressTv)).setText(event.address);
		((TextView)findViewById(R.id.description)).setText(event.description);
		((ImageButton)findViewById(R.id.naviBt)).setOnClickListener(onClickListener);
	}
}
