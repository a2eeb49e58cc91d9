/*
 * Presents a place picker made of a category list, shortcut buttons, search history and an
 * instant-search field whose results replace the category area while text is present. onCreate
 * wires views and listeners on the UI thread, then starts one worker thread that waits on site
 * data futures. That thread builds and sorts the leaf categories and posts them, then loads
 * buildings, areas, search indexes and facilities and posts the text watcher that enables the
 * field. Picks go either to NewNewNavigationActivity with a chosen location or to other selection
 * screens, mostly by retargeting the incoming request Intent so its extras travel along.
 */
package brabenia.wherami.uncategorized;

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
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import garnenia.HCConstants;
import garnenia.NavigationLocationType;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewSelectionActivityWithInstantSearch extends Activity implements View.OnClickListener{

    /**
     * Current site info; its key is handed to MyApplication when instance state is saved.
     */
    private SiteConfig siteInfo;
    private SiteData siteData;
    private View selectionLayout;
    /**
     * Takes focus when the keyboard is dismissed, so the text field stops holding it.
     */
    private View focusInterceptor;
    /**
     * Holds the categories and shortcut buttons; it and instantResultLV are shown one at a time,
     * depending on whether the search text is empty.
     */
    private ScrollView scrollView;
    private ListView instantResultLV;
    private ListView categoryListView;
    /**
     * The Intent that started this activity. Several handlers retarget it with setClassName, add
     * extras and start it, so the caller's extras reach the next screen; extras put by one click
     * stay on it for later clicks.
     */
    private Intent request;
    /**
     * A facility pick saves the typed text here, and its entries drive the history click handler.
     */
    private QueryHistoryView queryHistoryView;
    private OCSearchView ocSearchView;
    private View lookAroundBt;
    private View myLocationBt;
    private View selectOnMapBt;
    private TextView lookAroundTv;
    private TextView myLocationTv;
    private TextView selectOnMapTv;
    /**
     * Language code captured at creation, used for hints and passed to the search adapter.
     */
    private String mCurrentLanguage;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the site key in the bundle, so a recreated activity gets it back through
        // onActivityRestore in onCreate.
        MyApplication.onActivityHidden(outState, siteInfo.key);
        super.onSaveInstanceState(outState);
    }

    // Touching anywhere outside the focused text field hides the keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a new press is examined; moves and releases pass straight through. Raw coordinates
        // and the global visible rectangle are both in screen space, so they can be compared
        // directly.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                        // Focus moves away first, so the field is no longer focused when the
                        // keyboard is hidden.
                        focusInterceptor.requestFocus();   // any other view except  "editText" will work
                        Global.hideKeyBoard(v);
                    }
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent( event );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoration runs before super.onCreate and before the SiteManager lookups below, which
        // read the current site.
        if (savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        mCurrentLanguage = LanguageController.getLanguage();
        final SiteManager sitesManager = SiteManager.getInstance();
        siteData = sitesManager.getCurrentSiteData();
        siteInfo = sitesManager.getCurrentSiteInfo();

        setContentView(R.layout.new_new_selection_instant_search);
        HCBackgroundWithTopLeftIcon bg = (HCBackgroundWithTopLeftIcon)findViewById(brabenia.mapviewapi.R.id.background);
        bg.setLeftTopIcon(new HCBackController(this));
        request = getIntent();

// Get ListView object from xml
        instantResultLV = (ListView) findViewById(R.id.instant_result_lv);
        instantResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a Facility. The query text is saved to history, then
                // NewNewNavigationActivity is started; CLEAR_TOP with SINGLE_TOP reuses an
                // existing instance of it in the task and finishes the activities above it, rather
                // than stacking a new one.
                Facility fac = (Facility) instantResultLV.getAdapter().getItem(position);
                queryHistoryView.saveHistory(((EditText) findViewById(R.id.search_input_et)).getText().toString());
                // typeKey and placeKey are extra names, not values: the caller decides under which
                // keys the location type and the place are delivered.
                String typeKey = request.getStringExtra(NewNewNavigationActivity.INTENT_TYPE);
                String placeKey = request.getStringExtra(NewNewNavigationActivity.INTENT_PLACE);
                Intent intent = new Intent(NewNewSelectionActivityWithInstantSearch.this, NewNewNavigationActivity.class);
                intent.putExtra(typeKey, NavigationLocationType.FACILITY);
                intent.putExtra(placeKey, fac);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearch.this, intent);
            }
        });
        ocSearchView = (OCSearchView)findViewById(R.id.search_panel);
        ocSearchView.setContentDescription(LanguageController.getString("search"));
        ocSearchView.setFavouriteClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reusing request gives the favourites screen the same extras this screen
                // received.
                request.setClassName(NewNewSelectionActivityWithInstantSearch.this,
                        SelectionFavoriteListActivity.class.getName());
                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearch.this, request);
            }
        });
        focusInterceptor = findViewById(R.id.focus_interceptor);
        // The field starts with an initializing hint; the worker thread swaps in the search hint
        // and enables editing once the search data is ready.
        ocSearchView.setHint(LanguageController.getString("initializing", mCurrentLanguage));
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        lookAroundBt = findViewById(R.id.look_around_bt);
        lookAroundBt.setOnClickListener(this);
        lookAroundTv = (TextView)findViewById(R.id.look_around_tv);
        lookAroundTv.setText(LanguageController.getString("look_around"));
        selectionLayout = findViewById(R.id.selection_layout);
        myLocationBt = findViewById(R.id.myloc_bt);
        myLocationBt.setOnClickListener(this);
        myLocationTv = (TextView)findViewById(R.id.myloc_tv);
        myLocationTv.setText(LanguageController.getString("button_my_location"));
        selectOnMapBt = findViewById(R.id.select_on_map_bt);
        selectOnMapBt.setOnClickListener(this);
        selectOnMapTv = (TextView)findViewById(R.id.select_on_map_tv);
        selectOnMapTv.setText(LanguageController.getString("select_on_map"));
        queryHistoryView = (QueryHistoryView)findViewById(R.id.history_view);
        queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, String keyword, boolean isMore) {
                // A plain history entry runs a keyword search on the result screen; the "more"
                // entry opens the full history list with the current entries and a right-to-left
                // slide.
                if (!isMore) {
                    request.setClassName(NewNewSelectionActivityWithInstantSearch.this, SelectionNewSearchResultActivity.class.getName());
                    request.putExtra("searchType", "keyword");
                    request.putExtra("keyword", keyword);
                    ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearch.this, request);
                } else {
                    Intent intent = new Intent(NewNewSelectionActivityWithInstantSearch.this, NewNewSearchHistoryActivity.class);
                    intent.putExtra(NewNewSearchHistoryActivity.BUNDLE_FROM, NewNewSearchHistoryActivity.FROM_MAP);
                    intent.putExtra("history", (ArrayList<String>)queryHistoryView.getHistory());
                    ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearch.this, intent);
                    overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_right, brabenia.mapviewapi.R.anim.slide_out_left);
                }
            }
        });
        categoryListView = (ListView) findViewById(R.id.category_lv);
        mCurrentLanguage = LanguageController.getLanguage();
        // startLan freezes the language used for category names on the worker thread.
        final String startLan = mCurrentLanguage;
        // All loading happens on this thread. Each getData call waits for its future. If a wait
        // for types, images or search indexes is interrupted, the thread returns early and the
        // field keeps its initializing hint without editing; buildings and areas fall back to
        // empty collections instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Future typeIdToTypesFuture  = siteData.requestTypeIdToTypes();
                Future childrenTypesFuture = siteData.requestTypeIdToChildrenTypes();
                Future imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();
                final HashMap<Integer, Type> typeIdToType;
                final ArrayList<TypeListAdapter.Datum> data = new ArrayList<>();
                final HashMap<Integer, List<Type>> typeIdToChildrenTypes;
                try {
                    typeIdToChildrenTypes = (HashMap<Integer, List<Type>>)childrenTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    typeIdToType = (HashMap<Integer, Type>)typeIdToTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                final HashMap<Integer, Img> imgIdToImgs;
                try {
                    imgIdToImgs = (HashMap<Integer, Img>)imgIdToImgsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // collect type 100039 and its descendant types that have children; their direct children are skipped
                final HashSet<Integer> ignoredTypes = new HashSet<>();
                ignoredTypes.add(HCConstants.HARDCODED_INVISIBLE_TYPE_ID);
                LinkedList<Type> poolTypes = new LinkedList<>();
                // The children map must hold a list for HARDCODED_INVISIBLE_TYPE_ID, since addAll
                // on null throws. The loop is a breadth-first walk: every type in that subtree
                // that has children joins ignoredTypes, so every leaf under it has an ignored
                // parent.
                poolTypes.addAll(typeIdToChildrenTypes.get(HCConstants.HARDCODED_INVISIBLE_TYPE_ID));
                while (poolTypes.size() > 0) {
                    Type type = poolTypes.poll();
                    int typeId = type.getId();
                    List<Type> children = typeIdToChildrenTypes.get(typeId);
                    if (children != null) {
                        ignoredTypes.add(typeId);
                        poolTypes.addAll(children);
                    }
                }
                // Only leaf types become rows: a type with a child list is skipped, as is one
                // whose parent is ignored, which drops every leaf under the invisible subtree.
                for (Type type : typeIdToType.values()) {
                    if (typeIdToChildrenTypes.containsKey(type.getId())) {
                        continue;
                    }
                    if (ignoredTypes.contains(type.getParentId()))  {
                        continue;
                    }
                    TypeListAdapter.Datum datum = new TypeListAdapter.Datum(type.getId());
                    data.add(datum);

                    // The name is taken from the description for startLan; the icon path is set
                    // only when the logo image id resolves to an Img.
                    datum.typeName = LanguageController.parseLanJson(type.getDescription(), startLan);
                    Img img = imgIdToImgs.get(type.getLogoID());
                    if (img != null) {
                        datum.iconPath = img.getImDlPath();
                    }
                }
                Collections.sort(data, new Comparator<TypeListAdapter.Datum>() {
                    @Override
                    public int compare(TypeListAdapter.Datum lhs, TypeListAdapter.Datum rhs) {
                        // compare rank paths from the root type downwards
                        Stack<Integer> lhsRanks = new Stack<Integer>();
                        Stack<Integer> rhsRanks = new Stack<Integer>();
                        // Each stack receives ranks from the type up to the root, where parentId
                        // is -1, so popping yields the root rank first; every type on that chain
                        // must be in typeIdToType. Paths are compared rank by rank, and a path
                        // that is a prefix of the other sorts first. Example: ranks 1 then 3
                        // against 1 then 5 give 1=1, then 3<5, so -1; path [1] against [1,2] pops
                        // 1=1, lhs is empty, so -1.
                        int trace = lhs.typeId;
                        do {
                            Type current = typeIdToType.get(trace);
                            lhsRanks.push(current.getRank());
                            trace = current.getParentId();
                        } while(trace != -1);
                        trace = rhs.typeId;
                        do {
                            Type current = typeIdToType.get(trace);
                            rhsRanks.push(current.getRank());
                            trace = current.getParentId();
                        } while(trace != -1);
                        while (true) {
                            Integer lval = lhsRanks.pop();
                            Integer rval = rhsRanks.pop();
                            if (lval < rval) {
                                return -1;
                            }
                            if (lval > rval) {
                                return 1;
                            }
                            if (lhsRanks.size() == 0 && rhsRanks.size() == 0) {
                                return 0;
                            }
                            if (lhsRanks.size() == 0) {
                                return -1;
                            }
                            if (rhsRanks.size() == 0) {
                                return 1;
                            }
                        }
                    }
                });
                // Categories are posted as soon as they are sorted, before the search data starts
                // loading.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TypeListAdapter adapter = new TypeListAdapter(NewNewSelectionActivityWithInstantSearch.this, data);
                        categoryListView.setAdapter(adapter);
                        //Calculate ListView expand size
                        ListViewSizeHelper.getListViewSize(categoryListView);

                        //set listener
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                request.setClassName(NewNewSelectionActivityWithInstantSearch.this,
                                        SelectionNewSearchResultActivity.class.getName());
                                // The adapter's last row starts an "all" search; every other row
                                // passes its typeId. Both retarget request, so a typeId put by an
                                // earlier click remains on it.
                                if (position == categoryListView.getAdapter().getCount() - 1) {
                                    request.putExtra("searchType", "all");
                                } else {
                                    request.putExtra("searchType", "typeId");
                                    request.putExtra("typeId", ((TypeListAdapter.Datum) categoryListView.getAdapter().getItem(position)).typeId);
                                }
                                ActivityUtils.startActivityWithoutTransition(NewNewSelectionActivityWithInstantSearch.this, request);
                            }
                        });
                    }
                });
                // Buildings and areas become empty on interruption, so the search adapter can
                // still be built.
                FutureListenable<List<Building>> buildingsFuture = siteData.requestAllBuildings();
                List<Building> buildingslist;
                try {
                    buildingslist = buildingsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildingslist = new ArrayList<>();
                }
                final List<Building> buildings = buildingslist;
                FutureListenable<HashMap<Integer, Area>> areaIdToAreasFuture = siteData.requestAreaIdToAreas();
                HashMap<Integer, Area> areaIdToAreaTmp;
                try {
                    areaIdToAreaTmp = areaIdToAreasFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    areaIdToAreaTmp = new HashMap<>();
                }
                final HashMap<Integer, Area> areaIdToArea = areaIdToAreaTmp;
                // One helper is created per InstantSearch index; the list is handed to the search
                // adapter as is.
                final ArrayList searchHelpers = new ArrayList<>();
                try {
                    for (InstantSearch<Integer> search: siteData.requestInstantSearch().getData()) {
                        searchHelpers.add(SiteData.createNewSearchHelper(search));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                final HashMap<Integer, Facility> facIdToFac;
                try {
                    facIdToFac = siteData.requestFacIdToFac().getData();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Never happen");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The watcher's initializer builds the search adapter from all loaded data
                        // and attaches it to instantResultLV when the watcher is created on the UI
                        // thread.
                        ocSearchView.addTextChangedListener(new TextWatcher() {
                            // Records which panel is visible, so visibility changes only when the
                            // text moves between empty and non-empty.
                            private boolean showingResult;
                            private NewInstantSearchAdapter adapter;
                            {
                                this.adapter = new NewInstantSearchAdapter(NewNewSelectionActivityWithInstantSearch.this,
                                        searchHelpers, buildings, areaIdToArea, facIdToFac, mCurrentLanguage);
                                instantResultLV.setAdapter(adapter);
                            }
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            @Override
                            public void afterTextChanged(Editable s) {
                                String queryText = s.toString();
                                // Empty text brings back the category panel; the first character
                                // of a new query swaps in the results list. Example: typing "a"
                                // then "b" switches once, and clearing the field switches back.
                                if (queryText.length() == 0) {
                                    showingResult= false;
                                    instantResultLV.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.VISIBLE);
                                } else if (!showingResult) {
                                    showingResult = true;
                                    scrollView.setVisibility(View.GONE);
                                    instantResultLV.setVisibility(View.VISIBLE);
                                }
                                // The search runs on every change, including when the text becomes
                                // empty.
                                adapter.search(queryText);
                            }
                        });
                        ocSearchView.setHint(LanguageController.getString("search", mCurrentLanguage));
                        // Editing is switched on only after the watcher and its adapter exist.
                        ocSearchView.allowEdit(true);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        if (view == lookAroundBt) {
            request.setClassName(NewNewSelectionActivityWithInstantSearch.this,
                    SelectionNewSearchResultActivity.class.getName());
            request.putExtra("searchType", "lookAround");
            ActivityUtils.startActivityWithoutTransition(this, request);
        } else if (view == myLocationBt) {
            String typeKey = request.getStringExtra(NewNewNavigationActivity.INTENT_TYPE);
            Intent intent = new Intent(this, NewNewNavigationActivity.class);
            intent.putExtra(typeKey, NavigationLocationType.MY_POS);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ActivityUtils.startActivityWithoutTransition(this, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes through ActivityUtils without the default exit animation.
        ActivityUtils.finishWithoutTransition(this);
    }
}
