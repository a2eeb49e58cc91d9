/*
 * Builds a tabbed directory of the current site's types. A worker thread fetches the
 * type-id-to-type map and makes one tab for each type whose parent id is -1. Every other type is
 * placed in the tab of the top-level ancestor found by following parent ids. Tab names and item
 * names are localized from type descriptions using the language captured in onCreate. The worker
 * fills the activity's fields, then runOnUiThread adds the tabs and attaches a
 * CategoryPagerAdapter to the ViewPager, with the pager and tabs kept in sync.
 */
package brabenia.wherami.template;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.uncategorized.CategoryPagerAdapter;
import brabenia.wherami.uncategorized.DirectoryItem;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class DirectoryActivity extends Activity {
    /**
     * Maps tab position to that tab's items; keys 0, 1, 2… are given in the order top-level types
     * are met.
     */
    private HashMap<Integer, ArrayList<DirectoryItem>> positionToShoppingGuideItem;
    private ArrayList<String> tabNames;
    /**
     * Captured once on the main thread; a language change later does not affect this screen.
     */
    private String mLan;
    private TabLayout mTabs;
    private ViewPager mViewPager;
    private SiteData siteData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_guide);
        mLan = LanguageController.getLanguage();
        mTabs = (TabLayout) findViewById( R.id.tabs);
        positionToShoppingGuideItem = new HashMap<>();
        tabNames = new ArrayList<>();
        mViewPager = (ViewPager) findViewById(brabenia.mapviewapi.R.id.viewpager);

        siteData = SiteManager.getInstance().getCurrentSiteData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FutureListenable<HashMap<Integer, Type>> request = siteData.requestTypeIdToTypes();
                HashMap<Integer, Type> typeIdToTypes;
                try {
                    // getData blocks the worker until the types arrive; if interrupted, the build
                    // is abandoned and no tabs are shown.
                    typeIdToTypes = request.getData();
                }catch (InterruptedException e){
                    e.printStackTrace();
                    return;
                }

                HashMap<Integer, ArrayList<Integer>> parentTypeIdToChildrenTypes = new HashMap<>();

                for (Type type : typeIdToTypes.values()) {
                    int typeId = type.getId();
                    int parentTypeId = type.getParentId();
                    ArrayList<Integer> childrenTypes = parentTypeIdToChildrenTypes.get(parentTypeId);

                    if (childrenTypes == null) {
                        childrenTypes = new ArrayList<>();
                        parentTypeIdToChildrenTypes.put(parentTypeId, childrenTypes);
                    }

                    childrenTypes.add(typeId);
                }

                // top-level types (parent id -1) become the tabs
                List<Type> majorTypes = new ArrayList<>();
                HashMap<Integer, Type> remainingTypeIdToTypes = new HashMap<>();
                // Works on a copy, so removing top-level types below leaves the fetched map
                // untouched.
                remainingTypeIdToTypes.putAll(typeIdToTypes);
                Iterator<Type> it = remainingTypeIdToTypes.values().iterator();
                HashSet<Integer> typeIds = new HashSet<>();

                while (it.hasNext()) {
                    Type type = it.next();
                    if (type.getParentId() == -1) {
                        // The current map size is the next free position, so tabs get consecutive
                        // indexes.
                        int j = positionToShoppingGuideItem.size();
                        positionToShoppingGuideItem.put(j, new ArrayList<DirectoryItem>());
                        if (typeIds.add(Integer.valueOf(type.getId()))) {
                            majorTypes.add(type);
                        }
                        // Removing top-level types from the copy is what ends the ancestor walk
                        // below, because looking one up then returns null.
                        it.remove();
                    }

                }
                // walk each remaining type up to its top-level ancestor
                for (Type type : remainingTypeIdToTypes.values()) {
                    Type curType = type;

                    Integer parentId;
                    // parentId ends as the first ancestor id missing from the copy. Example: type
                    // 7 has parent 5, type 5 has parent 2, and 2 is top-level; the walk gives 5,
                    // then 2, and get(2) is null, so 7 joins tab 2. A type whose chain leads to an
                    // unknown id matches no tab and is dropped.
                    do {
                        parentId = curType.getParentId();
                        curType = remainingTypeIdToTypes.get(parentId);
                    } while (curType != null);

                    for (int j = 0; j < majorTypes.size(); j++) {
                        // getId returns an Integer, so equals compares it by value with the boxed
                        // parentId.
                        if (majorTypes.get(j).getId().equals(parentId)) {
                            ArrayList<DirectoryItem> tabItems = positionToShoppingGuideItem.get(Integer.valueOf(j));
                            DirectoryItem shoppingGuideItem = new DirectoryItem(type);
                            shoppingGuideItem.typeName = LanguageController.parseLanJson(type.getDescription(), mLan);
                            tabItems.add(shoppingGuideItem);
                        }
                    }
                }
                // Names follow the majorTypes order, so name i labels the items at position i.
                for (Type majorType : majorTypes) {
                    tabNames.add(LanguageController.parseLanJson(majorType.getDescription(), mLan));
                }
                // Views may only be touched on the UI thread; the collections filled above are
                // read here after the worker has finished writing them.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        for (final String tabName : tabNames) {
                            mTabs.addTab(mTabs.newTab().setText(tabName));
                        }

                        final CategoryPagerAdapter adapter = new CategoryPagerAdapter(DirectoryActivity.this, LayoutInflater.from(DirectoryActivity.this), tabNames, positionToShoppingGuideItem);
                        adapter.setOnItemClickListener(new CategoryPagerAdapter.OnItemClickListener() {
                            // A tap does nothing; a long press shows the item's localized type
                            // name in a toast.
                            @Override
                            public void onItemClick(DirectoryItem item) {
                            }

                            @Override
                            public void onItemLongClick(DirectoryItem item) {
                                Toast.makeText(DirectoryActivity.this, item.typeName, Toast.LENGTH_SHORT).show();
                            }
                        });

                        mViewPager.setAdapter(adapter);
                        // These two listeners link the widgets both ways: swiping selects the tab,
                        // and tapping a tab moves the pager.
                        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
                        mTabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
                    }
                });
            }
        }).start();
    }
}
