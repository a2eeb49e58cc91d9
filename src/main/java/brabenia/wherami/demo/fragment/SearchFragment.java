/*
 * Shows a site's place categories and an instant-search result list, and switches between them as
 * the action-bar search text changes. onCreateView inflates the layout and returns at once, while
 * a worker thread blocks on the site's data futures, builds and sorts the category rows, then
 * posts to the UI thread to attach the category adapter and the instant-search adapter. Until that
 * post runs, neither list has an adapter, so typed queries only raise a toast. Tapping a category
 * opens the search result screen for that type or for all, and tapping a result opens the
 * facility's detail screen.
 */
package brabenia.wherami.demo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import kelvin.instant_search.InstantSearch;

import evrelio.application.SyncDataEvent;

import brabenia.wherami.common.utils.ListViewSizeHelper;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.demo.MainActivity;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.DirectoryNewSearchResultActivity;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.uncategorized.NewDirectoryFacilityDetailActivity;
import brabenia.wherami.uncategorized.NewInstantSearchAdapter;
import brabenia.wherami.uncategorized.TypeListAdapter;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

/**
 * Acts as its own SearchView listener for text changes and closing; the view itself is created in
 * onCreateOptionsMenu.
 */
public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public static final String BUNDLE_FROM = "from";
    public static final int FROM_MAP = 0;
    public static final int FROM_DIRECTORY = 1;

    private ScrollView scrollView;
    private ListView categoryListView;
    private ListView instantResultLV;

    /**
     * Last non-empty query seen, or null; used to skip calls whose text has not changed.
     */
    String mCurFilter;
    private SearchView mSearchView;

    /**
     * Screen opened by category taps; stays null until the UI-thread setup after loading.
     */
    private Class target;

    /**
     * Null until the worker thread's posted setup runs, so onQueryTextChange checks it before
     * searching.
     */
    private NewInstantSearchAdapter newInstantSearchAdapter;
    private String mCurrentLanguage;

    /**
     * True while the instant result list is shown in place of the category scroll view; lets
     * repeated keystrokes skip the visibility swap.
     */
    private boolean showingResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            MyApplication.onActivityRestore(getActivity(), savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        SiteManager.getInstance().getCurrentSiteInfo();
        mCurrentLanguage = LanguageController.getLanguage();
        // Without this, onCreateOptionsMenu is not called and no search view appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
        SiteManager.getInstance().getCurrentSiteInfo();

        View rootView = inflater.inflate(R.layout.layout_search_fragment, container, false);
        instantResultLV = (ListView) rootView.findViewById(R.id.instant_result_lv);
        instantResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from newInstantSearchAdapter, and the host must be MainActivity
                // for the cast. The place detail is shown in MainActivity, the search event is
                // synced with the tapped facility, and the detail activity is then started on a
                // read-only map.
                Facility f = (Facility) instantResultLV.getAdapter().getItem(position);
                ((MainActivity) getActivity()).showPlaceDetail(f);
                    Intent intent = new Intent(getActivity(), NewDirectoryFacilityDetailActivity.class);
                    intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, f);
                    intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
                MainActivity.locationEngine.getNetworkModule().syncDataToServer(f, SyncDataEvent.SEARCH_EVENT, null);
                    ActivityUtils.startActivityWithoutTransition(getActivity(), intent);
            }
        });

        scrollView = (ScrollView)rootView.findViewById(R.id.scroll_view);
        categoryListView = (ListView) rootView.findViewById(R.id.category_lv);
        mCurrentLanguage = LanguageController.getLanguage();
        // Captured so every category name on the worker thread is parsed in the language current
        // when the view was created.
        final String startLan = mCurrentLanguage;
        // Each getData call blocks until its data is ready, so the loading runs off the main
        // thread; the view is returned before it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Future<HashMap<Integer, Type>> typeIdToTypesfuture = siteData.requestTypeIdToTypes();
                FutureListenable<HashMap<Integer, List<Type>>> typeIdToChildrenTypesFuture = siteData.requestTypeIdToChildrenTypes();
                Future<HashMap<Integer, Img>> imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();

                final ArrayList<TypeListAdapter.Datum> data = new ArrayList<>();

                // An interrupt while waiting for types, child types or images ends the thread,
                // leaving both lists without adapters.
                HashMap<Integer, List<Type>> typeIdToChildrenTypes;
                try {
                    typeIdToChildrenTypes = typeIdToChildrenTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                final HashMap<Integer, Type> typeIdToTypes;
                try {
                    typeIdToTypes = typeIdToTypesfuture.getData();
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

                HashSet<Integer> typeIdsHaveChildren = new HashSet<>();
                LinkedList<Type> typeQueue = new LinkedList<>();
                while (typeQueue.size() > 0) {
                    int parentId = typeQueue.poll().getId();
                    List<Type> children = typeIdToChildrenTypes.get(parentId);
                    if (children != null) {
                        typeIdsHaveChildren.add(parentId);
                        typeQueue.addAll(children);
                    }
                }

                // A type becomes a row only if it has no entry in the children map and its parent
                // id is not in typeIdsHaveChildren. The row gets its localized name and, when the
                // logo image is known, the icon's download path.
                for (Type tp : typeIdToTypes.values()) {
                    if (!typeIdToChildrenTypes.containsKey(tp.getId()) && !typeIdsHaveChildren.contains(tp.getParentId())) {
                        TypeListAdapter.Datum datum = new TypeListAdapter.Datum(tp.getId());
                        data.add(datum);
                        datum.typeName = LanguageController.parseLanJson(tp.getDescription(), startLan);
                        Img icon = imgIdToImgs.get(tp.getLogoID());
                        if (icon != null) {
                            datum.iconPath = icon.getImDlPath();
                        }
                    }
                }

                // Order by the ranks along each type's path from the root type down
                Collections.sort(data, new Comparator<TypeListAdapter.Datum>() {
                    // Each stack is filled walking from the type up to a parent id of -1, so
                    // popping yields ranks root first; every id on that chain must be in
                    // typeIdToTypes. Example: ranks root 1 then 3, against root 1, 2, 5, tie on 1,
                    // then 3 > 2 puts the first after the second. A path that is a prefix of the
                    // other, like 1 against 1, 2, sorts first.
                    @Override
                    public int compare(TypeListAdapter.Datum datumA, TypeListAdapter.Datum datumB) {
                        Stack<Integer> a = new Stack<>();
                        Stack<Integer> b = new Stack<>();
                        int pa = datumA.typeId;
                        do {
                            Type ta = typeIdToTypes.get(pa);
                            a.push(ta.getRank());
                            pa = ta.getParentId();
                        } while (pa != -1);
                        int pb = datumB.typeId;
                        do {
                            Type tb = typeIdToTypes.get(pb);
                            b.push(tb.getRank());
                            pb = tb.getParentId();
                        } while (pb != -1);

                        boolean continueCheck = true;
                        while (continueCheck) {
                            int ra = a.pop();
                            int rb = b.pop();
                            if (ra < rb) {
                                return -1;
                            }
                            if (ra > rb) {
                                return 1;
                            }
                            if (a.size() == 0 && b.size() == 0) {
                                continueCheck = false;
                            }
                            else if (a.size() == 0) {
                                return -1;
                            }
                            else if (b.size() == 0) {
                                return 1;
                            }
                        }
                        return 0;
                    }
                });

                // Unlike the earlier data, an interrupt here falls back to an empty building list
                // or area map and loading continues.
                FutureListenable<List<Building>> buildingsFuture = siteData.requestAllBuildings();
                List<Building> buildings;
                try {
                    buildings = buildingsFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buildings = new ArrayList<>();
                }
                FutureListenable<HashMap<Integer, Area>> areaIdToAreaFuture = siteData.requestAreaIdToAreas();
                HashMap<Integer, Area> areaIdToArea;
                try {
                    areaIdToArea = areaIdToAreaFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    areaIdToArea = new HashMap<>();
                }

                // Final copies are needed because the variables above are reassigned in their
                // catch blocks and the UI runnable captures them.
                final List<Building> buildings1 = buildings;
                final HashMap<Integer, Area> areaIdToArea1 = areaIdToArea;

                // Holds one search helper per InstantSearch from the site, in the same order, all
                // handed to the instant-search adapter.
                final ArrayList searchHelpers = new ArrayList<>();
                try {
                    ArrayList<InstantSearch<Integer>> instantSearches = siteData.requestInstantSearch().getData();
                    Log.e("jjj", "size: " + instantSearches.size());
                    for(InstantSearch i: instantSearches) {
                        searchHelpers.add(SiteData.createNewSearchHelper(i));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashMap<Integer, Facility> facIdToFac;
                try {
                    facIdToFac = siteData.requestFacIdToFac().getData();
                } catch (InterruptedException e) {
                    // An interrupt here throws on the worker thread instead of returning quietly.
                    throw  new IllegalStateException("Never happen");
                }

                // If the fragment was detached while loading, there is no activity to post to and
                // the results are dropped.
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can be detached between posting and
                        // running.
                        if (getActivity() == null) {
                            return;
                        }
                        target = DirectoryNewSearchResultActivity.class;

                        final TypeListAdapter adapter = new TypeListAdapter(getActivity(), data);
                        categoryListView.setAdapter(adapter);
                        ListViewSizeHelper.getListViewSize(categoryListView);
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                final Intent intent = new Intent(getActivity(), target);
                                // The adapter's last row is handled as the all entry and sends
                                // searchType all. Any other row sends its type id, and its sync
                                // event carries the row's type name.
                                if (position == categoryListView.getAdapter().getCount() - 1) {
                                    intent.putExtra("searchType", "all");
                                    MainActivity.locationEngine.getNetworkModule().syncDataToServer(null, SyncDataEvent.SEARCH_EVENT_CATEGORY, "all");
                                }
                                else {
                                    intent.putExtra("searchType", "typeId");
                                    intent.putExtra("typeId", ((TypeListAdapter.Datum) categoryListView.getAdapter().getItem(position)).typeId);
                                    MainActivity.locationEngine.getNetworkModule().syncDataToServer(null, SyncDataEvent.SEARCH_EVENT_CATEGORY, ((TypeListAdapter.Datum) categoryListView.getAdapter().getItem(position)).typeName);
                                }
                                ActivityUtils.startActivityWithoutTransition(getActivity(), intent);
                            }
                        });

                        newInstantSearchAdapter = new NewInstantSearchAdapter(getActivity(), searchHelpers, buildings1, areaIdToArea1, facIdToFac, mCurrentLanguage);
                        instantResultLV.setAdapter(newInstantSearchAdapter);
                    }
                });

            }
        }).start();
        // Both lists are still empty here; the worker thread fills them later.
        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Place an action bar item for searching.
        MenuItem item = menu.add("Search");
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the item expand into the search view and
        // collapse back, which calls MySearchView.onActionViewCollapsed.
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        mSearchView = new MySearchView(getActivity());
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setIconifiedByDefault(true);
        item.setActionView(mSearchView);
    }

    /**
     * Empty text maps to a null filter, so a change from empty to empty returns early. Example:
     * typing c swaps to the result list and searches c; typing ca keeps the list visible and
     * searches ca; clearing the text sets the filter to null, shows the categories again and
     * searches the empty string.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter and run the instant search with it.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't changed.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }

        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;

        String filter = newText.toString();
        // Empty text shows the category scroll view; the first non-empty text after that swaps in
        // the result list, and later ones leave visibility alone.
        if(filter.length() == 0){
            showingResult = false;
            instantResultLV.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        else if(!showingResult){
            showingResult = true;
            scrollView.setVisibility(View.GONE);
            instantResultLV.setVisibility(View.VISIBLE);
        }

        // The adapter is searched with the text or with the empty string; before loading finishes
        // it is null and only a toast appears.
        if(filter != null && !filter.isEmpty()) {
            if(newInstantSearchAdapter != null) {
                newInstantSearchAdapter.search(filter);
            }
            else {
                Toast.makeText(getActivity(), "newInstantSearchAdapter is null", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if(newInstantSearchAdapter != null) {
                newInstantSearchAdapter.search("");
            }
            else {
                Toast.makeText(getActivity(), "newInstantSearchAdapter is null", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
    /**
     * Clears any text in the search view. Returning true tells SearchView the close was handled,
     * so it skips its own clearing and collapsing.
     */
    @Override
    public boolean onClose() {
        if (!TextUtils.isEmpty(mSearchView.getQuery())) {
            mSearchView.setQuery(null, true);
        }
        return true;
    }

    /**
     * Returning true marks the submit as handled, so SearchView takes no default action; results
     * already follow each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't care about this.
        return true;
    }

    public static class MySearchView extends SearchView {
        public MySearchView(Context context) {
            super(context);
        }

        // The normal SearchView doesn't clear its search text when
        // collapsed, so we will do this for it.
        @Override
        public void onActionViewCollapsed() {
            // Setting the empty text reaches onQueryTextChange, which returns the fragment to the
            // category list before the view collapses.
            setQuery("", false);
            super.onActionViewCollapsed();
        }
    }
}
