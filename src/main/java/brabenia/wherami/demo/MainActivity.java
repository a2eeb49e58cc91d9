/*
 * Demo host activity that starts the compass listener and a location engine, then shows three
 * pages in a ViewPager driven by a bottom navigation bar: search at position 0, map at 1 and a
 * third page at 2. The map page is an IndoorMapFragmentV4 kept in indoorMapFragment. The adapter's
 * getItem and instantiateItem keep that field pointing at the page the pager actually shows, and
 * both pass it through getConfiguredMapViewFragment to attach the engine and listeners. Tapping a
 * facility on the map draws a path from a fixed start point. onDestroy stops the location service,
 * the engine and the compass.
 */
package brabenia.wherami.demo;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import evrelio.LocationEngine;
import evrelio.application.SyncDataEvent;

import brabenia.compass.core.NewCompassManager;
import brabenia.mapviewapi.MapView;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.MapItemListener;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.demo.adapter.SmartFragmentStatePagerAdapter;
import brabenia.wherami.demo.fragment.SearchFragment;
import brabenia.wherami.demo.fragment.SecondFragment;
import brabenia.wherami.demo.view.CustomViewPager;
import brabenia.wherami.uncategorized.NewLocationServiceController;

import wherami.oceanterminal.R;

public class MainActivity extends AppCompatActivity  {

