/*
 * Shows a search screen that sends the user to a result screen chosen by the "from" intent extra.
 * A typed query is saved to the history view and then sent as a keyword search. A tapped history
 * entry is sent the same way, or the full history is opened. A background thread loads the site's
 * types, child-type map and images, builds a sorted category list, and hands it to the list view
 * on the UI thread. Each category row starts a type-id search, and the last row starts an "all"
 * search.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;

import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.ui.widget.QueryHistoryView;
import brabenia.wherami.common.utils.ListViewSizeHelper;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewSearchActivity extends Activity implements View.OnClickListener {
    
    /**
     * Intent extra key holding FROM_MAP or FROM_DIRECTORY; it picks both the result screen and the
     * favorites screen.
     */
    public static final String BUNDLE_FROM = "from";
    public static final int FROM_MAP = 0;
    public static final int FROM_DIRECTORY = 1;
    
    /**
     * Result activity for keyword, type and "all" searches; set once in onCreate from the "from"
     * extra and left null for any other value.
     */
    private Class target;
    private QueryHistoryView queryHistoryView;
    private int from;
    private ListView categoryListView;
    
    private ImageButton favoriteListButton;
    private ScrollView scrollView;
    private SearchView searchView;
    
    
    /**
     * Refreshed on every resume, but the category thread keeps the copy taken in onCreate, so the
     * category names stay in the language of creation.
     */
    private String mCurrentLanguage;
    
    @Override
    protected void onResume(){
        super.onResume();
        mCurrentLanguage = LanguageController.getLanguage();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_search_activity);
        
        
        HCBackgroundWithTopLeftIcon backgroundWithTopLeftIcon = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
        backgroundWithTopLeftIcon.setLeftTopIcon(new HCBackController(this));
        
        
        
        // A missing extra gives -1, which matches neither case below.
        from = getIntent().getIntExtra(BUNDLE_FROM, -1);
        switch (from) {
            case FROM_MAP:
                target = NormalNewSearchResultActivity.class;
                break;
            case FROM_DIRECTORY:
                target = DirectoryNewSearchResultActivity.class;
                break;
            default:
                break;
        }
    
        
        favoriteListButton = (ImageButton) findViewById(R.id.favorite_list);
        favoriteListButton.setOnClickListener(this);
    
        searchView = (SearchView) findViewById(R.id.search_panel);
        searchView.setContentDescription(LanguageController.getString("search"));
        searchView.setQueryHint(LanguageController.getString("search"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit shows a prompt and returns true, so no history entry is saved
                // and no search starts.
                if (query.length() == 0) {
                    Toast.makeText(NewNewSearchActivity.this, LanguageController.getString("enter_facility"), Toast
                        .LENGTH_SHORT).show();
                    return true;
                }
                
                // The query is saved before the result screen opens, so it shows up in the history
                // list on return.
                queryHistoryView.saveHistory(query);
                Intent intent = new Intent(NewNewSearchActivity.this, target);
                intent.putExtra("searchType", "keyword");
                intent.putExtra("keyword", query);
                ActivityUtils.startActivityWithoutTransition(NewNewSearchActivity.this, intent);
                
                
                return true;
            }
    
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the history by the current text; scrollView is assigned further down in
                // onCreate, before any user typing can fire this.
                queryHistoryView.updateList(newText);
                scrollView.scrollTo(0, 0);
                return true;
            }
        });
    
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        queryHistoryView = (QueryHistoryView) findViewById(R.id.history_view);
        queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String item, boolean isMore) {
                // isMore marks the history row that opens the full history screen rather than
                // searching for its text.
                if (!isMore) {
                    Intent intent = new Intent(NewNewSearchActivity.this, target);
                    intent.putExtra("searchType", "keyword");
                    intent.putExtra("keyword", item);
                    ActivityUtils.startActivityWithoutTransition(NewNewSearchActivity.this, intent);
                    
                } else {
                    Intent intent = new Intent(NewNewSearchActivity.this, NewNewSearchHistoryActivity.class);
                    // The cast means getHistory must return an ArrayList at runtime, or this
                    // throws ClassCastException.
                    intent.putExtra("history", (ArrayList<String>)queryHistoryView.getHistory());
                    ActivityUtils.startActivityWithoutTransition(NewNewSearchActivity.this, intent);
                }
            }
    
        });
    
        categoryListView = (ListView) findViewById(R.id.category_lv);
        final String siteKey = SiteManager.getInstance().getCurrentSiteInfo().key;
        mCurrentLanguage = LanguageController.getLanguage();
        // Final copy of the language that the worker thread reads, since the field can change on a
        // later resume.
        final String startLan = mCurrentLanguage;
        final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
        SiteManager.getInstance().getCurrentSiteInfo();
        new Thread(new Runnable() {
    
            @Override
            public void run() {
    
                // All three futures are requested before the first getData wait.
                Future tidTypeFuture = siteData.requestTypeIdToTypes();
                Future tidChildrenFuture = siteData.requestTypeIdToChildrenTypes();
                Future iidImgFuture = siteData.requestImgIdToImgsFuture();
                
                final ArrayList<TypeListAdapter.Datum> data = new ArrayList<>();
                final HashMap<Integer, Type> tidChildrenTypes;
                final HashMap<Integer, Type> tidTypes;
                final HashMap<Integer,Img> iidImg;
                // If any wait is interrupted, the thread returns without posting anything, and the
                // category list stays without an adapter.
                try {
                    tidChildrenTypes = (HashMap<Integer, Type>) tidChildrenFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
    
                try {
                    tidTypes = (HashMap<Integer, Type>) tidTypeFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
    
                try {
                    iidImg = (HashMap<Integer, Img>) iidImgFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
    
                for (Type type : tidTypes.values()) {
    
                    // Only types whose id is not a key in the children map are listed.
                    if (!tidChildrenTypes.containsKey(type.getId())) {
                        TypeListAdapter.Datum datum = new TypeListAdapter.Datum(type.getId());
                        data.add(datum);
                        // The name is taken from the description's language data using the
                        // language captured at creation.
                        datum.typeName = LanguageController.parseLanJson(type.getDescription(), startLan);
                        Img img = iidImg.get(type.getLogoID());
                        
                        // A type whose logo id has no image keeps the default iconPath.
                        if (img != null) {
                            datum.iconPath = img.getImDlPath();
                        }
                    }
                }
    
                // Order types by their ranks along the hierarchy, compared from the root down
                Collections.sort(data, new Comparator<TypeListAdapter.Datum>() {
                    @Override
                    public int compare(TypeListAdapter.Datum o1, TypeListAdapter.Datum o2) {
    
                        // Each stack gets the type's rank first and the root's rank last, so
                        // popping yields ranks from the root down. Every parent id up to -1 must
                        // be present in tidTypes, or get returns null here.
                        Stack<Integer> s1 = new Stack<>();
                        Stack<Integer> s2 = new Stack<>();
    
                        int tid = o1.typeId;
                        do {
                            Type type = tidTypes.get(tid);
                            s1.push(type.getRank());
                            tid = type.getParentId();
                        } while (tid != -1);
    
                        tid = o2.typeId;
                        do {
                            Type type = tidTypes.get(tid);
                            s2.push(type.getRank());
                            tid = type.getParentId();
                        } while (tid != -1);
    
                        // Example: o1 ranks root 2, child 5; o2 ranks root 2, child 3, grandchild
                        // 1. Pop 2 and 2, which are equal, with both stacks non-empty. Pop 5 and
                        // 3, so return 1 and o1 sorts after o2.
                        while (true) {
                            Integer t1 = s1.pop();
                            Integer t2 = s2.pop();
    
                            if (t1 < t2) {
                                return -1;
                            } else if (t1 > t2) {
                                return 1;
                            }
    
                            // When one path is a prefix of the other, the shorter one sorts first.
                            // Example: o1 ranks [2] and o2 ranks [2,3] give -1 after the first
                            // pop.
                            if (s1.size() == 0 && s2.size() == 0) {
                                return 0;
                            } else if (s1.size() == 0) {
                                return -1;
                            } else if (s2.size() == 0) {
                                return 1;
                            }
                        }
                    }
                });
    
                // Views may only be touched on the UI thread, so the adapter and click listener
                // are set through runOnUiThread.
                NewNewSearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TypeListAdapter adapter = new TypeListAdapter(NewNewSearchActivity.this, data);
                        categoryListView.setAdapter(adapter);
    
                        ListViewSizeHelper.getListViewSize(categoryListView);
    
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                                Intent intent = new Intent(NewNewSearchActivity.this, target);
                                // The last adapter position is compared against getCount(), so it
                                // gives an "all" search with no typeId. Every other position sends
                                // its row's typeId.
                                if (pos == categoryListView.getAdapter().getCount() - 1) {
                                    intent.putExtra("searchType", "all");
                                } else {
                                    intent.putExtra("searchType", "typeId");
                                    intent.putExtra("typeId", ((TypeListAdapter.Datum) categoryListView.getAdapter().getItem(pos)).typeId);
                                }
                                ActivityUtils.startActivityWithoutTransition(NewNewSearchActivity.this, intent);
                            }
                        });
                    }
                });
            }
        }).start();
    }
    
    @Override
    public void onBackPressed() {
        // Finishes through the same no-transition helper used for starting screens here, instead
        // of the default back handling.
        ActivityUtils.finishWithoutTransition(this);
    }
    
    @Override
    public void onClick(View v) {
        // Only the favorites button is wired to this listener; the favorites screen follows the
        // same from value as the search target.
        if (v == favoriteListButton) {
            switch (from) {
                case FROM_MAP:
                    ActivityUtils.startActivityWithoutTransition(this, new Intent(this, NormalFavoriteListActivity.class));
                    break;
                case FROM_DIRECTORY:
                    ActivityUtils.startActivityWithoutTransition(this, new Intent(this, DirectoryFavoriteListActivity.class));
                    break;
                default:
                    // A from value other than FROM_MAP or FROM_DIRECTORY makes this button throw
                    // IllegalArgumentException.
                    throw new IllegalArgumentException();
            }
        }
    }
}
