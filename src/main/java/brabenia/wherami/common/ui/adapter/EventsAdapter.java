/*
 * Adapter for an event list in which at most one row, the one at openIndex, is expanded to show
 * its description and a navigation button. Other rows show only title, time range and address.
 * Callers change openIndex and refresh the list to expand a different row.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.dynamic.Event;

public class EventsAdapter extends BaseAdapter {

  private Context mContext = null;
  private List<Event> mEvents = new ArrayList<>();
  private OnNaviBtClickListener mOnNaviBtOnClickListener = null;
  /**
   * -1 leaves every row collapsed; any value outside 0..count-1 has the same effect.
   */
  public int openIndex = -1;

  public EventsAdapter(Context mContext, List<Event> mEvents, OnNaviBtClickListener mOnNaviBtOnClickListener) {
    // The passed list replaces the default empty one, so a null argument makes getCount throw.
    this.mEvents = mEvents;
    this.mContext = mContext;
    this.mOnNaviBtOnClickListener = mOnNaviBtOnClickListener;
  }

  @Override
  public int getCount() {
    return mEvents.size();
  }

  @Override
  public Object getItem(int i) {
    return mEvents.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final LinearLayout view;
    if (convertView == null) {
      // There is no view holder here, so child views are looked up again on every bind.
      view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.event_item, null);
    } else {
      view = (LinearLayout) convertView;
    }
    TextView titleTv = (TextView) view.findViewById(R.id.titleTv);
    TextView timeTv = (TextView) view.findViewById(R.id.timeTv);
    TextView addressTv = (TextView) view.findViewById(R.id.addressTv);
    TextView descriptionTv = (TextView) view.findViewById(R.id.description);
    ImageButton naviBt = (ImageButton) view.findViewById(R.id.naviBt);
    titleTv.setText(mEvents.get(position).title);
    timeTv.setText(mEvents.get(position).getStartTimeString() + " - " + mEvents.get(position).getEndTimeString());
    addressTv.setText(mEvents.get(position).address);
    if (position == openIndex) {
      descriptionTv.setVisibility(View.VISIBLE);
      naviBt.setVisibility(View.VISIBLE);
      // The listener reports the row position, not the event, so the receiver maps it back to an
      // Event, for example through getItem.
      naviBt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          mOnNaviBtOnClickListener.onNaviBtClick(position);
        }
      });
      descriptionTv.setText(mEvents.get(position).description);
    } else {
      // Collapsed rows keep any earlier click listener, but the button is GONE, so it cannot be
      // tapped.
      descriptionTv.setVisibility(View.GONE);
      naviBt.setVisibility(View.GONE);
    }
    return view;
  }

  public interface OnNaviBtClickListener {
    void onNaviBtClick(int position);
  }
}
