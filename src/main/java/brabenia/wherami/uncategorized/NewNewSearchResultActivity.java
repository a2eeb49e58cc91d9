/*
 * Shows the facilities that match one search and hands the chosen one to a subclass through
 * facilitySelected. onCreate shows a progress dialog, picks a query from the searchType extra and
 * passes a callback to SiteData.searchFacilities. The callback runs onSearchFinish, which handles
 * three cases: no results closes the screen, one result is selected at once, and more than one
 * fills a sorted list. The volatile flags closed and shown are shared between the dialog's dismiss
 * listener and onSearchFinish. Dismissing the dialog before the list is on screen closes the
 * activity and stops any later result from being used.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import brabenia.wherami.common.ui.widget.base.CustomProgressDialog;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public abstract class NewNewSearchResultActivity extends Activity {

    private ListView resultLv;

    private String mCurrentLanguage;
    /**
     * Both site fields are read from SiteManager in onCreate and are used for every search call
     * and for the site key handed to facilitySelected.
     */
    private SiteData siteData;
    private SiteConfig siteInfo;
    private CustomProgressDialog mProgressDialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // siteInfo is assigned in onCreate, so its key is available here and is stored in outState
        // before the framework saves its own state.
        MyApplication.onActivityHidden(outState, siteInfo.key);

        super.onSaveInstanceState(outState);
    }

    public void showProgress(String str)
    {
        mProgressDialog.setMessage(str);
        mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The listener is attached on every call and runs for any dismissal, including
        // dismissProgress. While shown is false, a dismissal marks the activity closed and
        // finishes it, so the search result is ignored.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if(shown == false)
                {
                    closed = true;
                    finish();
                }
            }});

    }

    public void dismissProgress()
    {
        mProgressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The saved application state is restored before super.onCreate, so it is in place before
        // the framework rebuilds the activity.
        if(savedInstanceState != null)
        {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }


        super.onCreate(savedInstanceState);

        siteData = SiteManager.getInstance().getCurrentSiteData();
        siteInfo = SiteManager.getInstance().getCurrentSiteInfo();

        mCurrentLanguage = LanguageController.getLanguage();

        mProgressDialog=new CustomProgressDialog(this);


        // The dialog stays up until one of the result branches dismisses it, or until the user
        // dismisses it, which finishes the activity.
        showProgress(LanguageController.getString("searching", mCurrentLanguage));

        // Only "keyword", "typeId", "all" and "lookAround" (the facilities of the user's area) are
        // accepted. A missing extra throws NullPointerException at equals, and any other value
        // throws IllegalStateException.
        String type = getIntent().getStringExtra("searchType");

        // All four search types share this callback, so every result goes through onSearchFinish.
        DataRequest<List<Facility>> requestCallback = new DataRequest<List<Facility>>() {
            @Override
            public void onResult(List<Facility> facilities) {
                onSearchFinish(facilities);
            }
        };


        if(type.equals("keyword"))
        {
            String queryStr = getIntent().getStringExtra("keyword");
            // When the keyword extra is missing, no search starts and the progress dialog stays
            // open until it is dismissed.
            if(queryStr != null)
            {
                siteData.searchFacilities(siteInfo, queryStr, null, null, requestCallback);
            }
        }
        else if(type.equals("typeId"))
        {
            // -1 is the default for a missing extra, and it is treated as a search with no
            // matches.
            Integer typeId = getIntent().getIntExtra("typeId", -1);
            if(typeId == -1) {

                // onCreate runs on the UI thread, so runOnUiThread runs this body at once, and
                // return then skips the search.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgress();
                        Toast.makeText(NewNewSearchResultActivity.this, LanguageController.getString("no_matched_results", mCurrentLanguage), Toast.LENGTH_SHORT).show();
                        finish();
                    }});
                return;
            }

            ArrayList<Integer> typeIds = new ArrayList<Integer>();
            typeIds.add(typeId);
            // An empty query string with one type id lists every facility of that type. The "all"
            // branch below passes no filters at all.
            siteData.searchFacilities(siteInfo, "", null, typeIds, requestCallback);
        }
        else if(type.equals("all"))
        {
            siteData.searchFacilities(siteInfo, "", null, null, requestCallback);
        }
        else if(type.equals("lookAround"))
        {
            List<UserLocation> here = NewLocationServiceController.getInstance().getCurrentLocation();
            ArrayList<Integer> areaIds = new ArrayList<Integer>();
            // Only the area of the first reported location is used. A null location leaves areaIds
            // empty.
            if (here != null) areaIds.add(here.get(0).getAreaId());
            siteData.searchFacilities(siteInfo, "", areaIds, null, requestCallback);
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    private void onSearchFinish(final List<Facility> facilities) {

        // closed is set when the dialog was dismissed before the list appeared, so a late result
        // must not open UI on a finished activity.
        if (closed) return;

        if(facilities == null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Toast.makeText(NewNewSearchResultActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }});
        }
        else
        {


            // Both lookups are requested up front, but only the branch for more than one result
            // reads them.
            final FutureListenable<List<Building>> buildingsFuture = siteData.requestAllBuildings();
            final FutureListenable<HashMap<Integer, Area>> areaIdToAreasFuture = siteData.requestAreaIdToAreas();

            if(facilities.size() == 0)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgress();
                        Toast.makeText(NewNewSearchResultActivity.this, LanguageController.getString("no_matched_results", mCurrentLanguage), Toast.LENGTH_SHORT).show();
                        finish();
                    }});

            }
            else if(facilities.size() == 1)
            {
                // With a single match no list is shown, and facilitySelected gets a null site key.
                // Because shown is still false, dismissing the dialog also triggers the listener
                // that finishes this activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgress();

                        facilitySelected(null, facilities.get(0));
                    }});

            }
            else
            {
                // The layout is set only here, so resultLv exists only in this case. This runnable
                // is queued before the one that sets the adapter, so resultLv is assigned first.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgress();

                        setContentView(R.layout.new_search_result_activity);

                        HCBackgroundWithTopLeftIcon bg = findViewById(brabenia.mapviewapi.R.id.background);
                        bg.setLeftTopIcon(new HCBackController(NewNewSearchResultActivity.this));

                        resultLv = findViewById(R.id.result_lv);

                        // shown tells the dismiss listener that the list is on screen, so later
                        // dismissals no longer finish the activity.
                        shown = true;
                    }
                });


                // getData blocks until the data arrives. If the wait is interrupted, empty
                // collections are used, so subtitles are built without building and area data.
                List<Building> buildings;

                try
                {
                    buildings = buildingsFuture.getData();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    buildings = new ArrayList<>();
                }

                HashMap<Integer, Area> areaIdToAreas;

                try
                {
                    areaIdToAreas = areaIdToAreasFuture.getData();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    areaIdToAreas = new HashMap<>();
                }

                final ArrayList<NewNewSearchResultAdapter.Datum> datas = new ArrayList<>();
                for(Facility f : facilities)
                {
                    NewNewSearchResultAdapter.Datum datum = new NewNewSearchResultAdapter.Datum(f);
                    datas.add(datum);

                    // The title is in the current language, and the subtitle is an address built
                    // from the area map and the building list.
                    datum.title = f.getNameAndDescForNonMap(mCurrentLanguage).first;
                    datum.subTitle = f.getAddrForList(mCurrentLanguage, areaIdToAreas, buildings);
                }


                // Rows are ordered by the lower-cased English name whatever the display language
                // is. For example, "atm" and "Cafe" compare as "atm" and "cafe", so the ATM row
                // comes first.
                Collections.sort(datas, new Comparator<NewNewSearchResultAdapter.Datum>() {
                    @Override
                    public int compare(NewNewSearchResultAdapter.Datum o1, NewNewSearchResultAdapter.Datum o2) {
                        return o1.facility.getNameAndDescForNonMap(LanguageController.LANGUAGE_EN_KEY).first.toLowerCase(Locale.US).compareTo(o2.facility.getNameAndDescForNonMap(LanguageController.LANGUAGE_EN_KEY).first.toLowerCase(Locale.US));
                    }
                });

                // The adapter is created on the UI thread after sorting is done. Adapter positions
                // therefore match the sorted datas.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final NewNewSearchResultAdapter adapter = new NewNewSearchResultAdapter(NewNewSearchResultActivity.this, datas);
                        resultLv.setAdapter(adapter);

                        resultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // From the list, the site key is taken from siteInfo, unlike the
                                // single-result path, which passes null.
                                facilitySelected(siteInfo.key, adapter.getItem(position).facility);

                    }
        });
            }
        });
            }

        }
    }

    /**
     * Subclasses decide what choosing a facility does. siteKey may be null, as in the
     * single-result case.
     */
    protected abstract void facilitySelected(String siteKey, Facility fac);

    /**
     * Both flags are written on the UI thread and read in onSearchFinish, which may run on another
     * thread. volatile makes each write visible to those reads.
     */
    private volatile boolean closed;
    private volatile boolean shown;

    @Override
    public void finish() {
        super.finish();

        // Passing 0 for both animations closes the screen without a transition, whichever path
        // calls finish.
        overridePendingTransition(0, 0);
    }
}
