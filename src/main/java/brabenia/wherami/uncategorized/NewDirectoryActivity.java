/*
 * Shows the child categories of one parent type as a grid. The parent id and title come from the
 * intent; a background thread waits for the site's map from type id to child types, builds items
 * with names in the current language, sorts them by rank and then binds the adapter on the UI
 * thread. Tapping an item opens this activity again one level deeper when that type has children,
 * otherwise the search results for that type; a long press shows the name in a toast. Start and
 * finish run with no transition animation.
 */
package brabenia.wherami.uncategorized;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import brabenia.wherami.dataapi.utils.Future;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewDirectoryActivity extends ActivityWithToolBar {
    private GridView gridView;
    public static final String TITLE = "title";
    private ArrayList<DirectoryItem> shoppingGuideItems;
    private String mLan,mActivityTitle;
    /**
     * Filled on the background thread before the UI runnable is posted, then read by the click
     * listener to tell branch types from leaf types.
     */
    private HashMap<Integer, List<Type>> typeIdToChildrenTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_shopping_guide);
        Intent intent = getIntent();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        String title = intent.getStringExtra(TITLE);
        actionBar.setTitle(title);
        // Keeps only the first part of the title: "Shops - Food" gives "Shops", so tapping "Cafe"
        // opens the child page titled "Shops - Cafe".
        mActivityTitle = title.split(" - ")[0];
        // -1 when the intent has no "parentId" extra.
        final int parentId = intent.getIntExtra("parentId", -1);
        mLan = LanguageController.getLanguage();
        gridView = (GridView) findViewById(R.id.page);


        shoppingGuideItems = new ArrayList<>();
        final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Type> typeList;
                // future.getData() blocks until the data arrives, which is why this runs off the
                // main thread.
                Future future = siteData.requestTypeIdToChildrenTypes();
                try {
                    typeIdToChildrenTypes = (HashMap<Integer, List<Type>>) future.getData();
                    typeList = typeIdToChildrenTypes.get(parentId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // On interruption the grid is never filled.
                    return;
                }

                for (Type type : typeList) {
                    DirectoryItem item = new DirectoryItem(type);
                    // Picks the description text for the language read in onCreate.
                    item.typeName = LanguageController.parseLanJson(type.getDescription(), mLan);
                    shoppingGuideItems.add(item);
                }

                Collections.sort(shoppingGuideItems, new Comparator<DirectoryItem>() {
                    // Sort by ascending rank
                    public int compare(DirectoryItem d1, DirectoryItem d2) {
                        // Ascending rank, e.g. ranks 3, 1, 2 become 1, 2, 3; Collections.sort is
                        // stable, so items of equal rank keep their list order.
                        return (d1.rank < d2.rank ? -1 : (d1.rank == d2.rank ? 0 : 1));
                    }
                });

                // Views may only be touched on the main thread, so the adapter and listeners are
                // set through runOnUiThread.
                NewDirectoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setAdapter(new GridViewAdapter(NewDirectoryActivity.this, LayoutInflater.from(NewDirectoryActivity.this), shoppingGuideItems));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                final DirectoryItem shoppingGuideItem = shoppingGuideItems.get(position);

                                // A key in the map means this type has children, so another
                                // directory level is shown; otherwise it is a leaf and a search is
                                // opened.
                                if (typeIdToChildrenTypes.containsKey(shoppingGuideItem.id)) {
                                    Intent intent = new Intent(NewDirectoryActivity.this, NewDirectoryActivity.class);
                                    intent.putExtra("parentId", shoppingGuideItem.id);
                                    intent.putExtra(NewDirectoryActivity.TITLE, mActivityTitle + " - " + shoppingGuideItem.typeName);
                                    startActivity(intent);
                                } else {
                                    // A leaf type opens a search by type id.
                                    Intent intent = new Intent(NewDirectoryActivity.this, DirectoryNewSearchResultActivity.class);
                                    intent.putExtra("searchType", "typeId");
                                    intent.putExtra("typeId", shoppingGuideItem.id);
                                    startActivity(intent);
                                }
                            }
                        });

                        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                DirectoryItem shoppingGuideitem = shoppingGuideItems.get(position);
                                Toast.makeText(NewDirectoryActivity.this, shoppingGuideitem.typeName, Toast.LENGTH_SHORT).show();
                                // Returning true consumes the long press, so no click follows it.
                                return true;
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // No exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // No enter animation for any activity started from here.
        overridePendingTransition(0, 0);
    }
}