    private CustomViewPager viewPager;
    private MyPagerAdapter adapterViewPager;
    /**
     * Static, so it is shared by every instance of this activity and is replaced each time
     * onCreate runs.
     */
    public static LocationEngine locationEngine;
    private static Facility selectedFacility;
    private static String mLan;
    /**
     * Actions to run once the map reports initialization; onInited runs them in order and then
     * sets the list to null.
     */
    private ArrayList<Runnable> pendingActions = new ArrayList<>();

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // Menu order and pager order differ: the map item selects page 1 and search selects
            // page 0. Returning false for an unknown id leaves that item unselected.
            switch (item.getItemId()) {
                case R.id.navigation_mall_map:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_search:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_about:
                    viewPager.setCurrentItem(2);
                    return true;
            }
            return false;
        }

    };

    public IndoorMapFragmentV4 indoorMapFragment;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewCompassManager.setContext(this);
        NewCompassManager.getInstance().registerCompassListener();


        // The language is read once here, so showPlaceDetail keeps using it even if the language
        // changes while the activity lives.
        mLan = LanguageController.getLanguage();
        // The site as the demo start left it in this app's data folder
        String dataFilePath = DataPath.getAppDirectory() + "/wherami";

        // The listener only logs each position update; the engine is started before the map
        // fragment receives it.
        locationEngine = new LocationEngine(this, dataFilePath, new LocationEngine.OnLocationListener() {
            @Override
            public void onLocationUpdated(LocationEngine.Location location) {
                Log.e("dataFile", "onLocationUpdated:  Location: (" + location.x + "," + location.y + ")");
            }
        });
        locationEngine.start();

        setContentView(R.layout.demo_activity_main);

        //set navigation bar
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);


        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.main_viewpager);
        viewPager.setAdapter(adapterViewPager);
        // With three pages, a limit of 3 keeps every page alive, so the map fragment is not
        // destroyed when the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPagingEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
            @Override
            public void onPageSelected(int i) {


                // Shows a toast on every page change, including changes made from the navigation
                // bar.
                Toast.makeText(MainActivity.this, "Selected page position: " + i, Toast.LENGTH_SHORT).show();

            }
        });
    }



    @Override
    protected void onDestroy() {
        // Tears down in order: the location service is stopped and reset, then the engine is
        // stopped and destroyed, then the compass listener is removed, and the superclass runs
        // last.
        NewLocationServiceController.getInstance().stopService(getApplicationContext());
        NewLocationServiceController.getInstance().reset();

        locationEngine.stop();
        locationEngine.destroy();

        NewCompassManager.getInstance().unregisterCompassListener();


        super.onDestroy();
    }

    /**
     * Calling this again on the same fragment replaces its listeners. The anonymous listeners read
     * the indoorMapFragment field when they fire, so they act on whichever fragment is current at
     * that moment.
     */
    private Fragment getConfiguredMapViewFragment() {

        // A call from getItem replaces the field; a map page restored by the pager is configured
        // in place. Other methods always act on the most recently built or restored map page.
        if (indoorMapFragment == null) {
            indoorMapFragment = new IndoorMapFragmentV4();
        }
        indoorMapFragment.setLocationEngine(locationEngine);

        indoorMapFragment.initFacilitiesClickEvent(new MapItemListener() {
            @Override
            public boolean onClick(BaseMapItem item, Object userData, Matrix matrix, int AreaID, float x, float y) {
                NavigateDataDummyData((Facility)userData);
                return true;
            }

            @Override
            public boolean onLongClick(BaseMapItem item, Object userData, Matrix matrix, int AreaID, float x, float y) {
                return false;
            }
        });

        indoorMapFragment.setOnFacilitySelectedListener(new IndoorMapFragmentV4.OnFacilitySelectedListener() {
            @Override
            public void onFacilitySelected(Facility place) { }
        });

        // A map tap that lands while a marker is shown clears it and consumes the tap; otherwise
        // it returns false.
        indoorMapFragment.initMapViewClickEventListener(new MapView.MapViewClickEventListener(){
            @Override
            public boolean onClick(float x, float y, Matrix m, float scale) {
                boolean result = indoorMapFragment.hasMarkerOnMap();
                if(result) {
                    indoorMapFragment.setClickMark(null);
                }
                return result;
            }

            @Override
            public void onLongClick(float x, float y, Matrix m, float scale) {

            }
        });

        indoorMapFragment.setOnInitedListener(new IndoorMapFragmentV4.OnInitedListener() {
            @Override
            public void onInited(List<Building> buildings) {
                // Requires at least one building, since buildings.get(0) throws on an empty list.
                indoorMapFragment.switchFirstFloor(buildings.get(0).getDefaultArea());
                for(Runnable r : pendingActions){
                    r.run();
                }
                // The list is dropped after one pass, so the queued actions run only once.
                pendingActions = null;
            }
        });

        return indoorMapFragment;
    }

    /**
     * Routes from the fixed location (area 1000, x 1416, y 908) to the facility's logo point. The
     * argument order matches dest, which passes area id, x and y. The path is found on the normal
     * path type and handed to the map fragment's navigate.
     */
    public void NavigateDataDummyData(Facility place){
        LocationEngine.Location from = new LocationEngine.Location(1000, 1416, 908);
        LocationEngine.Location dest = new LocationEngine.Location(place.getAreaID(), place.getLogoLocX(), place.getLogoLocY());

        ArrayList<LocationEngine.Location> nodes = locationEngine.findShortestPath(from, dest, LocationEngine.PathType.normal);
        indoorMapFragment.navigate(nodes, false, false);
    }


    public void showPlaceDetail(Facility facility){

        // Marks the facility at its logo coordinates in its own area on the current map fragment.
        indoorMapFragment.setClickMark(new MapLocation(1, facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY()));

        // The name and description are picked for the language captured in onCreate.
        Pair result = facility.getNameAndDescForNonMap(mLan);
        Toast.makeText(this, "Title: " + result.first + " Subtitle: " + result.second +
                " AreaID: " + facility.getAreaID() + " x: " + facility.getLogoLocX() + " y: " + facility.getLogoLocY(), Toast.LENGTH_SHORT).show();
        Log.e("MainActivity", "showPlaceDetail: Title: " + result.first + " Subtitle: " + result.second +
                " AreaID: " + facility.getAreaID() + " x: " + facility.getLogoLocX() + " y: " + facility.getLogoLocY());
        // Reports the selected facility to the server as a search event through the engine's
        // network module.
        locationEngine.getNetworkModule().syncDataToServer(facility, SyncDataEvent.SEARCH_EVENT, null);


    }



    public class MyPagerAdapter extends SmartFragmentStatePagerAdapter {
        private int NUM_ITEMS = 3;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // search page
                    return new SearchFragment();
                case 1: // map page
                    // Clearing the field makes getConfiguredMapViewFragment build a fresh fragment
                    // whenever the pager asks for a new map page.
                    indoorMapFragment = null;
                    return getConfiguredMapViewFragment();
                case 2:

                    return SecondFragment.newInstance(3, "Page 3");
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can return a fragment that the FragmentManager restored without
            // calling getItem. That restored map page is adopted here and reconfigured. The
            // inequality check skips the instance that getItem has just configured.
            Object item = super.instantiateItem(container, position);
            if (position == 1 && item instanceof IndoorMapFragmentV4 && item != indoorMapFragment) {
                indoorMapFragment = (IndoorMapFragmentV4) item;
                getConfiguredMapViewFragment();
            }
            return item;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

    }
}
