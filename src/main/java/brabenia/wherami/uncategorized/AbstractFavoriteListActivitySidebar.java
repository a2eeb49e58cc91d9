/*
 * Shows the user's favorite facilities as a list sorted by title, with a slide-menu layout and
 * message when there are none. onCreate shows a progress dialog and starts a search of the current
 * site's data for the favorites list. The callback, onSearchFinish, either finishes with an error
 * toast, shows the empty-favorites sidebar screen, or waits for types, buildings and areas to
 * build a title and subtitle per facility before filling the list. The shown and closed flags let
 * a dialog dismissed early cancel the use of a late result. Subclasses decide what a tapped row
 * leads to.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.common.ui.widget.base.CustomProgressDialog;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.HCSlideMenuController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.FavouriteUtil;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public abstract class AbstractFavoriteListActivitySidebar extends Activity {

    private String mCurrentLanguage;

    private SiteData siteData;
    private SiteConfig siteInfo;

    private ListView resultLv;

    private CustomProgressDialog mProgressDialog;

    /**
     * Becomes true on the UI thread once either result layout is set; volatile so readers on other
     * threads see the write.
     */
    private volatile boolean shown;
    /**
     * Marks that the dialog was dismissed before shown; onSearchFinish checks it first and then
     * ignores the search result.
     */
    private volatile boolean closed;

    private TextView textViewEmptyFavoritesLabel;
    private LinearLayout linearLayoutEmptyFavorites;

    /**
     * Needs siteInfo, which onCreate assigns, so state can only be saved after onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyApplication.onActivityHidden(outState, siteInfo.key);
        super.onSaveInstanceState(outState);
    }

    /**
     * Touches outside do not cancel the dialog; the listener set here replaces any earlier one on
     * each call.
     */
    public void showProgress(String msg) {
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal while no layout is shown is treated as leaving: mark closed, then
                // finish.
                if ( !shown ) {
                    closed = true;
                    finish();
                }
            }
        });
    }

    public void dismissProgress() {
        mProgressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A saved bundle exists only when the activity is recreated; MyApplication gets it before
        // super.onCreate.
        if ( savedInstanceState != null ) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        siteData = SiteManager.getInstance().getCurrentSiteData();
        siteInfo = SiteManager.getInstance().getCurrentSiteInfo();

        mCurrentLanguage = LanguageController.getLanguage();

        mProgressDialog = new CustomProgressDialog(this);
        showProgress(LanguageController.getString("searching", mCurrentLanguage));

        // The favorites list is searched on the current site; the result comes back through
        // onResult into onSearchFinish.
        siteData.searchFacilities(FavouriteUtil.getFavoriteList(), new DataRequest<List<Facility>>() {
            @Override
            public void onResult(final List<Facility> result) {
                onSearchFinish(result);
            }
        });
    }

    /**
     * Handles the search result in three cases: null gives an error toast and finish, an empty
     * list gives the sidebar empty screen, and a non-empty list gives a sorted, labelled list.
     */
    private void onSearchFinish(final List<Facility> result) {
        if ( closed ) {
            return;
        }
        // The toast uses this activity as context even though finish was just called in the same
        // runnable.
        if ( result == null ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    finish();
                    Toast.makeText(AbstractFavoriteListActivitySidebar.this, "Error", Toast.LENGTH_SHORT).show();
                }
            });
        } else if ( result.size() == 0 ) {

            // show empty message

            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    dismissProgress();
                    // The empty case uses the sidebar layout; the non-empty case below uses the
                    // plain result layout.
                    setContentView(R.layout.new_search_result_activity_sidebar);

                    // set leftTopIcon
                    HCSlideMenuWrapper slideMenuWrapper = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);

                    // The slide menu is set up with this activity and the favorites button id, and
                    // the top-left icon gets an HCSlideMenuController for it rather than the
                    // HCBackController used on the non-empty layout.
                    slideMenuWrapper.setSlideMenu(AbstractFavoriteListActivitySidebar.this, new int[]{R.id.slide_menu_favorites_btn});
                    HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
                    background.setLeftTopIcon(new HCSlideMenuController(slideMenuWrapper));


                    LinearLayout emptyFavoritesLL = (LinearLayout) findViewById(R.id.ll_empty_favorites_view);
                    TextView emptyFavoritesTxt = (TextView) findViewById(R.id.tv_favorites_empty_label);

                    // The string lookup here passes no language, unlike the other lookups in this
                    // class.
                    emptyFavoritesLL.setVisibility(View.VISIBLE);
                    emptyFavoritesTxt.setText(LanguageController.getString("favorites_empty_label"));

                    shown = true;

                }
            });

        } else {

            // fetch data model

            FutureListenable<HashMap<Integer, Type>> typesFuture = siteData.requestTypeIdToTypes();

            // All three requests are made before any getData call, so waiting on types does not
            // delay issuing the other two.
            FutureListenable<List<Building>> buildingsFuture = siteData.requestAllBuildings();
            FutureListenable<HashMap<Integer, Area>> areasFuture = siteData.requestAreaIdToAreas();

            // prepare datas

            // 1. prepare types

            HashMap<Integer, Type> typemaps;

            // If interrupted, an empty map is used, so every facility below gets an empty type
            // array.
            try {
                typemaps = typesFuture.getData();
            } catch (InterruptedException e) {
                e.printStackTrace();
                typemaps = new HashMap<Integer, Type>();
            }

            for ( Facility f : result ) {
                int[] uniTypeID = f.getUniTypeId();
                Type[] types;
                if ( uniTypeID.length == 0 ) {
                    types = new Type[0];
                } else {
                    List<Type> list = new ArrayList<Type>();
                    for (int i = 0; i < uniTypeID.length; i++) {
                        // Ids missing from the map are dropped: ids [3, 9] with only 3 known yield
                        // one type.
                        Type type = typemaps.get(uniTypeID[i]);
                        if (type != null) {
                            list.add(type);
                        }
                    }

                    types = list.toArray(new Type[list.size()]);
                }

                f.setMultiTypes(types);
            }

            // Put on screen before buildings and areas are awaited. Passed to runOnUiThread ahead
            // of the adapter runnable, so resultLv is set before that runnable uses it.
            runOnUiThread(new Runnable() {
                @Override

                public void run() {
                    dismissProgress();
                    setContentView(R.layout.new_search_result_activity);

                    // set leftTopIcon
                    HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);
                    background.setLeftTopIcon(new HCBackController(AbstractFavoriteListActivitySidebar.this));

                    linearLayoutEmptyFavorites = (LinearLayout) findViewById(R.id.ll_empty_favorites_view);
                    textViewEmptyFavoritesLabel = (TextView) findViewById(R.id.tv_favorites_empty_label);
                    resultLv = (ListView) findViewById(R.id.result_lv);

                    shown = true;
                }
            });

            // 2. prepare buildings

            List<Building> buildings;

            // An empty fallback list also disables the building suffix, which needs more than one
            // building.
            try {
                buildings = buildingsFuture.getData();
            } catch (InterruptedException e) {
                e.printStackTrace();
                buildings = new ArrayList<Building>();
            }

            // 3. prepare areas

            HashMap<Integer, Area> areamaps;
            // With an empty fallback map, no facility gets area text or a building name.
            try {
                areamaps = areasFuture.getData();
            } catch (InterruptedException e) {
                e.printStackTrace();
                areamaps = new HashMap<Integer, Area>();
            }

            // 4. generate content

            final ArrayList<NewNewSearchResultAdapter.Datum> datums = new ArrayList<NewNewSearchResultAdapter.Datum>();

            // Each Datum joins the list before its fields are filled; the sort only runs after the
            // loop has set every title.
            for ( Facility f : result ) {
                NewNewSearchResultAdapter.Datum d = new NewNewSearchResultAdapter.Datum(f);
                datums.add(d);
                d.subTitle = "";

                String name = f.getPureName();

                if ( name.equals("{}") ) {
                    // unnamed facility: describe it by its types
                    d.title = f.getMultiTypeDescription(mCurrentLanguage);
                } else {
                    d.title = LanguageController.parseLanJson(name, mCurrentLanguage);
                }

                // The suffix is part of the title the sort uses: "Cafe" plus a space and the close
                // word sorts after "Cafe" and before "Cafeteria", since a space has a lower code
                // than letters.
                if ( f.isClosed() ) {
                    String closedString = LanguageController.getString("close", mCurrentLanguage);

                    d.title += " " + closedString;
                }


                // Without a known area the subtitle stays empty here and the building step is
                // skipped.
                Area area = areamaps.get(f.getAreaID());

                if ( area != null ) {
                    String areaName = area.getName();
                    String areaString = LanguageController.parseLanJson(areaName, mCurrentLanguage);

                    d.subTitle = areaString;
                }

                // The details are resolved to the current language and must be a JSON object with
                // a zone key; a parse failure or missing key is logged and adds nothing.
                String details = f.getDetails();
                try {
                    JSONObject obj = new JSONObject(LanguageController.parseLanJson(details, mCurrentLanguage));
                    String zone = obj.getString("zone");
                    if ( d.subTitle.length() > 0 ) {
                        d.subTitle += " ";
                    }
                    d.subTitle = d.subTitle + zone;
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // With several buildings holding the area, the last match in list order gives the
                // name.
                if ( buildings.size() > 1 && area != null ) {
                    String buildingName = null;
                    for (Building b : buildings) {
                        Area ar = b.getArea(area.getId());
                        if ( ar != null ) {
                            buildingName = b.getName();
                        }
                    }
                    if ( buildingName != null ) {
                        if ( d.subTitle.length() > 0 ) {
                            d.subTitle += " ";
                        }

                        d.subTitle += LanguageController.parseLanJson(buildingName, mCurrentLanguage);
                    }
                }

                // The address becomes the first line. Example: zone North, address 1 Pier Rd,
                // subtitle so far "Hall A Z1" gives parseAddress("North 1 Pier Rd"), a newline,
                // then "Hall A Z1".
                String address = f.getAddress();
                if ( address != null && address.length() > 0 ) {
                    String zone = f.getZone();
                    if ( zone != null ) {
                        address = zone + " " + address;
                    }
                    d.subTitle = LanguageController.parseAddress(address) + "\n" + d.subTitle;
                }

            }

            // Case-sensitive ordering by character code: "Zoo" comes before "apple".
            Collections.sort(datums, new Comparator<NewNewSearchResultAdapter.Datum>() {
                @Override
                public int compare(NewNewSearchResultAdapter.Datum lhs, NewNewSearchResultAdapter.Datum rhs) {
                    return lhs.title.compareTo(rhs.title);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final NewNewSearchResultAdapter adapter = new NewNewSearchResultAdapter(AbstractFavoriteListActivitySidebar.this, datums);
                    resultLv.setAdapter(adapter);
                    resultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position refers to the sorted datums, so this is the row the user
                            // tapped.
                            NewNewSearchResultAdapter.Datum datum = adapter.getItem(position);


                            facilitySelected(siteInfo.key,datum.facility);
                        }
                    });
                }
            });


        }
    }

    /**
     * Invoked from the row click listener on the UI thread with the current site key.
     */
    protected abstract void facilitySelected(String siteKey, final Facility f);

    /**
     * Every way out, including the dismiss listener, leaves with no transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
