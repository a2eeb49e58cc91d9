/*
 * Full-width dialog listing nearby events in a ListView fed by an EventsAdapter given through
 * setAdapter; row taps go to the listener passed in. Its height is the display height minus 30 dp,
 * and nothing behind it is dimmed. When the adapter is empty, a centred, localized no-data text is
 * shown in place of the list. A language change refreshes that text and the rows, and dismiss
 * resets the adapter's openIndex to -1. The context must be an Activity, because its window
 * manager supplies the display size.
 */
package brabenia.wherami.common.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import brabenia.wherami.common.R;
import brabenia.wherami.common.ui.adapter.EventsAdapter;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.language.NewLanchangeObserver;

public class EventDialog extends Dialog implements NewLanchangeObserver{
	private ListView listView;
	private TextView title;
	private TextView emptyTextView;
	public EventDialog(Context context, final AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		this.setCanceledOnTouchOutside(true);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.event_dialog);
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams wl = window.getAttributes();
		// The cast requires an Activity context; any other Context type throws ClassCastException.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		wl.width = screenSize.x;
		
		// If dip2px(30) gives 90, a 1920-pixel-tall display yields a height of 1920 - 90 = 1830.
		wl.height = screenSize.y - (int)(0.5 + Global.dip2px(30));
		window.setAttributes(wl);
		
		wl = window.getAttributes();
		wl.dimAmount = 0.f;
		window.setAttributes(wl);
		listView = (ListView)findViewById(R.id.event_lv);
		listView.setOnItemClickListener(onItemClickListener);
		
		title = (TextView)findViewById(R.id.title);
		title.setText(LanguageController.getString("event_nearby"));
		
		window.setBackgroundDrawableResource(R.drawable.trans30_black);
		listView.setCacheColorHint(0);
		listView.setBackgroundResource(R.drawable.trans30_black);
		// The empty view has to be in the layout hierarchy for setEmptyView to show it, so it is
		// added to the list's parent, hidden at first; ListView then switches between the list and
		// this view as the adapter empties and fills.
		View emptyView = getEmptyView();
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
	}
	public void setAdapter(EventsAdapter eventsAdapter){
		listView.setAdapter(eventsAdapter);
	}
	
	private View getEmptyView() {
		LinearLayout ll = new LinearLayout(getContext());
		emptyTextView = new TextView(getContext());
		emptyTextView.setGravity(Gravity.CENTER);
		emptyTextView.setText(LanguageController.getString("no_data"));
		emptyTextView.setTextColor(Color.WHITE);
		emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tvlp.gravity = Gravity.CENTER;
		ll.addView(emptyTextView, tvlp);
		ll.setVisibility(View.GONE);
		return ll;
	}	
	
	@Override
	public void onLanChanged(String language) {
		// Relabels the empty view and redraws the rows; an adapter must already be set, because
		// getAdapter is cast and used without a null check.
		emptyTextView.setText(LanguageController.getIdWithLanguageAdaptation("string", "no_data"));
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Guarded because dismiss can run before setAdapter. Setting openIndex to -1 means the
		// next time the dialog is shown, no entry starts open.
		if(listView.getAdapter() != null){
			((EventsAdapter)listView.getAdapter()).openIndex = -1;
		}
		
	}
	
	
}
