/*
 * Lists the full search history handed over by the caller and turns a tap on any entry into a
 * keyword search. The adapter is built with no more-row, and each result screen it opens receives
 * whatever location extra this screen was given. Opening a screen from here has no transition,
 * while going back slides out to the right.
 */
package brabenia.wherami.uncategorized;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brabenia.mapviewapi.R;
import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.dataapi.language.LanguageController;

public class NewSearchHistoryActivity extends ActivityWithToolBar {

    private ListView historyLv;
    private List<String> history = new ArrayList<>();
    private SearchHistoryAdapter adapter;
    private final int INFINITE = Integer.MAX_VALUE - 1;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(wherami.oceanterminal.R.layout.new_search_history_activity);
        getSupportActionBar().setTitle(LanguageController.getString("more_history", LanguageController.getLanguage()));

        // Replaces the empty default list with the string ArrayList put under history; the result
        // is null if the extra is absent.
        history = (ArrayList<String>) getIntent().getSerializableExtra("history");

        historyLv = (ListView) findViewById(R.id.history_lv);
        adapter = new SearchHistoryAdapter(history, this, INFINITE);

        adapter.setHasMore(false);
        adapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String text, boolean isMore) {

                Intent intent = new Intent(NewSearchHistoryActivity.this, NormalNewSearchResultActivity.class);
                intent.putExtra("searchType", "keyword");
                intent.putExtra("keyword", text);

                // The location is forwarded as received; when this screen got none, the extra is
                // put with a null value.
                Parcelable location = getIntent().getParcelableExtra("location");
                intent.putExtra("location", location);

                startActivity(intent);
            }
        });

        historyLv.setAdapter(adapter);
    }
}
