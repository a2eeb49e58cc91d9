package brabenia.wherami.common.utils;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewSizeHelper {
	
	public static void getListViewSize(ListView myListView) {
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null) {
			// nothing to measure
			return;
		}
		// measure every item to get the total height
		int totalHeight = 0;
		for (int position = 0; position < myListAdapter.getCount(); position++) {
			View listItem = myListAdapter.getView(position, null, myListView);
			// measure(0, 0) passes UNSPECIFIED for both axes, so each row reports its natural
			// height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		// apply the total height, including dividers, to the list view
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		// n rows have n - 1 dividers. Three rows of 50 px with 2 px dividers give 154.
		params.height = totalHeight
				+ (myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1));
		myListView.setLayoutParams(params);
		// print height of adapter on log
		Log.i("height of listItem:", String.valueOf(totalHeight));
		
	}

}
