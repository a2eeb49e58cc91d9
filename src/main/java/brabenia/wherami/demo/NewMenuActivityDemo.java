/*
 * Main menu screen, with a language chooser row and a table of menu entries. On a fresh launch, or
 * when the activity is rebuilt from saved state, it starts the location service, localization and
 * the compass listener. After a language-change relaunch it keeps the ones already running.
 * Languages come from the current site on a background thread and are built into views on the UI
 * thread. Choosing a language, or coming back after the language changed elsewhere, relaunches
 * this activity with the "restartAutoFollowTimer" extra and sets restart so onDestroy leaves the
 * services running. A fresh launch also fetches a reminder page after one second and may open its
 * first image.
 */
package brabenia.wherami.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import brabenia.compass.core.NewCompassManager;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.uncategorized.MyTable;
import brabenia.wherami.uncategorized.NewHappeningDetailActivity;
import brabenia.wherami.uncategorized.NewLocationServiceController;
import brabenia.wherami.uncategorized.NewMapActivity;

import org.json.JSONException;
import org.json.JSONObject;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewMenuActivityDemo extends Activity {

    /**
     * Grid that holds the menu entries, sized COL_NUM by ROW_NUM in onCreate.
     */
    private MyTable myTable;
    private LinearLayout langChooser;
    /**
     * Fallback label, shown only when the site's language list cannot be loaded or parsed.
     */
    private TextView defaultLan;
    /**
     * Language captured in onCreate; onResume compares it with the current language to detect a
     * change.
     */
    private String mLan;

    /**
     * Menu grid is 3 rows by 2 columns.
     */
    private static final int ROW_NUM = 3;
    private static final int COL_NUM = 2;
    /**
     * Sizes in dp, converted to pixels with Global.dip2px where used.
     */
    private static final int paddingSize = 8;
    private static final int langStrokeSize = 2;

    private SiteConfig mSiteInfo;

    private SiteData siteData;

    /**
     * Set just before relaunching this activity for a language change, so onDestroy keeps the
     * location service and compass running for the new instance.
     */
    private boolean restart = false;

    /**
     * True on restore or relaunch, so the reminder popup is scheduled only on a fresh launch.
     */
    private boolean hideFriendlyReminder;

    /**
     * Open while a second back press would really leave the screen.
     */
    private boolean allowBack = false;

    /**
     * Created on each first back press; its single task closes the back window.
     */
    private Timer timer;
    /**
     * Length of the double-press back window in milliseconds.
     */
    private static final int SHORT_DELAY = 2000;
    private static final int LONG_DELAY = 3500;

    /**
     * The first press shows a hint and opens a 2000 ms window, and a second press inside it does
     * the normal back. The reset runs through runOnUiThread, so it never interleaves with
     * onBackPressed, which also runs on the UI thread.
     */
    @Override
    public void onBackPressed() {

        if (allowBack) {
            super.onBackPressed();
        } else {


            allowBack = true;



            Toast.makeText(this, LanguageController.getString("back_hint", mLan),
                    Toast.LENGTH_SHORT).show();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            allowBack = false;

                            // Cancelling after the single run lets the timer's background thread
                            // end.
                            timer.cancel();


                        }
                    });
                }
            }, SHORT_DELAY);

        }


    }

    /**
     * Start-up cases: a fresh launch without the extra starts services and shows the reminder. A
     * fresh launch with restartAutoFollowTimer reuses the services from the instance that just
     * finished and hides the reminder. A restore from saved state restarts services and hides the
     * reminder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        boolean startService = false;

        if (savedInstanceState == null) {

            Intent menuIntent = getIntent();
            boolean restartAutoFollowTimer = menuIntent.getBooleanExtra("restartAutoFollowTimer", false);
            if (restartAutoFollowTimer) {
                hideFriendlyReminder = true;
            } else {
                startService = true;
            }

        } else {
            // Counterpart of onActivityHidden in onSaveInstanceState, which stored the site key.
            MyApplication.onActivityRestore(this, savedInstanceState);
            hideFriendlyReminder = true;
            startService = true;
        }


        super.onCreate(savedInstanceState);
        SiteManager siteManager = SiteManager.getInstance();
        // mSiteInfo.key feeds localization here and the saved state in onSaveInstanceState.
        mSiteInfo = siteManager.getCurrentSiteInfo();
        siteData = siteManager.getCurrentSiteData();


        // Order matters: the service starts before localization is set up with the site key, then
        // localization starts. The compass context is set before getInstance registers the
        // listener.
        if (startService) {
            // start LS
            NewLocationServiceController.getInstance().startService(getApplicationContext());
            // init localization
            NewLocationServiceController.getInstance().initLocalization(mSiteInfo.key);
            // START LOCALIZATION
            NewLocationServiceController.getInstance().startLocalization();
            // start compass manager
            NewCompassManager.setContext(this);
            NewCompassManager.getInstance().registerCompassListener();
        }



        setContentView(R.layout.new_activity_menu);

        // Read after the start-up cases, so a relaunch after a language change picks up the new
        // language.
        mLan = LanguageController.getLanguage();
        langChooser = (LinearLayout) findViewById(R.id.lang_chooser);

        defaultLan = (TextView) findViewById(R.id.default_lang);
        // Stays invisible unless language loading fails below.
        defaultLan.setVisibility(View.INVISIBLE);
        defaultLan.setText("Eng");

        // getData can wait on the future, so the work runs off the UI thread and only view changes
        // go back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Future siteFuture = siteData.getSiteFuture();
                Site site = null;
                try {
                    // On interruption the fallback label is shown and no chooser is built.
                    site = (Site) siteFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultLan.setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                }

                String langsJsonStr = site.getLangs();
                JSONObject langsJson = null;
                try {
                    // The site's langs text is a JSON object; each key is passed to
                    // changeCurrentLanguage and each value is shown as the label.
                    langsJson = new JSONObject(langsJsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultLan.setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                }

                Iterator<String> langKeys = langsJson.keys();
                final ArrayList<Pair<String, String>> langKeyAndName = new ArrayList<>();
                while (langKeys.hasNext()) {
                    String langKey = langKeys.next();
                    // Label used when getString throws for that key, so every key still gets a
                    // cell.
                    String langName = "?";
                    try {
                        langKeyAndName.add(new Pair<String, String>(langKey, langsJson.getString(langKey)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        langKeyAndName.add(new Pair<String, String>(langKey, langName));
                    }
                }

                // Sorting by key gives a fixed order whatever the JSON iteration order; keys
                // "zh","en" end up as "en","zh".
                Collections.sort(langKeyAndName, new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                        return lhs.first.compareTo(rhs.first);
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int strokeSizeInPx = (int) Global.dip2px(langStrokeSize);
                        TextView[] langTVs = new TextView[langKeyAndName.size()];
                        // Widest label width, so every cell gets the same width.
                        float maxTVWidth = 0;

                        for (int i = 0; i < langKeyAndName.size(); i++) {
                            final TextView textView = new TextView(NewMenuActivityDemo.this);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimension(brabenia.mapviewapi.R.dimen.common_text_size));
                            langTVs[i] = textView;
                            String langName = langKeyAndName.get(i).second;
                            // Measured after the text size is set, so the width matches the drawn
                            // text.
                            maxTVWidth = Math.max(maxTVWidth, textView.getPaint().measureText(langName));

                            textView.setText(langName);
                            final int index = i;
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Switches language, then relaunches this screen with restart
                                    // set so onDestroy skips stopping services, and finishes the
                                    // current one.
                                    LanguageController.changeCurrentLanguage(langKeyAndName.get(index).first);
                                    Intent i = new Intent(NewMenuActivityDemo.this, NewMenuActivityDemo.class);
                                    restart = true;
                                    i.putExtra("restartAutoFollowTimer", restart);
                                    ActivityUtils.startActivityWithoutTransition(NewMenuActivityDemo.this, i);
                                    finish();
                                }
                            });

                        }


                        for (int i=0;i<langTVs.length;i++)
                        {
                            final TextView view = langTVs[i];


                            FrameLayout frameLayout = new FrameLayout(NewMenuActivityDemo.this);
                            int padding = (int)Global.dip2px(paddingSize);
                            // Cell width is ceil(widest label) plus padding on both sides; a 45.3
                            // px label with 16 px padding gives 46 + 32 = 78 px.
                            ViewGroup.LayoutParams p1 = new ViewGroup.LayoutParams((int)Math.ceil(maxTVWidth)+padding*2, ViewGroup.LayoutParams.WRAP_CONTENT);
                            frameLayout.setLayoutParams(p1);
                            // The first cell has no left padding, so the row starts flush with the
                            // chooser.
                            if (i>0)
                            {
                                frameLayout.setPadding(padding, 0, padding, 0);
                            }else
                            {
                                frameLayout.setPadding(0, 0, padding, 0);
                            }
                            view.setGravity(Gravity.CENTER);
                            frameLayout.addView(view);
                            
                            // A separator of langStrokeSize dp at full height goes before every
                            // cell but the first, so n labels get n-1 lines.
                            if (i>0)
                            {
                                View line = new View(NewMenuActivityDemo.this);
                                ViewGroup.LayoutParams p2 = new ViewGroup.LayoutParams(strokeSizeInPx, ViewGroup.LayoutParams.MATCH_PARENT);
                                line.setLayoutParams(p2);
                                line.setBackgroundColor(Color.parseColor("#C0C0C0"));
                                langChooser.addView(line);
                            }
                            langChooser.addView(frameLayout);
                            
                            

                        }
                    }
                });
            }
        }).start();

        myTable = (MyTable) findViewById(R.id.menu);
        myTable.setBorder((int) Global.dip2px(10));
        myTable.setColumnCount(COL_NUM);
        myTable.setRowCount(ROW_NUM);

        {
            // The table is given a single entry, which opens the map screen.
            createItem(LanguageController
                    .getString("oceanterminal_tab_map", mLan), R.drawable.oceanterminal_map, new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(NewMenuActivityDemo.this, NewMapActivity.class);
                    ActivityUtils.startActivityWithoutTransition(NewMenuActivityDemo.this, intent);
                }
            });
        }

        // Only on a fresh launch; restores and language relaunches skip the reminder.
        if (!hideFriendlyReminder) {
            // One-shot timer fired after 1000 ms. The task cancels its own timer first, and the
            // network fetch runs on the timer thread, not the UI thread.
            final Timer friendlyReminder = new Timer("friendly_reminder");
            TimerTask friendlyReminderTask = new TimerTask() {
                @Override
                public void run() {
                    friendlyReminder.cancel();
                    String friendlyUrl = LanguageController.getString("friendly_reminder_link", mLan);

                    // Null when the page cannot be fetched or has no image, and then nothing is
                    // opened.
                    final String imgLink = getIMGLinkFromHtml(friendlyUrl);
                    if (imgLink != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = new Intent(NewMenuActivityDemo.this, NewHappeningDetailActivity.class);
                                intent.putExtra(NewHappeningDetailActivity.BUNDLE_IMG, imgLink);
                                intent.putExtra(NewHappeningDetailActivity.BUNDLE_REMINDER, true);
                                ActivityUtils.startActivityWithoutTransition(NewMenuActivityDemo.this, intent);
                            }
                        });
                    }
                }
            };
            friendlyReminder.schedule(friendlyReminderTask, 1000);

        }




    }

    private String getIMGLinkFromHtml(String link)
    {

        HttpURLConnection conn = null;
        try {
            URL url = new URL(link);
            conn = (HttpURLConnection)url.openConnection();
            InputStream in = conn.getInputStream();
            byte[] bytes = ByteStreams.toByteArray(in);
            String html = new String(bytes, "UTF-8");

            String IMG_START = "<img";
            String IMG_END = "\"";
            String IMG_START_2 = "http";

            int startIndex = html.indexOf(IMG_START);
            int startIndex2 = html.indexOf(IMG_START_2, startIndex);
            int endIndex = html.indexOf(IMG_END, startIndex2);

            // indexOf with a start of -1 searches from the beginning, so each of the three indexes
            // is checked before the substring is taken.
            if (startIndex != -1 && startIndex2 != -1 && endIndex != -1)
            {
                return html.substring(startIndex2, endIndex);

            }else
            {
                return null;
            }


        } catch (IOException e) {
        }finally {

            // Runs on every path, including both returns in the try block.
            if (conn != null)
            {
                conn.disconnect();
            }

        }

        return null;


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the site key so onActivityRestore can rebuild state when the activity is
        // recreated.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the language changed while this screen was in the background, it relaunches the same
        // way as a chooser click.
        String curLan = LanguageController.getLanguage();
        if (!mLan.equals(curLan)) {
            Intent i = new Intent(NewMenuActivityDemo.this, NewMenuActivityDemo.class);
            restart = true;
            i.putExtra("restartAutoFollowTimer", restart);
            ActivityUtils.startActivityWithoutTransition(NewMenuActivityDemo.this, i);
            finish();
        }
    }

    /**
     * Inflates one menu cell, makes the whole cell clickable, sets its icon and label, and appends
     * it to myTable.
     */
    private void createItem(String name, int file_id, View.OnClickListener listener) {

        View item = LayoutInflater.from(NewMenuActivityDemo.this).inflate(R.layout.table_item_layout, null);

        item.setOnClickListener(listener);

        ImageView img = (ImageView) item.findViewById(brabenia.mapviewapi.R.id.logo);
        img.setImageResource(file_id);
        TextView txt = (TextView) item.findViewById(R.id.name);
        txt.setText(name);

        myTable.addView(item);

    }

    @Override
    protected void onDestroy() {

        // After a language relaunch the new instance did not start services itself, so they are
        // stopped only when restart is false.
        if (!restart) {
            // stop LS
            NewLocationServiceController.getInstance().stopService(getApplicationContext());
            // stop LS controller
            NewLocationServiceController.getInstance().reset();

            // stop compass manager
            NewCompassManager.getInstance().unregisterCompassListener();
        }


        super.onDestroy();
    }
}
