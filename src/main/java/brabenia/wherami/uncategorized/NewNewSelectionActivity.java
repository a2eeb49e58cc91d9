/*
 * Lets the user choose how to search for a facility: a typed keyword, an entry from the search
 * history, a facility category, or nearby facilities. Every search choice reuses the launching
 * Intent, sets searchType and related extras on it, and starts SelectionNewSearchResultActivity
 * without a transition. The category list is built on a background thread from three SiteData
 * lookups. It lists only leaf types, sorted by their rank path, and then installs the adapter on
 * the UI thread. The my-location button instead opens NewNewNavigationActivity with a
 * location-type extra.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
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

import garnenia.NavigationLocationType;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewSelectionActivity extends Activity implements View.OnClickListener {

    private View lookAroundBt;
    private TextView lookAroundTv;

    private QueryHistoryView queryHistoryView;
    private SearchView searchView;
    private View myLocationBt;
    private TextView myLocationTv;
    private View selectOnMapBt;
    private TextView selectOnMapTv;

    /**
     * This is the Intent that started the activity, kept and changed for each search, so its
     * original extras are passed on too. Extras from earlier choices stay on it as well, and
     * searchType decides which ones are read.
     */
    private Intent request;

    private ScrollView scrollView;

    private ListView categoryListView;

    private View selectionLayout;

    private String mCurrentLanguage;

    protected void onResume() {
        super.onResume();

        // The language is read again on each resume, but the category names keep the language
        // captured in onCreate.
        mCurrentLanguage = LanguageController.getLanguage();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_new_selection_activity);


        HCBackgroundWithTopLeftIcon bg = findViewById(brabenia.mapviewapi.R.id.background);
        bg.setLeftTopIcon(new HCBackController(this));

        request = getIntent();



        searchView = findViewById(R.id.search_panel);
        searchView.setContentDescription(LanguageController.getString("search"));
        searchView.setQueryHint(LanguageController.getString("search"));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {


                // An empty submission shows a hint and returns true, so no search starts.
                if(query.length() == 0)
                {
                    Toast.makeText(NewNewSelectionActivity.this, LanguageController.getString("enter_facility"), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The query is saved to the history before the search starts, so it is listed when
                // the user comes back.
                queryHistoryView.saveHistory(query);

                request.setClassName(NewNewSelectionActivity.this, SelectionNewSearchResultActivity.class.getName());
                request.putExtra("searchType", "keyword");
                request.putExtra("keyword", query);
                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivity.this, request);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each keystroke filters the history list, and the scroll view jumps to the top so
                // the filtered entries are visible.
                queryHistoryView.updateList(newText);
                scrollView.scrollTo(0, 0);

                return true;
            }
        });


        scrollView = findViewById(R.id.scroll_view);

        lookAroundBt = findViewById(R.id.look_around_bt);
        lookAroundBt.setOnClickListener(this);

        lookAroundTv = findViewById(R.id.look_around_tv);
        lookAroundTv.setText(LanguageController.getString("look_around"));


        selectionLayout = findViewById(R.id.selection_layout);

        myLocationBt = findViewById(R.id.myloc_bt);
        myLocationBt.setOnClickListener(this);
        myLocationTv = findViewById(R.id.myloc_tv);
        myLocationTv.setText(LanguageController.getString("button_my_location"));

        selectOnMapBt = findViewById(R.id.select_on_map_bt);
        selectOnMapBt.setOnClickListener(this);
        selectOnMapTv = findViewById(R.id.select_on_map_tv);
        selectOnMapTv.setText(LanguageController.getString("select_on_map"));

        queryHistoryView = findViewById(R.id.history_view);


        // set history item's click listener
        queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String value, boolean moreEntry) {

                // A normal history entry runs a keyword search for its text. The "more" entry
                // opens the full history screen with a slide animation instead.
                if (!moreEntry) {

                    request.setClassName(NewNewSelectionActivity.this, SelectionNewSearchResultActivity.class.getName());
                    request.putExtra("searchType", "keyword");
                    request.putExtra("keyword", value);

                    ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivity.this, request);
                } else {
                    Intent i = new Intent(NewNewSelectionActivity.this, NewNewSearchHistoryActivity.class);

                    i.putExtra("history", (ArrayList<String>) queryHistoryView.getHistory());
                    ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivity.this, i);

                    overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_right, brabenia.mapviewapi.R.anim.slide_out_left);
                }
            }
        });


        //Category

        categoryListView = findViewById(R.id.category_lv);

        mCurrentLanguage = LanguageController.getLanguage();

        // The language is captured once, so the background thread builds every category name in
        // the language that was active at start.
        final String startLan = mCurrentLanguage;

        final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
        SiteManager.getInstance().getCurrentSiteInfo();

        // The three lookups are requested together, and the thread then blocks on each in turn. If
        // any wait is interrupted, the thread returns and the category list stays without an
        // adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final Future<HashMap<Integer, Type>> typeIdToTypesFuture = siteData.requestTypeIdToTypes();
                final Future<HashMap<Integer, List<Type>>> childrenTypesFuture = siteData.requestTypeIdToChildrenTypes();
                final Future<HashMap<Integer, Img>> imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();

                final ArrayList<TypeListAdapter.Datum> datas = new ArrayList<>();


                HashMap<Integer, List<Type>> typeIdToChildrenTypes;

                try
                {
                    typeIdToChildrenTypes = childrenTypesFuture.getData();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }


                final HashMap<Integer, Type> typeIdToType;
                try
                {
                    typeIdToType = typeIdToTypesFuture.getData();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }

                HashMap<Integer, Img> imgIdToImgs;
                try
                {
                    imgIdToImgs = imgIdToImgsFuture.getData();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }

                // only leaf types (those without children) are listed
                for (Type t : typeIdToType.values()) {

                    // A type that appears as a key in the children map has subtypes, so it is
                    // skipped, and only leaf types become rows.
                    if (typeIdToChildrenTypes.containsKey(t.getId()))
                        continue;

                    TypeListAdapter.Datum datum = new TypeListAdapter.Datum(t.getId());
                    datas.add(datum);

                    // The type description is parsed for the captured language to give the row
                    // label. The row gets an icon path only when its logo id maps to a known
                    // image.
                    datum.typeName = LanguageController.parseLanJson(t.getDescription(), startLan);
                    Img img = imgIdToImgs.get(t.getLogoID());
                    if (img != null) {
                        datum.iconPath = img.getImDlPath();
                    }
                }

                // order by the rank path from the root type down to each type
                Collections.sort(datas, new Comparator<TypeListAdapter.Datum>() {
                    @Override
                    public int compare(TypeListAdapter.Datum o1, TypeListAdapter.Datum o2) {

                        // Each stack collects the ranks from a type up through its parents, so
                        // popping returns them root first.
                        Stack<Integer> stack1 = new Stack<>();
                        Stack<Integer> stack2 = new Stack<>();

                        int typeId = o1.typeId;
                        // The walk stops when the parent id is -1, which marks a root type. Each
                        // id on the way must be in typeIdToType.
                        do {
                            Type type = typeIdToType.get(typeId);

                            stack1.push(type.getRank());
                            typeId = type.getParentId();

                        } while (typeId != -1);

                        typeId = o2.typeId;
                        do {
                            Type type = typeIdToType.get(typeId);

                            stack2.push(type.getRank());
                            typeId = type.getParentId();

                        } while (typeId != -1);


                        // The ranks are compared level by level from the root. For example, paths
                        // [1,3] and [1,2,5] tie at 1, then 3 > 2 returns 1, so the second type
                        // sorts first.
                        while (true) {
                            Integer rank1 = stack1.pop();
                            Integer rank2 = stack2.pop();
                            if (rank1 < rank2)
                                return -1;
                            if (rank1 > rank2)
                                return 1;

                            // If all the ranks popped so far are equal, the shorter path sorts
                            // first: [1] against [1,4] returns -1.
                            if (stack1.size() == 0 && stack2.size() == 0)
                                return 0;
                            if (stack1.size() == 0)
                                return -1;
                            else if (stack2.size() == 0)
                                return 1;
                        }
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final TypeListAdapter adapter = new TypeListAdapter(NewNewSelectionActivity.this, datas);

                        categoryListView.setAdapter(adapter);

                        ListViewSizeHelper.getListViewSize(categoryListView);

                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                request.setClassName(NewNewSelectionActivity.this, SelectionNewSearchResultActivity.class.getName());

                                // The adapter's last row starts an unfiltered "all" search. Every
                                // other row searches by its datum's typeId.
                                if(position == categoryListView.getAdapter().getCount() - 1)
                                {
                                    request.putExtra("searchType", "all");
                                }
                                else
                                {
                                    request.putExtra("searchType", "typeId");
                                    request.putExtra("typeId", ((TypeListAdapter.Datum)categoryListView.getAdapter().getItem(position)).typeId);
                                }

                                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivity.this, request);

                            }
                        });

                    }
                });

            }
        }).start();
    }

    @Override
    public void onClick(View v) {

        if (v == lookAroundBt) {
            request.setClassName(NewNewSelectionActivity.this, SelectionNewSearchResultActivity.class.getName());
            request.putExtra("searchType", "lookAround");
            ActivityUtils.startActivityWithoutTransition(this, request);
        } else if (v == myLocationBt) {

            // The value of the incoming INTENT_TYPE extra is used as the extra key, and MY_POS is
            // stored under it for the navigation screen.
            String type = request.getStringExtra(NewNewNavigationActivity.INTENT_TYPE);
            Intent i = new Intent(this, NewNewNavigationActivity.class);
            i.putExtra(type, NavigationLocationType.MY_POS);
            // CLEAR_TOP with SINGLE_TOP brings an existing navigation activity to the front,
            // removing the activities above it, and gives it this intent instead of creating a new
            // instance.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ActivityUtils.startActivityWithoutTransition(this, i);
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes this screen without a transition animation.
        ActivityUtils.finishWithoutTransition(this);
    }

}
