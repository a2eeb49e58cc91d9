/*
 * Shows a happening's image, downloaded when the page opens, with an optional location button that
 * leads to a read-only map. onCreate reads an Advertisement or a plain image URL from the intent.
 * It then starts a thread that downloads the image with HttpHelper, updates the progress bar,
 * moves the file into an ads folder under the cache directory and hands it to the viewer on the UI
 * thread. That thread shares mFile and mDestroyed with onDestroy, which deletes the file. Page
 * exits and location clicks are reported through the network module's syncDataToServer.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gallatia.imageloader.Common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kelvin.bitmap_loader.HCAdvertisementViewer;
import kelvin.bitmap_loader.loader.bitmap.FileBitmapLoader;

import evrelio.application.SyncDataEvent;

import brabenia.wherami.common.http.HttpHelper;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewHappeningDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys. BUNDLE_IMG holds an image URL that is used only when no ad is passed,
     * BUNDLE_AD holds a serializable Advertisement, and BUNDLE_REMINDER is a boolean that swaps
     * the back icon for a grey cross.
     */
    public static final String BUNDLE_IMG = "img";
    public static final String BUNDLE_AD = "ad";
    public static final String BUNDLE_REMINDER = "friendly_remainder";

    private HCAdvertisementViewer bitmapViewer;
    /**
     * Set in onDestroy and read on the UI thread, so a download that finishes after destruction
     * neither feeds the viewer nor keeps its file.
     */
    private boolean mDestroyed;
    /**
     * The downloaded image after it is moved into the ads cache folder; it is assigned on the
     * download thread and deleted in onDestroy.
     */
    private File mFile;
    private SiteConfig mSiteInfo;
    private ProgressBar progressBar;
    private Advertisement ad;
    private ImageView locationIV;
    /**
     * Static, so only the first instance created in a process wipes the ads folder; later
     * instances leave files alone until their own onDestroy deletes them.
     */
    private static boolean mHasClearPreviousPossibleAdFiles;
    /**
     * Subfolder of getCacheDir() that holds the downloaded images.
     */
    private static final String directoryInCache = "ads";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mSiteInfo is assigned in onCreate; its key is written into outState before the framework
        // saves its own state.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Application-level state saved in onSaveInstanceState is handed back before
        // super.onCreate and before the current site is read below.
        if (savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();

        // clear previous possible ad files, once per process
        if (!mHasClearPreviousPossibleAdFiles) {
            // Deleting and recreating the folder leaves an existing, empty target directory for
            // the rename done after the download.
            File dir = new File(getCacheDir(), directoryInCache);
            Common.deleteFiles(dir);
            dir.mkdir();
            mHasClearPreviousPossibleAdFiles = true;
        }

        setContentView(R.layout.new_happening_detail_activity);

        Intent intent = getIntent();

        HCBackgroundWithTopLeftIcon bg = (HCBackgroundWithTopLeftIcon) findViewById(brabenia.mapviewapi.R.id.background);

        boolean isFriendlyRemainder = intent.getBooleanExtra(NewHappeningDetailActivity.BUNDLE_REMINDER, false);
        if (isFriendlyRemainder)
            bg.setLeftTopIcon(new HCBackController(this, brabenia.mapviewapi.R.drawable.ic_cross_grey));
        else
            bg.setLeftTopIcon(new HCBackController(this));

        ad = (Advertisement) intent.getSerializableExtra(NewHappeningDetailActivity.BUNDLE_AD);
        bitmapViewer = (HCAdvertisementViewer) findViewById(R.id.viewer);
        // Caps the viewer's bitmap memory at 16 * 1024 * 1024 = 16777216 bytes.
        bitmapViewer.setMaxAllowedMemory(16 * 1024 * 1024); // 16 MB

        progressBar = (ProgressBar) findViewById(brabenia.mapviewapi.R.id.loading);

        // Only an ad whose category is not "Global" (in any letter case) gets the location button;
        // a plain image with no ad never shows it.
        if (ad != null && !ad.getCategory().equalsIgnoreCase("Global")) {
            locationIV = (ImageView) findViewById(brabenia.mapviewapi.R.id.location);
            locationIV.setVisibility(View.VISIBLE);
            locationIV.setOnClickListener(this);
            bitmapViewer.setOnTouchCornerListener(new HCAdvertisementViewer.OnTouchCornerListener() {
                @Override
                public void onTouchCorner(HCAdvertisementViewer.CornerType corner) {
                    // Touching the top-right corner slides the location button 100 pixels right
                    // and fades it out. Other corners fall through with no change.
                    switch (corner) {
                        case RIGHT_TOP:
                            if (locationIV.getVisibility() == View.VISIBLE) {
                                locationIV.animate().translationX(100).alpha(0)
                                        .setDuration(300);
                            }
                            break;
                    }
                }

                @Override
                public void onLeaveCorner() {
                    // Runs whichever corner was left and whether or not the button was hidden, so
                    // after the first leave the button rests at half opacity.
                    locationIV.animate().translationX(0).alpha(0.5f)
                            .setDuration(300);
                }
            });
        }

        // An ad's own image URL takes precedence over the BUNDLE_IMG extra.
        final String imgPath = ad != null ? ad.getImage() : intent.getStringExtra(NewHappeningDetailActivity.BUNDLE_IMG);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    progressBar.setMax(100);

                    long t = System.currentTimeMillis();

                    Log.d("download_ad", "start");
                    HttpHelper helper = new HttpHelper();

                    File file = helper.getFileByGet(imgPath, null, new HttpHelper.OnDataBufferChangedListener() {

                        @Override
                        public void onDataBufferChanged(float progress) {
                            // The listener reports a fraction and the bar runs from 0 to 100; the
                            // int cast truncates, e.g. 0.42 gives 42 and 0.999 gives 99.
                            progressBar.setProgress((int) (progress * 100));
                        }
                    });

                    Log.d("download_ad", "finished " + (System.currentTimeMillis() - t) + "(ms)");

                    // The target path is <cache>/ads/<downloaded file name>, e.g. a download named
                    // promo.jpg is moved to <cache>/ads/promo.jpg.
                    final String path = getCacheDir() + "/" + directoryInCache + "/" + file.getName();

                    // move the download into the ads cache directory; deleted again in onDestroy
                    mFile = new File(path);
                    file.renameTo(mFile);

                    // Views are touched only on the main thread, so this work is posted there; the
                    // progress bar is hidden first.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // onDestroy may have run before mFile was set, so a page destroyed
                            // mid-download removes the file here instead.
                            if (mDestroyed)
                                new File(path).delete();

                            if (path != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because this inner post runs later, and
                                        // the activity may have been destroyed in between.
                                        if (!mDestroyed)
                                            bitmapViewer.setBitmap(new FileBitmapLoader(path));
                                    }
                                });
                            }
                        }
                    });
                } catch (IOException e) {
                    // When the download throws IOException, the viewer stays empty and a localized
                    // connect_failed toast is shown.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(NewHappeningDetailActivity.this, LanguageController.getString("connect_failed"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Set first so that pending UI-thread posts from the download thread see it.
        mDestroyed = true;
        bitmapViewer.release();
        if (mFile != null)
            mFile.delete();
        // Only ad-backed pages report an exit. The detail is the happenings tab name in English, a
        // pipe, then the parsed ad title.
        if (ad != null)
            ((MyApplication) getApplication()).
                    getNetworkModule().
                    syncDataToServer(
                            null,
                            SyncDataEvent.ON_PAGE_EXIT,
                            LanguageController.getString("oceanterminal_tab_happenings", LanguageController.LANGUAGE_EN_KEY) + "|" +
                                    LanguageController.parseLanJson(ad.getTitle())

                    );
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity without an exit animation.
        ActivityUtils.finishWithoutTransition(this);
    }

    @Override
    public void onClick(View v) {
        // The location button is created only for ads that are not Global, so ad is non-null when
        // this branch runs.
        if (v == locationIV) {
            try {
                // ad.getLocation() is parsed as a JSON array of objects with areaId, x, y and a
                // language-encoded desc. An empty array makes the click do nothing.
                final JSONArray locations = new JSONArray(ad.getLocation());
                if (locations.length() > 1) {
                    final ListView listView = (ListView) findViewById(R.id.list_location);
                    // With several locations the button toggles the list. Closing it reports
                    // ON_PAGE_EXIT with the entry count appended, e.g. "<tab>|<title>|3".
                    if (listView.getVisibility() == View.VISIBLE) {
                        ((MyApplication) getApplication()).
                                getNetworkModule().
                                syncDataToServer(
                                        null,
                                        SyncDataEvent.ON_PAGE_EXIT,
                                        LanguageController.getString("oceanterminal_tab_happenings", LanguageController.LANGUAGE_EN_KEY) + "|" +
                                                LanguageController.parseLanJson(ad.getTitle()) + "|" +
                                                listView.getAdapter().getCount()

                                );
                        listView.setVisibility(View.GONE);
                    } else {
                        // Descriptions are rebuilt in array order each time the list opens, so
                        // list position i maps to locations[i] in the item click below.
                        final ArrayList<String> arrayListDesc = new ArrayList<>();
                        for (int i = 0; i < locations.length(); i++) {
                            arrayListDesc.add(LanguageController.parseLanJson(locations.getJSONObject(i).getString("desc")));
                            Log.e("NewHappeningDetail","onClick: "+locations.getJSONObject(i).getString("desc"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(NewHappeningDetailActivity.this, R.layout.simple_list_item_1, arrayListDesc);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    Intent intent = new Intent(NewHappeningDetailActivity.this, NewReadOnlyMapActivity.class);
                                    intent.putExtra(NewReadOnlyMapActivity.BUNDLE_TYPE, NewReadOnlyMapActivity.BUNDLE_LOCATION);
                                    // x and y are read as ints and widened to float, e.g.
                                    // {"areaId":3,"x":120,"y":45} gives Location(3, [120.0,
                                    // 45.0]).
                                    JSONObject location = locations.getJSONObject(position);
                                    intent.putExtra(NewReadOnlyMapActivity.BUNDLE_LOCATION, new Location(
                                            location.getInt("areaId"),
                                            new float[]{location.getInt("x"), location.getInt("y")}
                                    ));

                                    ((MyApplication) getApplication()).
                                            getNetworkModule().
                                            syncDataToServer(
                                                    null,
                                                    SyncDataEvent.ON_CLICK_EVENT,
                                                    LanguageController.getString("oceanterminal_tab_happenings", LanguageController.LANGUAGE_EN_KEY) + "|" +
                                                            LanguageController.parseLanJson(ad.getTitle()) + "|" +
                                                            arrayListDesc.get(position).toString()
                                            );
                                    ActivityUtils.startActivityWithoutTransition(NewHappeningDetailActivity.this, intent);
                                } catch (JSONException e) {
                                }
                            }
                        });
                        ((MyApplication) getApplication()).
                                getNetworkModule().
                                syncDataToServer(
                                        null,
                                        SyncDataEvent.ON_CLICK_EVENT,
                                        LanguageController.getString("oceanterminal_tab_happenings", LanguageController.LANGUAGE_EN_KEY) + "|" +
                                                LanguageController.parseLanJson(ad.getTitle()) + "|" +
                                                listView.getAdapter().getCount()

                                );
                        // The opening was reported just above as ON_CLICK_EVENT with the entry
                        // count; the list only becomes visible after that.
                        listView.setVisibility(View.VISIBLE);
                    }
                } else if (locations.length() == 1) {
                    // A single location skips the list and opens the map at once, reporting that
                    // location's raw JSON as the event detail.
                    Intent intent = new Intent(this, NewReadOnlyMapActivity.class);
                    intent.putExtra(NewReadOnlyMapActivity.BUNDLE_TYPE, NewReadOnlyMapActivity.BUNDLE_LOCATION);
                    JSONObject location = locations.getJSONObject(0);
                    intent.putExtra(NewReadOnlyMapActivity.BUNDLE_LOCATION, new Location(
                            location.getInt("areaId"),
                            new float[]{location.getInt("x"), location.getInt("y")}
                    ));
                    ((MyApplication) getApplication()).
                            getNetworkModule().
                            syncDataToServer(
                                    null,
                                    SyncDataEvent.ON_CLICK_EVENT,
                                    LanguageController.getString("oceanterminal_tab_happenings", LanguageController.LANGUAGE_EN_KEY) + "|" +
                                            LanguageController.parseLanJson(ad.getTitle()) + "|" +
                                            location.toString()
                            );
                    ActivityUtils.startActivityWithoutTransition(this, intent);
                }
            } catch (JSONException e) {
            }
        }
    }
}
