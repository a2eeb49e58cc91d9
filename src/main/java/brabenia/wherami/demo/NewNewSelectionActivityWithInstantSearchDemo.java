/*
 * Shows a screen for picking a navigation destination. It offers fixed buttons, a search-history
 * view, a category list and an instant-search box, and most of them start another activity by
 * retargeting and re-sending the intent that launched this screen. onCreate wires the views on the
 * UI thread, then starts a worker thread that blocks on the site's data futures, builds and sorts
 * the category rows and posts them to the list. The same thread then gathers buildings, areas,
 * search helpers and facilities, and posts a second task that attaches the instant-search adapter
 * and enables the box. Until that second task runs, the search box shows the initializing hint.
 */
package brabenia.wherami.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import kelvin.instant_search.InstantSearch;

import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.ui.widget.QueryHistoryView;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.common.utils.ListViewSizeHelper;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.uncategorized.NewInstantSearchAdapter;
import brabenia.wherami.uncategorized.NewNewNavigationActivity;
import brabenia.wherami.uncategorized.NewNewSearchHistoryActivity;
import brabenia.wherami.uncategorized.OCSearchView;
import brabenia.wherami.uncategorized.SelectionFavoriteListActivity;
import brabenia.wherami.uncategorized.SelectionNewSearchResultActivity;
import brabenia.wherami.uncategorized.TypeListAdapter;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import garnenia.NavigationLocationType;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewSelectionActivityWithInstantSearchDemo extends Activity implements View.OnClickListener {
    private ListView instantResultLV;
    private QueryHistoryView queryHistoryView;
    private View selectionLayout;
    private View lookAroundBt;
    private TextView lookAroundTv;
    private ListView categoryListView;
    private View myLocationBt;
    private TextView myLocationTv;
    private View selectOnMapBt;
    private TextView selectOnMapTv;

    /**
     * Holds the intent that launched this screen. Several handlers call setClassName on it, add
     * extras and start it, so extras set by one handler are still on it for the next.
     */
    private Intent request;

    private OCSearchView ocSearchView;
    /**
     * Focus target that takes focus away from the search text field when the user touches
     * somewhere else.
     */
    private View focusInterceptor;
    /**
     * Holds the selection content and swaps places with instantResultLV while the query is
     * non-empty.
     */
    private ScrollView scrollView;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Passes the bundle and the current site's key to the application before the superclass
        // saves state. onCreate hands a non-null bundle back through
        // MyApplication.onActivityRestore.
        MyApplication.onActivityHidden(outState, siteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each new touch down, this checks whether an EditText has focus and the touch falls
        // outside its on-screen rectangle. If so, focus moves to focusInterceptor and the keyboard
        // is hidden. The event is then dispatched as usual either way, so the touched view still
        // receives it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.getGlobalVisibleRect(outRect);
                    if (outRect.contains((int) ev.getRawX(), (int) ev.getRawY()))  ;
                    else {
                        focusInterceptor.requestFocus();
                        Global.hideKeyBoard(v);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private String mCurrentLanguage;

    private SiteData siteData;
    private SiteConfig siteInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores application-level state from the saved bundle before super.onCreate runs.
            MyApplication.onActivityRestore(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        mCurrentLanguage = LanguageController.getLanguage();
        SiteManager instance = SiteManager.getInstance();
        siteData = instance.getCurrentSiteData();
        siteInfo = instance.getCurrentSiteInfo();




        setContentView(R.layout.new_new_selection_instant_search);

        HCBackgroundWithTopLeftIcon backgroundWithTopLeftIcon =
                (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
        HCBackController backController = new HCBackController(this);
        backgroundWithTopLeftIcon.setLeftTopIcon(backController);

        request = getIntent();
        instantResultLV = (ListView) findViewById(R.id.instant_result_lv);
        instantResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows of the instant-result list are Facility objects. The extra names for the
                // location type and the place are not fixed here; they are read from the launching
                // intent, so the caller decides which keys NewNewNavigationActivity receives.
                Facility facility = (Facility) instantResultLV.getAdapter().getItem(position);

                String typeKey = request.getStringExtra(NewNewNavigationActivity.INTENT_TYPE);
                String placeKey = request.getStringExtra(NewNewNavigationActivity.INTENT_PLACE);

                Intent intent = new Intent(NewNewSelectionActivityWithInstantSearchDemo.this, NewNewNavigationActivity.class);
                intent.putExtra(typeKey, NavigationLocationType.FACILITY);
                intent.putExtra(placeKey, facility);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing
                // NewNewNavigationActivity in the task and finishes the activities above it. That
                // instance receives the new extras instead of a new copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearchDemo.this, intent);
            }
        });

        ocSearchView = (OCSearchView) findViewById(R.id.search_panel);
        ocSearchView.setFavouriteClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retargets the launching intent to the favourites list, so that screen receives
                // the same extras, including the key names set by the caller.
                request.setClassName(NewNewSelectionActivityWithInstantSearchDemo.this,
                    SelectionFavoriteListActivity.class.getName());
                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearchDemo.this, request);
            }
        });
        focusInterceptor = findViewById(R.id.focus_interceptor);
        // Placeholder hint shown until the worker thread has loaded the search data; it is
        // replaced by the search hint when editing is enabled.
        ocSearchView.setHint(LanguageController.getString("initializing", mCurrentLanguage));

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        lookAroundBt = findViewById(R.id.look_around_bt);
        lookAroundBt.setOnClickListener(this);
        lookAroundTv = (TextView) findViewById(R.id.look_around_tv);
        lookAroundTv.setText(LanguageController.getString("look_around"));
        selectionLayout = findViewById(R.id.selection_layout);


        myLocationBt = findViewById(R.id.myloc_bt);
        myLocationBt.setOnClickListener(this);
        myLocationTv = (TextView) findViewById(R.id.myloc_tv);
        myLocationTv.setText(LanguageController.getString("button_my_location"));
        selectOnMapBt = findViewById(R.id.select_on_map_bt);
        selectOnMapBt.setOnClickListener(this);
        selectOnMapTv = (TextView) findViewById(R.id.select_on_map_tv);
        selectOnMapTv.setText(LanguageController.getString("select_on_map"));

        // 搜索历史
        queryHistoryView = (QueryHistoryView) findViewById(R.id.history_view);
        queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String data, boolean clearAll) {
                // When clearAll is false, a history entry was tapped and its text is sent as a
                // keyword search on the reused request intent. Otherwise the full history list
                // screen opens.
                if (!clearAll) {
                    // 搜索
                    request.setClassName(NewNewSelectionActivityWithInstantSearchDemo.this,
                        SelectionNewSearchResultActivity.class.getName());
                    request.putExtra("searchType", "keyword");
                    request.putExtra("keyword", data);
                    ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearchDemo.this, request);
                } else {
                    // 打开历史列表
                    Intent intent = new Intent(NewNewSelectionActivityWithInstantSearchDemo.this,
                        NewNewSearchHistoryActivity.class);
                    // The history list goes to NewNewSearchHistoryActivity as an ArrayList extra
                    // under the key "history".
                    intent.putExtra("history", (ArrayList) queryHistoryView.getHistory());
                    ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearchDemo.this, intent);
                    // Called right after starting the activity, this replaces the transition with
                    // a slide in from the right.
                    overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_right, brabenia.mapviewapi.R.anim.slide_out_left);    // for histories
                }
            }
        });

        categoryListView = (ListView) findViewById(R.id.category_lv);

        mCurrentLanguage = LanguageController.getLanguage();
        // Final copy of the language so the anonymous worker can use it when localizing type
        // names.
        final String startLan = mCurrentLanguage;

        // 加载大类
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All three requests are made before the first wait on any of them.
                Future typeIdToTypesFuture = siteData.requestTypeIdToTypes();
                Future typeIdToChildrenTypesFuture = siteData.requestTypeIdToChildrenTypes();
                Future imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();

                final ArrayList<TypeListAdapter.Datum> datums = new ArrayList<TypeListAdapter.Datum>();
                HashMap<Integer, List<Type>> typeIdToChildrenTypes;
                try {
                    typeIdToChildrenTypes = (HashMap<Integer, List<Type>>) typeIdToChildrenTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashMap<Integer, Type> typeIdToType;
                try {
                    typeIdToType = (HashMap<Integer, Type>) typeIdToTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashMap<Integer, Img> imgIdToImgs;
                try {
                    imgIdToImgs = (HashMap<Integer, Img>) imgIdToImgsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                HashSet<Integer> hasChildrenType = new HashSet<Integer>();
                LinkedList<Type> queue = new LinkedList<Type>();
                while (queue.size() > 0) {
                    Type type = queue.poll();
                    int typeId = type.getId();
                    List<Type> children = typeIdToChildrenTypes.get(Integer.valueOf(typeId));
                    if (children != null) {
                        hasChildrenType.add(typeId);
                        queue.addAll(children);
                    }
                }
                // A type that has its own entry in the children map is a parent and gets no row.
                // Each other type that reaches the last branch becomes a row with its description
                // localized through startLan. When its logo id maps to an Img, that image's
                // download path becomes the row icon.
                for (Type type : typeIdToType.values()) {
                    if (typeIdToChildrenTypes.containsKey(type.getId())) {
                    } else if (hasChildrenType.contains(type.getParentId())) {
                    } else {
                        TypeListAdapter.Datum datum = new TypeListAdapter.Datum(type.getId());
                        datums.add(datum);
                        datum.typeName = LanguageController.parseLanJson(type.getDescription(), startLan);
                        Img img = imgIdToImgs.get(type.getLogoID());
                        if (img != null)
                            datum.iconPath = img.getImDlPath();
                    }
                }

                // Orders rows by their rank path from the root down. Each type's ranks are pushed
                // while walking parent ids up to -1, so popping yields the root's rank first.
                // Ranks are compared level by level; if all shared levels tie, the shorter path
                // sorts first. Example: ranks [2,5] against [2] tie on 2, then the right stack is
                // empty, so 1 is returned and [2] comes first. Every id on the walk must be
                // present in typeIdToType, or getRank throws NullPointerException.
                Collections.sort(datums, new Comparator<TypeListAdapter.Datum>() {
                    @Override
                    public int compare(TypeListAdapter.Datum lhs, TypeListAdapter.Datum rhs) {
                        Stack<Integer> leftRankSeq = new Stack<Integer>();
                        Stack<Integer> rightRankSeq = new Stack<Integer>();
                        for (int rankTypeId = lhs.typeId; ; ) {
                            Type rankType = typeIdToType.get(rankTypeId);
                            leftRankSeq.push(rankType.getRank());
                            rankTypeId = rankType.getParentId();
                            if (rankTypeId == -1)
                                break;
                        }
                        for (int rankTypeId = rhs.typeId; ; ) {
                            Type rankType = typeIdToType.get(rankTypeId);
                            rightRankSeq.push(rankType.getRank());
                            rankTypeId = rankType.getParentId();
                            if (rankTypeId == -1)
                                break;
                        }
                        for (; ; ) {
                            int leftRank = leftRankSeq.pop();
                            int rightRank = rightRankSeq.pop();
                            if (leftRank < rightRank) {
                                return -1;
                            } else if (leftRank > rightRank)
                                return 1;
                            else {
                                if (leftRankSeq.size() == 0 && rightRankSeq.size() == 0) {
                                    return 0;
                                }
                                if (leftRankSeq.size() == 0) {
                                    return -1;
                                }
                                if (rightRankSeq.size() == 0) {
                                    return 1;
                                }
                            }
                        }
                    }
                });

                // The adapter and click listener are attached on the UI thread, because views may
                // only be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TypeListAdapter typeListAdapter;
                        typeListAdapter = new TypeListAdapter(NewNewSelectionActivityWithInstantSearchDemo.this, datums);
                        categoryListView.setAdapter(typeListAdapter);

                        ListViewSizeHelper.getListViewSize(categoryListView);
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                request.setClassName(NewNewSelectionActivityWithInstantSearchDemo.this,
                                    SelectionNewSearchResultActivity.class.getName());
                                // Position is checked against the adapter's last index, so
                                // whatever row TypeListAdapter shows last starts the all search.
                                // Every other row sends its Datum's typeId.
                                if (position == categoryListView.getAdapter().getCount() - 1) {
                                    // the last item lists all
                                    request.putExtra("searchType", "all");
                                } else {
                                    request.putExtra("searchType", "typeId");
                                    request.putExtra("typeId",
                                        ((TypeListAdapter.Datum) categoryListView.getAdapter().getItem(position)).typeId);
                                }
                                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearchDemo.this, request);
                            }
                        });
                    }
                });

                // set up instant search panel
                FutureListenable<List<Building>> allBuildings = siteData.requestAllBuildings();
                List<Building> buildings;
                // Buildings and areas fall back to empty collections on interrupt, so the search
                // is still set up. An interrupt while reading the instant-search indexes returns
                // instead, which leaves the box disabled with its initializing hint.
                try {
                    buildings = allBuildings.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<Building>();
                }

                FutureListenable<HashMap<Integer, Area>> areaMapFuture = siteData.requestAreaIdToAreas();
                HashMap<Integer, Area> areaIdToArea;
                try {
                    areaIdToArea = areaMapFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    areaIdToArea = new HashMap<Integer, Area>();
                }

                // Raw list holding one helper per InstantSearch index, each built by
                // SiteData.createNewSearchHelper, which is handed to NewInstantSearchAdapter.
                final ArrayList searchHelpers = new ArrayList();
                try {
                    for (InstantSearch<Integer> search : siteData.requestInstantSearch().getData()) {
                        searchHelpers.add(SiteData.createNewSearchHelper(search));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                final HashMap facIdToFac;
                try {
                    facIdToFac = siteData.requestFacIdToFac().getData();
                } catch (InterruptedException e) {
                    // An interrupt here ends the worker with an IllegalStateException instead of
                    // returning quietly.
                    throw new IllegalStateException("Never happen");
                }

                // Final copies of locals that may have been replaced by fallbacks, so the
                // UI-thread task can capture them.
                final List<Building> buildings1 = buildings;
                final HashMap<Integer, Area> areaIdToArea1 = areaIdToArea;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // enable search box
                        ocSearchView.addTextChangedListener(new TextWatcher() {
                            // Records whether the result list is shown, so the views swap once per
                            // switch rather than on every keystroke.
                            private boolean showingResult;
                            private NewInstantSearchAdapter adapter;

                            {   // this block runs as constructor
                                // Runs once, when the watcher is built. One adapter is created
                                // from the loaded data and attached to the result list for the
                                // watcher's whole lifetime.
                                adapter = new NewInstantSearchAdapter(NewNewSelectionActivityWithInstantSearchDemo.this, searchHelpers,
                                    buildings1, areaIdToArea1, facIdToFac, mCurrentLanguage);
                                instantResultLV.setAdapter(adapter);
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                String queryString = s.toString();
                                // An empty query restores the selection content, and the first
                                // non-empty text swaps it for the result list. Example: typing "a"
                                // and then "ab" swaps once, and deleting back to "" swaps back.
                                if (queryString.length() == 0) {
                                    showingResult = false;
                                    instantResultLV.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.VISIBLE);
                                } else {
                                    if (!showingResult) {
                                        showingResult = true;
                                        scrollView.setVisibility(View.GONE);
                                        instantResultLV.setVisibility(View.VISIBLE);
                                    }
                                }

                                // The adapter is searched on every change, including the empty
                                // string.
                                adapter.search(queryString);
                            }
                        });

                        // The hint and editing are switched on after the watcher is registered, so
                        // the first typed text already reaches it.
                        ocSearchView.setHint(LanguageController.getString("search", mCurrentLanguage));
                        ocSearchView.allowEdit(true);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // lookAround retargets the launching intent to the result screen with a lookAround search.
        // myLocation opens navigation with MY_POS under the caller-supplied key and, like the
        // instant-result click, returns to an existing navigation activity.
        if (v == lookAroundBt) {
            request.setClassName(NewNewSelectionActivityWithInstantSearchDemo.this,
                SelectionNewSearchResultActivity.class.getName());
            request.putExtra("searchType", "lookAround");
            ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearchDemo.this, request);
        } else if (v == myLocationBt) {
            String typeKey = request.getStringExtra(NewNewNavigationActivity.INTENT_TYPE);

            Intent intent;
            intent = new Intent(NewNewSelectionActivityWithInstantSearchDemo.this, NewNewNavigationActivity.class);
            intent.putExtra(typeKey, NavigationLocationType.MY_POS);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearchDemo.this, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen through ActivityUtils instead of the default back handling.
        ActivityUtils.finishWithoutTransition(this);
    }
}
