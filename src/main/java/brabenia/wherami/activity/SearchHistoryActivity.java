/*
 * SearchHistoryActivity shows the full keyword history that SearchActivity passes in the "history"
 * extra, with no "more" row. Tapping a keyword opens NormalNewSearchResultActivity with that
 * keyword and forwards any "location" bundle from this activity's own intent. The adapter receives
 * whatever list the history field holds when initViews runs, so the history appears only if
 * handleIntent has set the field by then.
 */
package brabenia.wherami.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.ui.activity.LinearBaseActivity;
import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.ui.widget.base.ButtonBanner;
import brabenia.wherami.uncategorized.NormalNewSearchResultActivity;

import wherami.oceanterminal.R;

public class SearchHistoryActivity extends LinearBaseActivity {
    private ListView historyLv;
    private List<String> history = new ArrayList<>();
    private SearchHistoryAdapter adapter;
    /**
     * Integer.MAX_VALUE - 1, which is 2147483646, passed as the adapter's third constructor
     * argument.
     */
    private final int INFINITE = Integer.MAX_VALUE-1;
    private ButtonBanner banner;
    private View mainView;

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    protected void initViews() {
        mainView = inflateView(R.layout.search_history_activity, getContentView());
        banner = (ButtonBanner) mainView.findViewById(brabenia.mapviewapi.R.id.banner);
        historyLv = (ListView) mainView.findViewById(brabenia.mapviewapi.R.id.history_lv);
        banner.setLeftBt(brabenia.mapviewapi.R.drawable.back_ic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left, brabenia.mapviewapi.R.anim.slide_out_right);
            }
        });

        banner.setTitleText(getString("more_history"));
        banner.hideRightBt();
        adapter = new SearchHistoryAdapter(history, getContext(), INFINITE);
        // With no "more" row, the listener below ignores isMoreItem and treats every row as a
        // keyword.
        adapter.setHasMore(false);

        adapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String keyword, boolean isMoreItem) {
                Intent intent = new Intent(SearchHistoryActivity.this, NormalNewSearchResultActivity.class);
                intent.putExtra("searchType", "keyword");
                intent.putExtra("keyword", keyword);
                // This is null when the screen is started from SearchActivity, which puts only the
                // "history" extra.
                Bundle location = SearchHistoryActivity.this.getIntent().getParcelableExtra("location");
                intent.putExtra("location", location);
                startActivity(intent);
                overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_right, brabenia.mapviewapi.R.anim.slide_out_left);
            }
        });
        historyLv.setAdapter(adapter);

        addView(mainView);
    }

    @Override
    public void initData() {

    }

    @Override
    public void handleIntent(Intent intent) {
        // The field becomes null if the extra is absent; the cast is unchecked.
        history = (List<String>) intent.getSerializableExtra("history");
    }

   @Override
    public void onBackPressed() {
        // Same close and slide animation as the banner's back button.
        finish();
       overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left, brabenia.mapviewapi.R.anim.slide_out_right);
    }
}
