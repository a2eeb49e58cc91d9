/*
 * Shows a search screen whose mode, map or directory, comes from the intent's "from" extra, and
 * that mode decides which result, detail and favourite activities the clicks open. onCreate wires
 * the views and click listeners, then starts one background thread that blocks on the site data
 * futures. That thread first builds and sorts the category list from types and images and posts it
 * to the UI thread. It then loads buildings, areas, instant-search indexes and facilities and
 * posts a text watcher that runs the instant search. Until that second post the search box shows
 * the initializing hint, and typing swaps the history and category scroll view for the instant
 * result list.
 */
package brabenia.wherami.demo;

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
import brabenia.wherami.uncategorized.DirectoryFavoriteListActivity;
import brabenia.wherami.uncategorized.DirectoryNewSearchResultActivity;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.uncategorized.NewDirectoryFacilityDetailActivity;
import brabenia.wherami.uncategorized.NewInstantSearchAdapter;
import brabenia.wherami.uncategorized.NewMapActivity;
import brabenia.wherami.uncategorized.NewNewSearchHistoryActivity;
import brabenia.wherami.uncategorized.NormalFavoriteListActivity;
import brabenia.wherami.uncategorized.NormalNewSearchResultActivity;
import brabenia.wherami.uncategorized.OCSearchView;
import brabenia.wherami.uncategorized.TypeListAdapter;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewSearchActivityWithInstantSearchDemo extends Activity {
    /**
     * Values expected in the BUNDLE_FROM extra. Any other value, including the default -1, leaves
     * target null and makes the facility and favourite click handlers throw
     * IllegalArgumentException.
     */
    public static final int FROM_MAP = 0;
    public static final int FROM_DIRECTORY = 1;

    public static final String BUNDLE_FROM = "from";

    private ScrollView scrollView;
    private OCSearchView ocSearchView;
    private ListView categoryListView;

    private String mCurrentLanguage;
    private SiteConfig mSiteInfo;

    private QueryHistoryView queryHistoryView;
    private ListView instantResultLV;
    /**
     * Mode read from the intent in onCreate and checked again by every click handler; it stays -1
     * when the extra is absent.
     */
    private int from = -1;
    /**
     * Result activity for keyword and category searches, chosen from from in onCreate; it stays
     * null when from matches neither constant.
     */
    private Class target;
    /**
     * View that takes focus away from the search box when the user touches outside it, so the edit
     * text loses focus along with the keyboard.
     */
    private View focusInterceptor;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Hands the current site key to the application before the framework saves the bundle;
        // onCreate gives the same bundle back to MyApplication.onActivityRestore.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on the first finger down. If an EditText holds focus and the touch lies
        // outside its on-screen rectangle, focus moves to focusInterceptor and the keyboard is
        // hidden. The event is still dispatched normally afterwards, so the touched view receives
        // it too.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Log.e("search_dev", "current focus is edittext");
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are relative to the screen, which matches the rectangle filled
                // by getGlobalVisibleRect.
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        focusInterceptor.requestFocus();
                        Global.hideKeyBoard(v);
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Application state is restored before super.onCreate, and only when the activity is being
        // recreated from saved state.
        if (savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);
        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();
        mCurrentLanguage = LanguageController.getLanguage();
        final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
        SiteManager.getInstance().getCurrentSiteInfo();

        setContentView(R.layout.new_search_activity_with_instant_search);

        HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
        background.setLeftTopIcon(new HCBackController(this));

        // The switch below maps the mode to its result activity, e.g. FROM_DIRECTORY (1) selects
        // DirectoryNewSearchResultActivity; an unknown value skips both cases.
        from = getIntent().getIntExtra(BUNDLE_FROM, -1);

        switch (from) {
            case FROM_MAP:
                target = NormalNewSearchResultActivity.class;
                break;
            case FROM_DIRECTORY:
                target = DirectoryNewSearchResultActivity.class;
                break;
        }

        instantResultLV = (ListView) findViewById(R.id.instant_result_lv);
        instantResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from the NewInstantSearchAdapter that the text watcher attaches later,
                // and each row is cast to Facility.
                Facility item = (Facility) instantResultLV.getAdapter().getItem(position);

                Intent intent;
                switch (from) {
                    case FROM_MAP:
                        intent = new Intent(NewNewSearchActivityWithInstantSearchDemo.this, NewMapActivity.class);
                        intent.putExtra("facility", item);
                        intent.putExtra("from", 2);
                        // Together these flags make an existing map activity in the task come to
                        // the front with the activities above it cleared, instead of a second map
                        // being stacked on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                    case FROM_DIRECTORY:
                        intent = new Intent(NewNewSearchActivityWithInstantSearchDemo.this, NewDirectoryFacilityDetailActivity.class);
                        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, item);
                        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                // Both branches either assign intent or throw, so intent is always set when this
                // line is reached.
                ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearchDemo.this, intent);
            }
        });

        ocSearchView = (OCSearchView) findViewById(R.id.search_panel);
        // The favourite button opens the favourite list that matches the mode, and it throws for
        // an unknown mode like the facility click.
        ocSearchView.setFavouriteClickEvent(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                switch (from) {
                    case FROM_MAP:
                        ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearchDemo.this, new Intent(NewNewSearchActivityWithInstantSearchDemo.this, NormalFavoriteListActivity.class));
                        break;
                    case FROM_DIRECTORY:
                        ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearchDemo.this, new Intent(NewNewSearchActivityWithInstantSearchDemo.this, DirectoryFavoriteListActivity.class));
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        });

        focusInterceptor = findViewById(R.id.focus_interceptor);

        // The hint stays at initializing until the background thread installs the text watcher and
        // changes it to the search hint.
        ocSearchView.setHint(LanguageController.getString("initializing", mCurrentLanguage));

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        queryHistoryView = (QueryHistoryView) findViewById(R.id.history_view);
        queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String value, boolean isHistoryButton) {
                // A history entry starts a keyword search on target with the entry's text. The
                // history button instead opens the full history screen.
                if (!isHistoryButton) {
                    Intent intent = new Intent(NewNewSearchActivityWithInstantSearchDemo.this, target);
                    intent.putExtra("searchType", "keyword");
                    intent.putExtra("keyword", value);
                    ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearchDemo.this, intent);
                } else {
                    Intent intent = new Intent(NewNewSearchActivityWithInstantSearchDemo.this, NewNewSearchHistoryActivity.class);
                    // The cast requires getHistory to return an ArrayList, which putExtra accepts
                    // as Serializable; any other List type would throw ClassCastException.
                    intent.putExtra("history", (ArrayList) queryHistoryView.getHistory());
                    ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearchDemo.this, intent);
                }
            }
        });

        categoryListView = (ListView) findViewById(R.id.category_lv);

        mCurrentLanguage = LanguageController.getLanguage();
        // startLanguage freezes the language at this point, and the background thread uses it to
        // parse the category names.
        final String startLanguage = mCurrentLanguage;

        // All loading happens on this thread because each getData call blocks until its data is
        // ready. Results reach the views only through runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The three requests are issued before any getData call, so they can load
                // together. An interruption while waiting on any of them ends the thread, leaving
                // the category list empty and the search box disabled.
                Future<HashMap<Integer, Type>> typeIdToTypestFuture = siteData.requestTypeIdToTypes();
                Future<HashMap<Integer, List<Type>>> typeIdToChildrenTypestFuture = siteData.requestTypeIdToChildrenTypes();
                Future<HashMap<Integer, Img>> imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();
                final ArrayList<TypeListAdapter.Datum> data = new ArrayList<TypeListAdapter.Datum>();

                HashMap<Integer, List<Type>> typeIdToChildrenTypes;
                try {
                    typeIdToChildrenTypes = typeIdToChildrenTypestFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashMap<Integer, Type> typeIdToTypes;
                try {
                    typeIdToTypes = typeIdToTypestFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashMap<Integer, Img> imgIdToImgs;
                try {
                    imgIdToImgs = imgIdToImgsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashSet<Integer> typeIdsHaveChildren = new HashSet<Integer>();
                LinkedList<Type> typeQueue = new LinkedList<Type>();
                while (typeQueue.size() > 0) {
                    Type parent = typeQueue.poll();
                    int parentId = parent.getId();
                    List<Type> children = typeIdToChildrenTypes.get(parentId);
                    if (children != null) {
                        typeIdsHaveChildren.add(parentId);
                        typeQueue.addAll(children);
                    }
                }
                // only leaf types whose parent has no listed children become categories
                for (Type alltype : typeIdToTypes.values()) {
                    if (!typeIdToChildrenTypes.containsKey(alltype.getId())
                            && !typeIdsHaveChildren.contains(alltype.getParentId())) {
                        // Each qualifying type becomes one row. Its name is parsed from the
                        // multilingual description for startLanguage, and its icon path is set
                        // only when the logo id maps to a known image; otherwise iconPath keeps
                        // its default.
                        TypeListAdapter.Datum datum = new TypeListAdapter.Datum(alltype.getId());
                        data.add(datum);
                        datum.typeName = LanguageController.parseLanJson(alltype.getDescription(), startLanguage);
                        Img img = imgIdToImgs.get(alltype.getLogoID());
                        if (img != null) {
                            datum.iconPath = img.getImDlPath();
                        }
                    }
                }
                // order by the rank path from the root type down to each type
                Collections.sort(data, new Comparator<TypeListAdapter.Datum>() {
                    @Override
                    public int compare(TypeListAdapter.Datum lhs, TypeListAdapter.Datum rhs) {
                        // Each stack collects ranks from the type up to the root, whose parent id
                        // is -1, so popping yields the ranks root first. Every id on the path must
                        // be present in typeIdToTypes, or getRank throws NullPointerException.
                        int lhsId = lhs.typeId;
                        int rhsId = rhs.typeId;
                        Stack<Integer> lhsStack = new Stack<Integer>();
                        Stack<Integer> rhsStack = new Stack<Integer>();
                        while (true) {
                            Type curr = typeIdToTypes.get(lhsId);
                            lhsStack.push(curr.getRank());
                            lhsId = curr.getParentId();
                            if (lhsId == -1) {
                                break;
                            }
                        }

                        while (true) {
                            Type curr = typeIdToTypes.get(rhsId);
                            rhsStack.push(curr.getRank());
                            rhsId = curr.getParentId();
                            if (rhsId == -1) {
                                break;
                            }
                        }

                        // Ranks are compared level by level from the root, and the first differing
                        // rank decides. When every rank matches until one path ends, the shorter
                        // path sorts first. Example: rank paths 1,2 and 1,3 compare 1=1, then 2<3,
                        // giving -1. Paths 1 and 1,4 give -1 because the left stack empties first.
                        while (true) {
                            int left = lhsStack.pop();
                            int right = rhsStack.pop();
                            if (left == right) {
                                if (lhsStack.size() == 0 && rhsStack.size() == 0) {
                                    return 0;
                                }

                                if (lhsStack.size() == 0) {
                                    return -1;
                                }

                                if (rhsStack.size() == 0) {
                                    return 1;
                                }
                            } else if (left < right) {
                                return -1;
                            } else if (left > right) {
                                return 1;
                            }
                        }
                    }
                });
                // The category adapter is posted only after sorting, and it is built on the UI
                // thread because views may only be touched there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        TypeListAdapter adapter = new TypeListAdapter(NewNewSearchActivityWithInstantSearchDemo.this, data);
                        categoryListView.setAdapter(adapter);
                        ListViewSizeHelper.getListViewSize(categoryListView);

                        categoryListView
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent,
                                            View view, int position,
                                            long arg3) {
                                        Intent intent = new Intent(NewNewSearchActivityWithInstantSearchDemo.this, target);
                                        // The adapter's last row is treated as the all-categories
                                        // entry and sends searchType "all". Any other row sends
                                        // its Datum's typeId.
                                        if (position == categoryListView
                                                .getAdapter().getCount() - 1) {
                                            intent.putExtra("searchType", "all");
                                        } else {
                                            intent.putExtra("searchType", "typeId");
                                            intent.putExtra("typeId",
                                                    ((TypeListAdapter.Datum) categoryListView.getAdapter().getItem(position)).typeId);
                                        }
                                        ActivityUtils.startActivityWithoutTransition(NewNewSearchActivityWithInstantSearchDemo.this, intent);
                                    }
                                });
                    }
                });

                // If waiting on buildings or areas is interrupted, each falls back to an empty
                // collection, so the instant search still starts without them.
                FutureListenable<List<Building>> buildingsFuture = siteData.requestAllBuildings();
                List<Building> buildings;
                try {
                    buildings = buildingsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<Building>();
                }
                FutureListenable<HashMap<Integer, Area>> areaIdToAreaFuture = siteData.requestAreaIdToAreas();
                HashMap<Integer, Area> areaIdToArea;
                try {
                    areaIdToArea = areaIdToAreaFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    areaIdToArea = new HashMap<Integer, Area>();
                }

                // Raw list holding one helper for each InstantSearch index returned by the site
                // data, each built by SiteData.createNewSearchHelper.
                final ArrayList searchHelpers = new ArrayList();

                // An interruption here ends the thread before the text watcher is added, so the
                // hint stays at initializing and editing is never enabled.
                try {
                    ArrayList<InstantSearch<Integer>> search = siteData.requestInstantSearch().getData();
                    Log.e("jjj", "size: " + search.size());
                    for (InstantSearch s : search) {
                        searchHelpers.add(SiteData.createNewSearchHelper(s));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                HashMap<Integer, Facility> facIdToFac;
                try {
                    facIdToFac = siteData.requestFacIdToFac().getData();
                } catch (InterruptedException e) {
                    // An interruption while loading facilities is rethrown as
                    // IllegalStateException, which ends the thread uncaught.
                    throw new IllegalStateException("Never happen");
                }
                // These final copies let the anonymous Runnable capture values that were assigned
                // in the try/catch branches.
                final List<Building> buildings1 = buildings;
                final HashMap<Integer, Area> areaIdToArea1 = areaIdToArea;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ocSearchView.addTextChangedListener(new TextWatcher() {
                            // The watcher creates this adapter once, in its instance initializer,
                            // when it is constructed on the UI thread. The result list therefore
                            // has its adapter before the first keystroke.
                            private NewInstantSearchAdapter adapter;
                            // Tracks whether the result list is visible, so the views are swapped
                            // only on the change from empty to non-empty text.
                            private boolean showingResult;

                            {
                                adapter = new NewInstantSearchAdapter(NewNewSearchActivityWithInstantSearchDemo.this, searchHelpers,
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
                                String queryStr = s.toString();

                                // An empty query hides the results and restores the history and
                                // category scroll view. The first non-empty text after that hides
                                // the scroll view and shows the results. search is still called on
                                // every change, including with the empty string.
                                if (queryStr.length() == 0) {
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

                                adapter.search(queryStr);
                            }
                        });

                        ocSearchView.setHint(LanguageController.getString("search", mCurrentLanguage));
                        // Editing is enabled only here, after every collection the instant search
                        // adapter needs has been loaded.
                        ocSearchView.allowEdit(true);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity through ActivityUtils.finishWithoutTransition instead of the
        // default back handling.
        ActivityUtils.finishWithoutTransition(this);
    }
}
