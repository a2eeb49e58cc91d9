/*
 * Start screen: it starts location and compass services for the current site and builds a menu
 * grid holding one map entry. It also fills a language picker from the site's language list on a
 * background thread. Picking a language relaunches this activity with the restartAutoFollowTimer
 * extra. The new instance skips starting the services, and the restart flag keeps onDestroy from
 * stopping them.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import brabenia.compass.core.NewCompassManager;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.Future;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class MenuActivity extends Activity {

    /**
     * Column and row counts given to MyTable; only one item is added to it.
     */
    private static final int COL_NUM = 2;
    private static final int ROW_NUM = 3;

    private MyTable myTable;
    private GridLayout langChooser;
    private String mLan;
    /**
     * Set only when a language is picked, just before this activity relaunches itself and
     * finishes.
     */
    private boolean restart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent= getIntent();
        // Services start on a normal launch, and also on a language restart when saved state is
        // present. A plain language restart skips them because the previous instance left them
        // running.
        if(!intent.getBooleanExtra("restartAutoFollowTimer", false) || savedInstanceState != null) {
            NewLocationServiceController.getInstance().startService(getApplicationContext());
            // Localization is initialised with the current site's key before it is started.
            NewLocationServiceController.getInstance().initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
            NewLocationServiceController.getInstance().startLocalization();
            NewCompassManager.setContext(this);
            NewCompassManager.getInstance().registerCompassListener();
        }

        // siteData is assigned before the background thread starts, because that thread reads it.
        siteData = SiteManager.getInstance().getCurrentSiteData();

        setContentView(R.layout.activity_menu);

        mLan = LanguageController.getLanguage();
        langChooser = (GridLayout) findViewById(R.id.lang_chooser);

        // Waits for the site record off the UI thread, since getData may block. An interruption or
        // malformed langs JSON ends the thread and leaves the picker empty.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Future<Site> siteFuture = siteData.getSiteFuture();
                Site site;

                try {
                    site = siteFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                JSONObject langs;

                try {
                    langs = new JSONObject(site.getLangs());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // langs maps language keys to display names; a value that can't be read as a
                // string is shown as "?".
                Iterator<String> langKeys = langs.keys();
                final ArrayList<Pair<String, String>> langKeyAndName = new ArrayList<Pair<String, String>>();

                while(langKeys.hasNext()) {
                    String langKey = langKeys.next();
                    try {
                        langKeyAndName.add(new Pair<String, String>(langKey, langs.getString(langKey)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        langKeyAndName.add(new Pair<String, String>(langKey, "?"));
                    }
                }

                // Sorting by key fixes the picker order regardless of JSON iteration order; for
                // example, keys "zh" and "en" show as "en", then "zh".
                Collections.sort(langKeyAndName, new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                        return lhs.first.compareTo(rhs.first);
                    }
                });

                // Views are built on the UI thread, and index is copied into a final local so each
                // click handler reads its own pair.
                MenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater inflater = LayoutInflater.from(MenuActivity.this);
                        for(int i=0; i<langKeyAndName.size(); i++){
                            TextView textView = (TextView) inflater.inflate(brabenia.mapviewapi.R.layout.lang_text_view, langChooser, false);
                            textView.setText(langKeyAndName.get(i).second);
                            final int index = i;
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A language change relaunches MenuActivity with the extra set
                                    // and no transition animation, so every label is rebuilt in
                                    // the new language.
                                    LanguageController.changeCurrentLanguage(langKeyAndName.get(index).first);
                                    Intent i = new Intent(MenuActivity.this, MenuActivity.class);
                                    restart = true;
                                    i.putExtra("restartAutoFollowTimer", restart);
                                    startActivity(i);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                            langChooser.addView(textView);
                            // A layout request on the menu table is posted after each added label,
                            // so the table is laid out again as the picker grows.
                            langChooser.post(new Runnable() {
                                @Override
                                public void run() {
                                    myTable.requestLayout();
                                }
                            });
                        }
                    }
                });
            }
        }).start();

        // myTable is assigned after the thread starts. The thread only reaches it in runnables
        // posted to the UI thread, which cannot run before onCreate returns.
        myTable = (MyTable) findViewById(R.id.menu);
        // The border is 10 dp converted to pixels.
        myTable.setBorder((int) Global.dip2px(10));
        myTable.setColumnCount(COL_NUM);
        myTable.setRowCount(ROW_NUM);

        // The item label uses the language read at creation.
        String nameMap = LanguageController.getString("oceanterminal_tab_map", mLan);
        int imgId = R.drawable.oceanterminal_map;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, NewMapActivity.class);
                startActivity(intent);
            }
        };
        createItem(nameMap, imgId, listener);

    }

    /**
     * Inflates one cell, wires its click, sets its icon and label, and appends it to the table in
     * call order.
     */
    private void createItem(String name, int imgId, View.OnClickListener onClickListener) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.table_item_layout, null);
        itemView.setOnClickListener(onClickListener);

        ImageView imageView = (ImageView) itemView.findViewById(brabenia.mapviewapi.R.id.logo);
        imageView.setImageResource(imgId);

        TextView textView = (TextView) itemView.findViewById(R.id.name);
        textView.setText(name);

        myTable.addView(itemView);
    }

    private SiteData siteData;

    /**
     * Services are stopped and the location controller reset unless restart is set, which happens
     * only when a language change relaunched the activity.
     */
    @Override
    protected void onDestroy() {
        if(!restart) {
            NewLocationServiceController.getInstance().stopService(getApplicationContext());
            NewLocationServiceController.getInstance().reset();
            NewCompassManager.getInstance().unregisterCompassListener();
        }
        super.onDestroy();
    }
}
