/*
 * A search-history list backed by a file. The constructor loads saved queries, passes them to an
 * adapter limited to four displayed rows and applies an empty filter. saveHistory trims the query
 * and adds it to both the adapter and the file. updateList filters through the adapter, hides the
 * whole view when the adapter reports one item or fewer, and then runs the list size helper on the
 * list.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.utils.FileUtil;
import brabenia.wherami.common.utils.ListViewSizeHelper;

public class QueryHistoryView extends LinearLayout {
	private ListView historyLv;
	private SearchHistoryAdapter historyAdapter;
	private List<String> history;
	/**
	 * Passed to the adapter as its display limit.
	 */
	private static final int MAX_DISPLAY_COUNT = 4;

	public QueryHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(LayoutInflater.from(context).inflate(R.layout.search_history_view,
				null));
		historyLv = (ListView) findViewById(R.id.history_lv);
		history = getHistoryFromFile();
		historyAdapter = new SearchHistoryAdapter(history, context,
				MAX_DISPLAY_COUNT);
		historyLv.setAdapter(historyAdapter);
		updateList("");
	}

	private List<String> getHistoryFromFile() {
		return FileUtil.getQueryHistory(getContext());
	}

	/**
	 * The query is trimmed for both the adapter and the file, so "  cafe " is stored as "cafe".
	 */
	public void saveHistory(String query) {
		historyAdapter.addHistory(query.trim());
		FileUtil.saveQueryHistory(getContext(), query.trim());
	}

	public void updateList(String filter) {
		historyAdapter.updateList(filter);
		// A count of 0 or 1 hides the view, so it appears only when at least two adapter items
		// remain after filtering.
		if (historyAdapter.getCount() <= 1) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
		}
		ListViewSizeHelper.getListViewSize(historyLv);
	}

	public void setOnHistoryItemClickListener(
			SearchHistoryAdapter.OnItemClickListener onItemClickListener) {
		historyAdapter.setOnItemClickListener(onItemClickListener);
	}

	public List<String> getHistory() {
		// Returns the same list object that was loaded from the file and given to the adapter.
		return history;
	}

}
