/*
 * Runs a facility search chosen by the "searchType" intent extra ("keyword", "typeId" or "all")
 * behind a progress dialog, then acts on the result count: none or an error finishes with a toast,
 * one is passed straight to the subclass's facilitySelected, and several are built into a sorted
 * list of titled rows. onCreate starts the request, and its listener calls onSearchFinish, which
 * waits on type, building and area data from the current SiteData and posts all view work through
 * runOnUiThread. The flags closed and shown link the dialog to the list: a dismissal before the
 * list appears finishes the activity, and later results are dropped. Back and up play slide-out
 * animations, and the activity finishes once the list, and the toolbar if it is animated, are
 * hidden.
 */
package brabenia.wherami.uncategorized;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.request.RequestListener;
import brabenia.wherami.common.ui.widget.base.CustomProgressDialog;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.FutureListenable;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public abstract class NewSearchResultActivity extends ActivityWithToolBar {
    /**
     * Intent extra key; when true, the toolbar wrapper slides in and out together with the result
     * list.
     */
    public static final String ANIMATE_TOOLBAR = "animateToolbar";
    private String mCurrentLanguage;
    private CustomProgressDialog mProgressDialog;
    private ListView resultLv;
    private boolean animateToolbar;
    private View toolbar;

    private SiteConfig siteInfo;
    private SiteData siteData;
    private UserLocation myLocation;

    private Animation toolbarInAnimation;
    private Animation toolbarOutAnimation;
    private Animation listOutanimation;
    private Animation listInAnimation;
    /**
     * Set by the dialog's dismiss listener when the dialog closes before the list is shown;
     * onSearchFinish returns at once when it is true. Volatile, so a write on one thread is
     * visible to a reader on another.
     */
    private volatile boolean closed;
    /**
     * Set once the list layout is in place; from then on back and up animate out instead of
     * finishing directly.
     */
    private volatile boolean shown;
    private int from = -1;

    /**
     * Reinstalls the dismiss listener on each call, and turns off closing by an outside touch. A
     * cancel, for example by back, still dismisses, and while shown is false that finishes the
     * activity.
     */
    public void showProgress(String message){
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!shown){
                    closed = true;
                    finish();
                }
            }
        });

    }
    public void dismissProgress(){
        mProgressDialog.dismiss();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any view work, because onSearchFinish and initAndStartAnimation both use it
        // to decide whether a toolbar exists.
        animateToolbar = getIntent().getBooleanExtra(ANIMATE_TOOLBAR,false);

        siteData = SiteManager.getInstance().getCurrentSiteData();
        siteInfo = SiteManager.getInstance().getCurrentSiteInfo();
        mCurrentLanguage = LanguageController.getLanguage();
        mProgressDialog = new CustomProgressDialog(this);
        // Shown before the request starts, so the dialog covers the whole search.
        NewSearchResultActivity.this.showProgress(LanguageController.getString("searching",mCurrentLanguage));
        myLocation = getIntent().getParcelableExtra("location");
        String searchType = getIntent().getStringExtra("searchType");
        // Each branch ends in onSearchFinish with the list on success, or null when the listener
        // receives an exception. A missing keyword sends no request and leaves the dialog up.
        if(searchType.equals("keyword")){
            String keyword = getIntent().getStringExtra("keyword");
            if(keyword != null) {
                RequestFacade.searchFacilities(SiteManager.getInstance().getCurrentSiteInfo(), keyword, null, null, new RequestListener<List<Facility>>() {
                    @Override
                    public void onResult(List<Facility> result, Exception e) {
                        if(e == null) {
                            onSearchFinish(result);
                        }else{
                            onSearchFinish(null);
                        }
                    }
                });
            }
        }else if(searchType.equals("typeId")){
            // getIntExtra returns the default -1 when the extra is absent; that case shows the
            // no-results toast and finishes without searching.
            final Integer typeId = getIntent().getIntExtra("typeId", -1);
            if(typeId == -1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        Toast.makeText(NewSearchResultActivity.this,LanguageController.getString("no_matched_results",mCurrentLanguage),Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }else {
                ArrayList<Integer> typeIdList = new ArrayList<Integer>();
                typeIdList.add(typeId);
                // The empty keyword together with a one-element type list limits the search to
                // that type.
                RequestFacade.searchFacilities(SiteManager.getInstance().getCurrentSiteInfo(), "", null, typeIdList, new RequestListener<List<Facility>>() {
                    @Override
                    public void onResult(List<Facility> result, Exception e) {
                        if(e == null) {
                            onSearchFinish(result);
                        }else{
                            onSearchFinish(null);
                        }
                    }
                });
            }
        }else if(searchType.equals("all")){
            RequestFacade.searchFacilities(SiteManager.getInstance().getCurrentSiteInfo(), "", null, null, new RequestListener<List<Facility>>() {
                @Override
                public void onResult(List<Facility> result, Exception e) {
                    if(e == null){
                        onSearchFinish(result);
                    }else{
                        onSearchFinish(null);
                    }
                }
            });
        }else {
            // Any other searchType value is rejected here.
            throw new IllegalStateException();
        }
    }

    /**
     * Resolves facility types, then branches on the result size. It waits on SiteData futures, and
     * only the runnables it posts touch views.
     */
    private void onSearchFinish(final List<Facility> result){
        if(closed)return;
        // Null means the request failed (see the listeners in onCreate), which is distinct from an
        // empty list.
        if(result == null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    finish();
                    Toast.makeText(NewSearchResultActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }

        // All three requests are issued before waiting on any of them, so none waits to be
        // requested while another is awaited.
        FutureListenable<HashMap<Integer,Type>> typeIdToTypesFuture = siteData.requestTypeIdToTypes();
        FutureListenable<List<Building>> buildingFuture = siteData.requestAllBuildings();
        FutureListenable<HashMap<Integer,Area>> areaHashMapFuture = siteData.requestAreaIdToAreas();

        HashMap<Integer,Type> typeIdToTypes;

        // If interrupted, an empty map is used, so every facility ends up with no types.
        try {
            typeIdToTypes = typeIdToTypesFuture.getData();
        } catch (InterruptedException e) {
            e.printStackTrace();
            typeIdToTypes = new HashMap<Integer, Type>();
        }

        // Replaces each facility's type ids with Type objects and skips ids missing from the map.
        // For example, ids [3, 9] with only 3 known give a one-element array.
        for(Facility f:result){
            int[] typeIds = f.getUniTypeId();
            Type[] types = null;
            if(typeIds.length == 0){
                types = new Type[0];
            }else {
                ArrayList<Type> typeList = new ArrayList<Type>();
                for(int i = 0;i<typeIds.length;++i){
                    Type type;
                    if((type=typeIdToTypes.get(typeIds[i]))!=null){
                        typeList.add(type);
                    }
                }
                types = typeList.toArray(new Type[typeList.size()]);
            }
            f.setMultiTypes(types);
        }

        if(result.size() == 0 ){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(NewSearchResultActivity.this,LanguageController.getString("no_matched_results",mCurrentLanguage),Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }else if(result.size() == 1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    facilitySelected(null, result.get(0));
                }
            });
        }else {
            // The layout runnable is posted before the rows are built. Posted runnables run in
            // order, so resultLv is assigned before the adapter runnable below uses it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    setContentView(R.layout.search_result_activity);

                    // The toolbar is looked up only when animating. Otherwise it stays null, and
                    // every later use is guarded by animateToolbar.
                    if(animateToolbar) {
                        toolbar = findViewById(brabenia.mapviewapi.R.id.toolbar_wrapper);
                    }
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setTitle(LanguageController.getString("search_result", mCurrentLanguage));
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    resultLv = (ListView) findViewById(R.id.result_lv);
                    shown = true;
                    initAndStartAnimation();

                }
            });

            // Buildings and areas are awaited only in the many-results branch, after the layout
            // has been posted. On interruption they fall back to empty collections, so those
            // subtitle parts are left out.
            List<Building> buildings;
            try {
                buildings = buildingFuture.getData();
            } catch (InterruptedException e) {
                e.printStackTrace();
                buildings = new ArrayList<Building>();
            }


            HashMap<Integer, Area> areas;
            try {
                areas = areaHashMapFuture.getData();
            } catch (InterruptedException e) {
                e.printStackTrace();
                areas = new HashMap<Integer, Area>();
            }

            final ArrayList<NewNewSearchResultAdapter.Datum> dataList = new ArrayList<NewNewSearchResultAdapter.Datum>();
            for (Facility facility : result) {
                NewNewSearchResultAdapter.Datum datum = new NewNewSearchResultAdapter.Datum(facility);
                dataList.add(datum);
                String title = facility.getPureName();
                // A pure name of "{}" has no text in any language, so the title falls back to the
                // facility's type description.
                if(title.equals("{}")){
                    datum.title = facility.getMultiTypeDescription(mCurrentLanguage);
                }else {
                    datum.title = LanguageController.parseLanJson(title, mCurrentLanguage);
                }
                if(facility.isClosed()){
                    datum.title+= " " + LanguageController.getString("close",mCurrentLanguage);
                }
                int areaId = facility.getAreaID();
                Area area = areas.get(areaId);
                if (area != null) {
                    datum.subTitle = LanguageController.parseLanJson(area.getName(), mCurrentLanguage);
                }

                // Details are taken as language JSON, and the chosen text is parsed again as a
                // JSON object for "zone". Bad JSON or a missing key is logged, and the subtitle
                // keeps its current text.
                String details = facility.getDetails();
                try {

                    String zone = new JSONObject(LanguageController.parseLanJson(details,mCurrentLanguage)).getString("zone");
                    if(datum.subTitle.length() > 0){
                        datum.subTitle += " ";
                    }
                    datum.subTitle += zone;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String building = null;
                // The building name is added only when the site has more than one building. If
                // several buildings hold the area, the last match in the list wins.
                if (buildings.size() > 1 && area != null) {
                    for (Building b : buildings) {
                        if (b.getArea(area.getId()) != null) {
                            building = b.getName();
                        }
                    }
                    if (building != null) {
                        if(datum.subTitle.length() > 0){
                            datum.subTitle += " ";
                        }
                        datum.subTitle += LanguageController.parseLanJson(building, mCurrentLanguage);
                    }
                }

                // The zone is prefixed and the result goes through parseAddress; for zone "B" and
                // address "12 Pier Rd" the input is "B 12 Pier Rd". The address becomes the first
                // line, above the existing subtitle.
                String address = facility.getAddress();
                if(address!=null && address.length()>0){
                    String zone = facility.getZone();
                    if(zone!=null){
                        address = zone + " " + address;
                    }
                    address = LanguageController.parseAddress(address,mCurrentLanguage);
                    datum.subTitle = address + "\n"+datum.subTitle;
                }

                // The distance line is added only for facilities in the user's current area with a
                // non-negative distance. The cast truncates, so 12.8 is shown as 12.
                if(myLocation!=null && facility.getAreaID() == myLocation.getAreaId() && facility.getDistance() >= 0){
                    datum.subTitle += "\n"+String.format(LanguageController.getString("distance_format",mCurrentLanguage),(int)facility.getDistance());
                }
            }

            // Rows are ordered by String.compareTo on the title, which is case-sensitive and
            // compares by char value.
            Collections.sort(dataList, new Comparator<NewNewSearchResultAdapter.Datum>() {
                @Override
                public int compare(NewNewSearchResultAdapter.Datum datum, NewNewSearchResultAdapter.Datum datum2) {
                    return datum.title.compareTo(datum2.title);
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final NewNewSearchResultAdapter adapter = new NewNewSearchResultAdapter(NewSearchResultActivity.this, dataList);
                    resultLv.setAdapter(adapter);
                    resultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // adapter.getItem(i) returns the row's Datum, whose facility is handed
                            // to the subclass with the current site key.
                            facilitySelected(siteInfo.key, adapter.getItem(i).facility);
                        }
                    });
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // Once the list is shown, finishing is left to the slide-out animation listeners; before
        // that there is nothing to animate, so the activity finishes at once.
        if(shown){
            if(animateToolbar) {
                toolbar.startAnimation(toolbarOutAnimation);
            }
            resultLv.startAnimation(listOutanimation);
        }else{
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button takes the same animate-out path as back, and returning true stops further
        // handling.
        if(item.getItemId() == android.R.id.home){
            if(animateToolbar) {
                toolbar.startAnimation(toolbarOutAnimation);
            }
            resultLv.startAnimation(listOutanimation);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero transition resources turn off the default window animation, since the slide-outs
        // have already played.
        overridePendingTransition(0,0);
    }

    /**
     * Loads the slide animations and starts the in-animations. Each out-listener hides its own
     * view and finishes only when every animated view is gone, so the activity closes after
     * whichever animation ends last.
     */
    private void initAndStartAnimation(){
        if(animateToolbar){
            toolbarInAnimation = AnimationUtils.loadAnimation(this, brabenia.mapviewapi.R.anim.slide_in_to_down);
            toolbarOutAnimation = AnimationUtils.loadAnimation(this, brabenia.mapviewapi.R.anim.slide_out_to_up);
            toolbarOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setVisibility(View.GONE);
                    // Both views must be gone. If the list ended first, this is the moment the
                    // pair completes and the activity finishes.
                    if(toolbar.getVisibility() == View.GONE && resultLv.getVisibility() == View.GONE){
                        finish();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toolbar.startAnimation(toolbarInAnimation);
        }
        listInAnimation = AnimationUtils.loadAnimation(this, brabenia.mapviewapi.R.anim.slide_in_to_up);
        listOutanimation = AnimationUtils.loadAnimation(this, brabenia.mapviewapi.R.anim.slide_out_to_down);
        listOutanimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resultLv.setVisibility(View.GONE);
                // Without an animated toolbar the list alone decides; otherwise finishing waits
                // for the toolbar to be gone too.
                if((!animateToolbar || toolbar.getVisibility() == View.GONE)&& resultLv.getVisibility() == View.GONE){
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        resultLv.startAnimation(listInAnimation);
    }
    /**
     * Subclass hook for a chosen facility. The siteInfoKey is null when the search had exactly one
     * result, and siteInfo.key when the pick came from the list.
     */
    protected abstract void facilitySelected(String siteInfoKey, Facility facility);
}
