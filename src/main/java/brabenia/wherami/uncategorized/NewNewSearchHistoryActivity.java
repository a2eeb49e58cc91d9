/*
 * Full search-history screen: lists the keywords passed in the "history" extra, and a tap opens a
 * keyword search in the result activity chosen by the "from" extra. Any "location" extra from the
 * launching intent is forwarded with it. Every activity started from here runs without a
 * transition animation, because startActivity is overridden.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewSearchHistoryActivity extends Activity {

    /**
     * Same caller key and values as the search screen, which passes its own "from" through to this
     * one.
     */
    public static final String BUNDLE_FROM = "from";
    public static final int FROM_MAP = 0;
    public static final int FROM_DIRECTORY = 1;

    private List<String> history = new ArrayList<>();
    private SearchHistoryAdapter adapter;
    private ListView historyLv;
    private final int INFINITE = Integer.MAX_VALUE - 1;

    private int from;

    private SiteConfig mSiteInfo;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current site's key with the state bundle; onCreate hands the bundle back to
        // MyApplication.onActivityRestore before super.onCreate.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Clears the pending transition right after each start, which the row click below relies
        // on.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();

        setContentView(R.layout.new_new_search_history_activity);
        ((HCBackgroundWithTopLeftIcon)findViewById(brabenia.mapviewapi.R.id.background)).setLeftTopIcon(new HCBackController(this));

        // Missing extra gives -1, which makes a row tap throw IllegalArgumentException.
        from = getIntent().getIntExtra(BUNDLE_FROM, -1);

        history = (ArrayList<String>)getIntent().getSerializableExtra("history");

        historyLv = (ListView)findViewById(brabenia.mapviewapi.R.id.history_lv);

        // INFINITE is passed as the adapter's third argument, and the more entry is turned off.
        adapter = new SearchHistoryAdapter(history, this, INFINITE);
        adapter.setHasMore(false);
        adapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String keyword, boolean isMore) {

                Class target = null;
                switch (from) {
                    case FROM_MAP:
                        target = NormalNewSearchResultActivity.class;
                        break;
                    case FROM_DIRECTORY:
                        target = DirectoryNewSearchResultActivity.class;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }

                final Intent intent = new Intent(NewNewSearchHistoryActivity.this, target);
                intent.putExtra("searchType", "keyword");
                intent.putExtra("keyword", keyword);
                // The cast picks the Parcelable overload of putExtra for the value read back from
                // getParcelableExtra.
                intent.putExtra("location", (Parcelable)
                        getIntent().getParcelableExtra("location"));
                startActivity(intent);
            }
        });
        historyLv.setAdapter(adapter);
    }
}
