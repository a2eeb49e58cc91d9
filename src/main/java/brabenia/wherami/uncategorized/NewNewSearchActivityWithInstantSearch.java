/*
 * Search screen that shows search history and a category list until the user types, then swaps
 * them for an instant result list. onCreate wires the views, then a worker thread loads type,
 * image, building, area, search-index and facility data from the current site data. It builds and
 * sorts the categories and posts two UI updates: first the category adapter, then a text watcher
 * that makes the box editable. The "from" extra read at launch picks which result, detail and
 * favourite screens are opened. Tapping outside a focused text field clears focus and hides the
 * keyboard.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import kelvin.instant_search.InstantSearch;
import kelvin.instant_search.SearchHelper;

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
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.HCConstants;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewSearchActivityWithInstantSearch extends Activity {
    /**
     * Intent extra key for the caller. FROM_MAP and FROM_DIRECTORY are the handled values; any
     * other value leaves target null and makes the facility and favourite click handlers throw
     * IllegalArgumentException.
     */
    public static final String BUNDLE_FROM = "from";
    public static final int FROM_MAP = 0;
    public static final int FROM_DIRECTORY = 1;

    private SiteConfig mSiteInfo;
    private String mCurrentLanguage;
    private ListView instantResultLV;
    private OCSearchView ocSearchView;
    private ListView categoryListView;
    private View focusInterceptor;
    private ScrollView scrollView;
    private QueryHistoryView queryHistoryView;

    /**
     * Copy of the "from" extra, read in onCreate and used by every click handler to choose its
     * destination.
     */
    private int from;
    /**
     * Result activity for keyword, category and show-all searches, chosen once from "from" in
     * onCreate.
     */
    private Class target;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Hands the current site's key to MyApplication along with the state bundle; onCreate
        // gives that bundle back through MyApplication.onActivityRestore, so mSiteInfo must be set
        // before any save.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on the first touch-down of a gesture, and only while an EditText holds focus.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Log.e("kelvin_h", "current focus is edittext");
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen-relative, matching the global visible rect, so this
                // asks whether the press landed outside the text field.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                        // 強制失焦
                        focusInterceptor.requestFocus();
                        // 隱藏鍵盤
                        Global.hideKeyBoard(v);
                    }
                }
            }
        }
        // The event is always passed on, so the tap that hides the keyboard still reaches the view
        // it touched.
        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores application state from the bundle before super.onCreate, so later code sees the
        // restored site.
        if (savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        // Get Site Config
        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();
        mCurrentLanguage = LanguageController.getLanguage();

        // Load UI
        final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
        SiteManager.getInstance().getCurrentSiteInfo();

        setContentView(R.layout.new_search_activity_with_instant_search);
        ((HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background)).setLeftTopIcon(new HCBackController(this));


        // 地圖與展示板 的處理方式有所不同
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

        instantResultLV = (ListView)findViewById(R.id.instant_result_lv);
        // Saves the text currently in the search box to history before opening the tapped
        // facility.
        instantResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Facility facility = (Facility)instantResultLV.getAdapter().getItem(position);
                queryHistoryView.saveHistory(((EditText) findViewById(R.id.search_input_et)).getText().toString());
                Intent intent;
                switch (from) {
                    case FROM_MAP:
                        intent = new Intent(NewNewSearchActivityWithInstantSearch.this, NewMapActivity.class);
                        intent.putExtra("facility", facility);
                        intent.putExtra("from", 2);
                        // FLAG_ACTIVITY_CLEAR_TOP 可以清除所有 "NewMapActivity" 以外的 Activities
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                    case FROM_DIRECTORY:
                        intent = new Intent(NewNewSearchActivityWithInstantSearch.this, NewDirectoryFacilityDetailActivity.class);
                        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, facility);
                        // Directory launches open the facility detail screen, which is told to
                        // localize to a read-only map.
                        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
                        break;
                    default:
                        throw new IllegalArgumentException();

                }
                // Every navigation from this screen goes through ActivityUtils without a
                // transition animation.
                ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearch.this, intent);
            }
        });
        ocSearchView = (OCSearchView)findViewById(R.id.search_panel);
        ocSearchView.setContentDescription(LanguageController.getString("search"));

        // The favourite button opens the favourite list that matches the caller, and throws on an
        // unknown "from".
        ocSearchView.setFavouriteClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (from) {
                    case FROM_MAP:
                        ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearch.this, new Intent(NewNewSearchActivityWithInstantSearch.this, NormalFavoriteListActivity.class));
                        break;
                    case FROM_DIRECTORY:
                        ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearch.this, new Intent(NewNewSearchActivityWithInstantSearch.this, DirectoryFavoriteListActivity.class));
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        });

        focusInterceptor = findViewById(R.id.focus_interceptor);


        // The hint reads "initializing" until the worker thread installs the text watcher, sets
        // the "search" hint and calls allowEdit(true).
        ocSearchView.setHint(LanguageController.getString("initializing", mCurrentLanguage));
        ocSearchView.setContentDescription(LanguageController.getString("search"));

        // 熱搜
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        queryHistoryView = (QueryHistoryView)findViewById(R.id.history_view);
        // A plain history row starts a keyword search in target; the "more" row opens the full
        // history screen with the list and the caller's "from".
        queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, final String keyword, boolean isMore) {
                if (!isMore) {
                    Intent i = new Intent(NewNewSearchActivityWithInstantSearch.this, target);
                    i.putExtra("searchType", "keyword");
                    i.putExtra("keyword", keyword);
                    ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearch.this, i);
                } else {
                    Intent i = new Intent(NewNewSearchActivityWithInstantSearch.this, NewNewSearchHistoryActivity.class);
                    // The cast lets the list be sent through putExtra as a Serializable.
                    i.putExtra("history", (ArrayList)queryHistoryView.getHistory());
                    i.putExtra(NewNewSearchHistoryActivity.BUNDLE_FROM, from);
                    ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearch.this, i);
                }
            }
        });

        // 分類
        categoryListView = (ListView) findViewById(R.id.category_lv);
        mCurrentLanguage = LanguageController.getLanguage();
        // Fixed copy of the language at start, used for every category name built on the worker
        // thread.
        final String startLan = mCurrentLanguage;
        // Loads data off the UI thread; all three type and image requests are made before the
        // first blocking getData().
        new Thread(new Runnable() {
            @Override
            public void run() {

                Future<HashMap<Integer, Type>> typeIdToTypeFuture = siteData.requestTypeIdToTypes();
                Future<HashMap<Integer, List<Type>>> childrenTypeIdToTypesFuture = siteData.requestTypeIdToChildrenTypes();
                Future<HashMap<Integer, Img>> imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();

                final ArrayList<TypeListAdapter.Datum> datums = new ArrayList<>();
                HashMap<Integer, List<Type>> childrenTypeIdToTypes;
                try {
                    childrenTypeIdToTypes = childrenTypeIdToTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt at any of these three waits ends the thread before anything is
                    // posted, so the category list stays empty and the box stays uneditable.
                    return ;
                }
                HashMap<Integer, Type> typeIdToType;
                try {
                    typeIdToType = typeIdToTypeFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // 撈取圖片
                HashMap<Integer, Img> imgIdToImgs;
                try {
                    imgIdToImgs = imgIdToImgsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                // 先把分類的 tree 建起來
                HashSet<Integer> parentIds = new HashSet<>();

                // 100039 是固定的父分類
                parentIds.add(HCConstants.HARDCODED_INVISIBLE_TYPE_ID);

                // 把 100039 下有子分類的分類都拿出來
                LinkedList<Type> pendingTypes = new LinkedList<>();
                // Walks the type tree breadth-first from the fixed root and records every type
                // that has children. Example: root R has children A and B, and A has child A1; the
                // walk adds A and B, then A1, and parentIds ends as {R, A}.
                pendingTypes.addAll(childrenTypeIdToTypes.get(HCConstants.HARDCODED_INVISIBLE_TYPE_ID));
                while (pendingTypes.size() > 0) {
                    Type t = pendingTypes.poll();
                    int parentId = t.getId();
                    List<Type> children = childrenTypeIdToTypes.get(parentId);
                    if (children != null) {
                        parentIds.add(parentId);
                        pendingTypes.addAll(children);
                    }
                }

                // 開始整理
                // 目前的規則是 "非 parentId" 就放進去
                for (Type type : typeIdToType.values()) {
                    // 不是 parent 就可以進去了
                    if (!childrenTypeIdToTypes.containsKey(type.getId())
                            // 而且不能是其他 parent 的兒子喔
                            && !parentIds.contains(type.getParentId())) {
                        // 加入
                        TypeListAdapter.Datum datum = new TypeListAdapter.Datum(type.getId());
                        datums.add(datum);
                        // The name is parsed for the start language; the icon path is set only
                        // when the logo image id is found in the image map.
                        datum.typeName = LanguageController.parseLanJson(type.getDescription(), startLan);
                        Img img = imgIdToImgs.get(type.getLogoID());
                        if (img != null)
                            datum.iconPath = img.getImDlPath();
                    }
                }

                // 現在要根據需求把 datum 做好排序
                // 先從最上層開始看，一個一個比較
                // top rank < 下一個 rank 就 return -1，>就 return 1
                Collections.sort(datums, new Comparator<TypeListAdapter.Datum>() {
                    @Override
                    public int compare(TypeListAdapter.Datum o1, TypeListAdapter.Datum o2) {
                        // 從自己到最上層每一層的 rank
                        Stack<Integer> lhsRanks = new Stack<>(),
                                rhsRanks = new Stack<>();
                        // Climbs from the type to the top, pushing each rank, until parent id -1;
                        // every ancestor id must be present in typeIdToType. Because the leaf is
                        // pushed first, popping yields the top rank first.
                        int typeId = o1.typeId;
                        Type type;
                        do {
                            type = typeIdToType.get(typeId);
                            lhsRanks.push(type.getRank());
                            typeId = type.getParentId();
                        } while (typeId != -1);
                        typeId = o2.typeId;
                        do  {
                            type = typeIdToType.get(typeId);
                            rhsRanks.push(type.getRank());
                            typeId = type.getParentId();
                        } while (typeId != -1);

                        // Example: rank paths [1, 3] and [1, 3, 2] from the top. 1 equals 1, 3
                        // equals 3, then the left stack is empty, so it returns -1 and the shorter
                        // path sorts first.
                        while (true) {
                            Integer lhsRank = lhsRanks.pop();
                            Integer rhsRank = rhsRanks.pop();
                            if (lhsRank < rhsRank) {
                                // 比較小
                                return -1;
                            } else if (lhsRank > rhsRank) {
                                return 1;
                            }

                            // 如果都長一樣的話，就要小辨別
                            if (lhsRanks.size() == 0 && rhsRanks.size() == 0) {
                                return 0;
                            }
                            // 誰短，誰就比較小
                            if (lhsRanks.size() == 0) {
                                return -1;
                            }
                            if (rhsRanks.size() == 0) {
                                return 1;
                            }
                        }
                    }
                });


                // First UI post: shows the sorted categories while the search data is still
                // loading below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TypeListAdapter adapter = new TypeListAdapter(NewNewSearchActivityWithInstantSearch.this, datums);
                        categoryListView.setAdapter(adapter);

                        // 設定高度
                        ListViewSizeHelper.getListViewSize(categoryListView);

                        // 按了某個分類
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(NewNewSearchActivityWithInstantSearch.this, target);
                                // The adapter's last row is treated as the show-all entry, so it
                                // sends searchType "all" without a typeId.
                                if (position == categoryListView.getAdapter().getCount() - 1) {
                                    // 點了最後一個顯示全部
                                    intent.putExtra("searchType", "all");
                                } else {
                                    // Prepare the intent for result search page
                                    intent.putExtra("searchType", "typeId");
                                    intent.putExtra("typeId",
                                            ((TypeListAdapter.Datum)categoryListView.getAdapter().getItem(position)).typeId);
                                }
                                ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearch.this, intent);
                            }
                        });
                    }
                });


                FutureListenable<List<Building>> buildingsListenable = siteData.requestAllBuildings();
                List<Building> buildings;
                // Unlike the data above, an interrupt here falls back to an empty building list,
                // and below to an empty area map, and loading continues.
                try {
                    buildings = buildingsListenable.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<>();
                }

                FutureListenable<HashMap<Integer, Area>> areaIdToAreaListenable = siteData.requestAreaIdToAreas();
                HashMap<Integer, Area> areaIdToArea;
                try {
                    areaIdToArea = areaIdToAreaListenable.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    areaIdToArea = new HashMap<>();
                }

                final List<Building> finalBuildings = buildings;
                final HashMap<Integer, Area> finalAreaIdToArea = areaIdToArea;

                // 搜尋引擎需要的資料
                final ArrayList<SearchHelper<Integer>> searchHelpers = new ArrayList<>();
                try {
                    // Wraps each instant-search index in a SearchHelper for the result adapter.
                    ArrayList<InstantSearch<Integer>> searchList = siteData.requestInstantSearch().getData();
                    Log.e("jjj", "size: " + searchList.size());
                    for(InstantSearch<Integer> is : searchList){
                        searchHelpers.add(SiteData.createNewSearchHelper(is));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Ending here means the text watcher is never added, so the hint stays on
                    // "initializing" and allowEdit(true) is never called.
                    return ;
                }
                HashMap<Integer, Facility> facIdToFac;
                try {
                    facIdToFac = siteData.requestFacIdToFac().getData();
                } catch (InterruptedException e) {
                    // An interrupt while waiting for facilities throws on the worker thread
                    // instead of returning.
                    throw new IllegalStateException("Never happen");
                }

                // Second UI post: attaches instant search to the box and only then opens it for
                // typing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ocSearchView.addTextChangedListener(new TextWatcher() {

                            // One adapter for the watcher's lifetime; the initializer block below
                            // attaches it to the result list as the watcher is created.
                            private NewInstantSearchAdapter adapter = new NewInstantSearchAdapter(NewNewSearchActivityWithInstantSearch.this, searchHelpers, finalBuildings, finalAreaIdToArea, facIdToFac, mCurrentLanguage);
                            // Tracks which panel is visible, so visibility changes only when the
                            // text goes between empty and non-empty.
                            private boolean showingResult;

                            {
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
                                // Example: typing "a" into an empty box hides the history scroll
                                // view and shows the results; typing "ab" changes no visibility;
                                // clearing the box shows the history again. The search runs on
                                // every change, including an empty query.
                                String query = s.toString();
                                if (query.length() == 0) {
                                    showingResult = false;

                                    instantResultLV.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.VISIBLE);
                                } else if (!showingResult) {
                                    showingResult = true;

                                    scrollView.setVisibility(View.GONE);
                                    instantResultLV.setVisibility(View.VISIBLE);

                                }
                                adapter.search(query);
                            }
                        });


                        ocSearchView.setHint(LanguageController.getString("search", mCurrentLanguage));
                        ocSearchView.allowEdit(true);
                    }
                });
            }
        }).start();
    }


    @Override
    public void onBackPressed() {
        // Back closes the screen through ActivityUtils without a transition animation.
        ActivityUtils.finishWithoutTransition(this);
    }
}
