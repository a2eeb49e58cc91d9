/*
 * Directory screen that lists the child categories of the type given by the "parentId" extra in a
 * grid. A parentId of -1 (the top level) or the facility type gets a slide menu, and any other id
 * gets a back icon. The type tree is loaded on a background thread. Facility and invisible types
 * are dropped, and the rest are named in the current language, sorted by rank and shown through a
 * GridViewAdapter. Tapping a type with children opens another instance of this screen for it,
 * otherwise a search-result screen for that type id; a long press shows the name.
 */
package brabenia.wherami.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.DirectoryItem;
import brabenia.wherami.uncategorized.DirectoryNewSearchResultActivity;
import brabenia.wherami.uncategorized.GridViewAdapter;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.uncategorized.NewNewSearchActivityWithInstantSearch;
import brabenia.wherami.uncategorized.OCSearchView;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.HCSlideMenuController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;

import garnenia.HCConstants;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewNewDirectoryActivityDemo extends Activity {
	private GridView gridView;

	private String mLan;

    /**
     * Filled on the background thread before runOnUiThread, then read by the grid's click handlers
     * by position.
     */
    private ArrayList<DirectoryItem> shoppingGuideItems;
    /**
     * Maps a type id to its child types; whether a key is present decides between drilling down
     * and showing results.
     */
    private HashMap<Integer, List<Type>> typeIdToChildrenTypes;

    private SiteConfig mSiteInfo;

    private SiteData siteData;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the site key for onActivityRestore when the activity is recreated.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        ActivityUtils.finishWithoutTransition(NewNewDirectoryActivityDemo.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Counterpart of onActivityHidden in onSaveInstanceState.
        if (savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        SiteManager siteManager = SiteManager.getInstance();
        mSiteInfo = siteManager.getCurrentSiteInfo();
        siteData = siteManager.getCurrentSiteData();
        // -1 when the extra is absent, meaning the top-level directory.
        final int parentId = getIntent().getIntExtra("parentId", -1);

        // Three layouts: top level and facility get a slide menu, each passing a different button
        // id, and any other parent gets a back button.
        if (parentId == -1)
        {
            setContentView(R.layout.new_new_activity_shopping_guide_with_menu);
            HCSlideMenuWrapper slideMenuWrapper = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
            slideMenuWrapper.setSlideMenu(this, new int[]{R.id.slide_menu_directory_btn});
            ((HCBackgroundWithTopLeftIcon)findViewById(brabenia.mapviewapi.R.id.background)).setLeftTopIcon(new HCSlideMenuController(slideMenuWrapper));
        }else
        {
            if (parentId != HCConstants.HARDCODED_FAC_TYPE_ID)
            {
                setContentView(R.layout.new_new_activity_shopping_guide);
                ((HCBackgroundWithTopLeftIcon)findViewById(brabenia.mapviewapi.R.id.background)).setLeftTopIcon(new HCBackController(this));

            }else
            {
                setContentView(R.layout.new_new_activity_shopping_guide_with_menu);
                HCSlideMenuWrapper slideMenuWrapper = (HCSlideMenuWrapper) findViewById(R.id.slideMenu);
                slideMenuWrapper.setSlideMenu(this, new int[]{R.id.slide_menu_facility_btn});
                ((HCBackgroundWithTopLeftIcon)findViewById(brabenia.mapviewapi.R.id.background)).setLeftTopIcon(new HCSlideMenuController(slideMenuWrapper));

            }
        }

        // Used below to pick each type's name out of its description JSON.
        mLan = LanguageController.getLanguage();

        gridView = (GridView) findViewById(R.id.page);

        // init search box
        OCSearchView searchBox = (OCSearchView) findViewById(R.id.search_panel);
        searchBox.setContentDescription(LanguageController.getString("search"));
        searchBox.setHint(LanguageController.getString("search"));

        // The box only acts as a button: tapping it opens the instant-search screen tagged as
        // coming from the directory.
        searchBox.enableFakeModel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(NewNewDirectoryActivityDemo.this, NewNewSearchActivityWithInstantSearch.class);
                intent.putExtra(NewNewSearchActivityWithInstantSearch.BUNDLE_FROM, NewNewSearchActivityWithInstantSearch.FROM_DIRECTORY);
                ActivityUtils.startActivityWithoutTransition(NewNewDirectoryActivityDemo.this, intent);
            }
        });





        // Created before the thread starts, so the later runOnUiThread always sees a list.
        shoppingGuideItems = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getData waits for the type tree, so this runs off the UI thread.
                Future typeFuture = siteData.requestTypeIdToChildrenTypes();
                try {
                    typeIdToChildrenTypes = (HashMap<Integer, List<Type>>) typeFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // On interruption the grid is never given an adapter and stays empty.
                    return;
                }
                // For the top level this looks up key -1 in the same map.
                List<Type> children = typeIdToChildrenTypes.get(parentId);
                for (Type typeTmp : children) {
                    if (typeTmp.getId() != HCConstants.HARDCODED_FAC_TYPE_ID && typeTmp.getId() != HCConstants.HARDCODED_INVISIBLE_TYPE_ID)
                    {
                        DirectoryItem item = new DirectoryItem(typeTmp);
                        // Picks the name for mLan from the type's description JSON.
                        item.typeName = LanguageController.parseLanJson(typeTmp.getSpecialDescription(), mLan);
                        shoppingGuideItems.add(item);
                        

                    }
                }
                // Ascending by rank, so ranks 3, 1, 2 show as 1, 2, 3.
                Collections.sort(shoppingGuideItems, new Comparator<DirectoryItem>() {
                    @Override
                    public int compare(DirectoryItem lhs, DirectoryItem rhs) {
                        return Integer.valueOf(lhs.rank).compareTo(Integer.valueOf(rhs.rank));
                    }
                });


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets the same list the handlers index, so a grid position is
                        // also an index into shoppingGuideItems.
                        gridView.setAdapter(new GridViewAdapter(NewNewDirectoryActivityDemo.this, LayoutInflater.from(NewNewDirectoryActivityDemo.this), shoppingGuideItems));


                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                DirectoryItem currentDirectoryItem = shoppingGuideItems.get(position);

                                // A type that is a key in the map has children and opens a nested
                                // directory; any other type opens its search results.
                                if (typeIdToChildrenTypes.containsKey(currentDirectoryItem.id))
                                {
                                    Intent intent = new Intent(NewNewDirectoryActivityDemo.this, NewNewDirectoryActivityDemo.class);
                                    intent.putExtra("parentId", currentDirectoryItem.id);
                                    ActivityUtils.startActivityWithoutTransition(NewNewDirectoryActivityDemo.this, intent);
                                }else
                                {
                                    Intent intent = new Intent(NewNewDirectoryActivityDemo.this, DirectoryNewSearchResultActivity.class);
                                    // Tells the result screen to search by the typeId extra.
                                    intent.putExtra("searchType", "typeId");
                                    intent.putExtra("typeId", currentDirectoryItem.id);
                                    ActivityUtils.startActivityWithoutTransition(NewNewDirectoryActivityDemo.this, intent);
                                }


                            }
                        });
                        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                DirectoryItem currentDirectoryItem = shoppingGuideItems.get(position);

                                Toast.makeText(NewNewDirectoryActivityDemo.this,
                                        currentDirectoryItem.typeName,
                                        Toast.LENGTH_SHORT).show();

                                // Returning true consumes the long press, so the item click does
                                // not fire as well.
                                return true;
                            }
                        });

                    }
                });
            }
        }).start();
	}
}
