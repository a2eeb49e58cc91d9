/*
 * Runs the launch screen: a slide carousel and a progress bar stay up while InitHelper prepares
 * site configs and databases, then DataUpdater downloads a site package if one is needed and
 * updates its data. The bar moves in stages (initialization up to 10, download up to 40, update up
 * to 100), and currentProgress holds the start of the stage in progress. Entry needs both
 * canEnter, set by enterSite, and afterOneSec, set by a one-second timer, and whichever of the two
 * comes second triggers it. A launch whose intent data looks like a link goes through
 * tryToEnterFacility, which parses the query and opens a facility, category or location screen;
 * any other launch opens the main menu.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import evrelio.ConstantValue;

import me.relex.circleindicator.CircleIndicator;

import brabenia.compass.core.NewCompassManager;
import brabenia.wherami.common.init.InitHelper;
import brabenia.wherami.common.request.DataUpdater;
import brabenia.wherami.common.ui.widget.base.MyAlertTextDialog;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.FavouriteUtil;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class RedirectActivity extends Activity
{
    /**
     * Progress bar stages out of 100: initialization ends at 10, the package download fills 10 to
     * 40, and the data update fills from wherever the bar stands up to 100.
     */
    private static final int MAX_DOWNLOAD_PROGRESS = 40;
    private static final int MAX_INIT_PROGRESS = 10;
    private static final int MAX_UPDATE_PROGRESS = 100;

    private InitHelper initHelper;
    private DataUpdater dataUpdater;
    private Timer oneMinTimer;
    /**
     * Set on the UI thread one second after onCreate; entry waits for both this and canEnter, so
     * the splash screen stays up at least that long.
     */
    private boolean afterOneSec;
    /**
     * Set by enterSite once the update step finishes, fails or is skipped, or at once when the
     * bypass extra is present.
     */
    private boolean canEnter;
    private ProgressBar progressBar;
    private TextView description;
    private MyAlertTextDialog exitDialog;
    /**
     * Set only by the exit dialog's confirm button; the delayed entry tasks check it so that
     * nothing is launched after the user chose to leave.
     */
    private boolean isActivityClosed;
    /**
     * Start value of the current stage; progressTranslateTo scales a ratio onto the span from here
     * to that stage's maximum.
     */
    private int currentProgress = 0;

    /**
     * Drawable ids for the slides; all of them are shown in carousel mode, otherwise only the
     * first.
     */
    private static final Integer[] carouselIMGArray = {
            R.drawable.oceanterminal_flash3,
            R.drawable.welcome,
            R.drawable.welcome2
    };
    /**
     * Milliseconds between automatic slide changes, and before the first change.
     */
    private long carouselPageSwitchDelay = 2500;
    private long carouselInitialPageSwitchDelay = 2500;
    /**
     * Static, so the slide index is shared by all instances and keeps its value after this
     * activity ends.
     */
    private static int currentPage = 0;
    private ArrayList<Integer> carouselArrayList = new ArrayList<>();
    /**
     * Drives the carousel; both entry paths cancel it before leaving for the next screen.
     */
    private Timer swipeTimer;

    /**
     * Maps a stage ratio in 0..1 onto the bar between currentProgress and max, truncating toward
     * zero. With currentProgress 10 and max 40, a ratio of 0.5 gives (int)(0.5 * 30) + 10 = 25;
     * with currentProgress 40 and max 100, a ratio of 0.25 gives 15 + 40 = 55.
     */
    private int progressTranslateTo(int max, float percent) {
        return (int) (percent * (max - currentProgress)) + currentProgress;
    }

    /**
     * Entry path for a plain launch. It is called from both the one-second timer and enterSite,
     * and does work only on the call where both flags are already true. It prepares instant
     * search, favourites, the location service for the current site's key and the compass
     * listener, then after one more second stops the carousel and replaces itself with
     * NewMenuActivity.
     */
    private void tryToEnterSiteOnUI()
    {
        if (afterOneSec && canEnter)
        {
            Log.d("Facility", "Facility run: false 0");
            SiteManager.getInstance().getCurrentSiteData().requestInstantSearch(); // prepare Instant Search
            FavouriteUtil.init();

            // The service is started first, then localization is initialized with the site key and
            // started; both entry paths keep this order.
            NewLocationServiceController.getInstance().startService(getApplicationContext());
            NewLocationServiceController.getInstance().initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
            NewLocationServiceController.getInstance().startLocalization();

            NewCompassManager.setContext(this);
            NewCompassManager.getInstance().registerCompassListener();

            Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {

                @Override
                public void run()
                {
                    // Timer tasks run on a background thread, so the view work and the activity
                    // switch are posted to the main thread.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Skips the hand-off if the user confirmed exit during the delay.
                            if (RedirectActivity.this.isActivityClosed) return;

                            swipeTimer.cancel();
                            swipeTimer.purge();
                            finish();
                            ActivityUtils.startActivityWithoutTransition(RedirectActivity.this, new Intent(RedirectActivity.this, NewMenuActivity.class));
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Chosen in onCreate: true when the intent data string splits into at least two '/' segments,
     * and false otherwise.
     */
    private boolean redirectFromLink = false;
    /**
     * Maps a type id to its child types; the shareCategory branch fills it to decide whether a
     * shared category has subcategories.
     */
    private HashMap<Integer, List<Type>> typeIdToChildrenTypes;

    /**
     * Entry path for a launch from a link. It does the same preparation as tryToEnterSiteOnUI, but
     * waits 300 ms, then parses the link through resolveData and branches on the action.
     * shareFacility and shareLocation search for the facility by id and pass the result to
     * onSearchFinish, differing only in the navigation flag; shareCategory opens either a
     * directory of child types or a search result list.
     */
    private void tryToEnterFacility()
    {
        if (afterOneSec && canEnter)
        {
            Log.d("Facility", "Facility run: true 0");

            SiteManager.getInstance().getCurrentSiteData().requestInstantSearch(); // prepare Instant Search

            FavouriteUtil.init();

            NewLocationServiceController.getInstance().startService(getApplicationContext());
            NewLocationServiceController.getInstance().initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
            NewLocationServiceController.getInstance().startLocalization();

            NewCompassManager.setContext(this);
            NewCompassManager.getInstance().registerCompassListener();

            Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {

                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (RedirectActivity.this.isActivityClosed) return;
                            swipeTimer.cancel();
                            swipeTimer.purge();

                            Log.d("Facility", "Facility run: true 1");
                            // A true result guarantees that action is one of the three handled
                            // values and that facilityId is set, so the equals calls below never
                            // see a null action. On false only a log line is written, and the
                            // activity stays on the splash screen with the carousel stopped.
                            if (resolveData(getIntent()))
                            {
                                if (RedirectActivity.this.facilityId != null && RedirectActivity.this.action.equals("shareFacility"))
                                {
                                    Log.d("Facility", "Facility run: true 1.8.a");
                                    // The result comes back through the DataRequest callback;
                                    // onSearchFinish posts its own UI work, so it does not depend
                                    // on which thread calls back.
                                    SiteManager.getInstance().getCurrentSiteData().searchFacilities(new int[] { facilityId }, new DataRequest<List<Facility>>() {
                                        @Override
                                        public void onResult(List<Facility> facilities) {
                                            Log.d("Facility", "Facility run: true 2");
                                            onSearchFinish(facilities, false);
                                        }
                                    });
                                }
                                else if (RedirectActivity.this.facilityId != null && RedirectActivity.this.action.equals("shareCategory"))
                                {
                                    Log.d("Facility", "Facility run: true 1.8.b");
                                    // getData blocks this UI-thread runnable until the map is
                                    // ready; if it is interrupted, the method returns and no
                                    // screen is opened.
                                    Future future = SiteManager.getInstance().getCurrentSiteData().requestTypeIdToChildrenTypes();
                                    try {
                                        typeIdToChildrenTypes = (HashMap<Integer, List<Type>>)future.getData();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return; // discontinue execution if we got an error
                                    }

                                    // A zero-delay post runs this branch after the current
                                    // runnable has returned.
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // A type id with an entry in the map has children, so
                                            // the directory screen opens with it as the parent;
                                            // otherwise a search result list filtered by that type
                                            // id is shown.
                                            if (typeIdToChildrenTypes.containsKey(facilityId))
                                            {
                                                Intent intent = new Intent(RedirectActivity.this, NewNewDirectoryActivity.class);
                                                intent.putExtra("parentId", facilityId);
                                                ActivityUtils.startActivityWithoutTransition(RedirectActivity.this, intent);
                                            }
                                            else
                                            {
                                                Intent intentSearchResult = new Intent(RedirectActivity.this, DirectoryNewSearchResultActivity.class);
                                                intentSearchResult.putExtra("searchType", "typeId");
                                                intentSearchResult.putExtra("typeId", facilityId);
                                                ActivityUtils.startActivityWithoutTransition(RedirectActivity.this, intentSearchResult);
                                            }

                                            // Unlike the other branches, finish is called here
                                            // after the next screen has been started.
                                            RedirectActivity.this.finish();
                                        }
                                    }, 0);
                                }
                                else if (RedirectActivity.this.facilityId != null && RedirectActivity.this.action.equals("shareLocation"))
                                {
                                    SiteManager.getInstance().getCurrentSiteData().searchFacilities(new int[] { facilityId }, new DataRequest<List<Facility>>() {
                                        @Override
                                        public void onResult(List<Facility> facilities) {
                                            Log.d("Facility", "Facility run: true 2");
                                            onSearchFinish(facilities, true);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                Log.d("Facility", "Facility run: true 1.9");
                            }
                        }
                    });
                }
            }, 300);
        }
    }

    /**
     * Filled by parseParam from the link query; each field stays null when its key is absent or
     * its number fails to parse.
     */
    private Integer facilityId;
    private String action;
    private Integer areaId;
    private Integer siteId;
    private Float x;
    private Float y;
    /**
     * Query keys recognized by parseParam; any other key is ignored.
     */
    private static final String ACTION_TYPE = "action_type";
    private static final String FACILITY_ID = "facility_id";
    private static final String AREA_ID = "areaId";
    private static final String X = "x";
    private static final String Y = "y";

    /**
     * Parses the intent's data string and reports whether it names a usable shared item. The text
     * after the first '?' is split on '&' into key=value sections, and each section is passed to
     * parseParam. For example '...?action_type=shareFacility&facility_id=123' sets action to
     * shareFacility and facilityId to 123, and the method returns true. It is reached only in link
     * mode, where onCreate has already split a non-null data string.
     */
    private boolean resolveData(Intent intent)
    {
        Log.d("Facility", "Facility run: true 1.1");
        String dataString = intent.getDataString();
        Log.d("Facility", "Facility run: true 1.2 "+dataString);
        String[] segments = dataString.split("/");
        for (int i=0; i < segments.length; i++) {
            Log.d("Facility", "Facility run: true 1.3 "+i);
            Log.d("Facility", "Facility run: true 1.4 "+segments[i]);
        }
        try
        {
            // siteId is always 9 here and is not read from the link, so the siteId checks below
            // always pass.
            siteId = Integer.valueOf(9);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return false;
        }
        // get the part after the ?
        int startPoint = dataString.indexOf("?");
        // No '?' means there is no query, so nothing can be resolved.
        if (startPoint == -1) return false;
        String query = dataString.substring(startPoint+1);
        if (query == null || query.equals("")) return false;

        // split the sections with each other
        String[] sections = query.split("&");

        // Success needs both action_type and facility_id, so a query with fewer than two sections
        // is rejected early.
        if (sections == null || sections.length < 2) return false;

        for (int i = 0; i < sections.length; i++)
        {
            String section = sections[i];
            String[] pairValues = section.split("=");

            // A section such as 'key' or 'key=' yields fewer than two parts and is skipped; for
            // 'a=b=c' only 'a' and 'b' are used.
            if (pairValues == null || pairValues.length < 2) continue;

            parseParam(pairValues[0], pairValues[1]);
        }

        Log.d("Facility", "Facility run: true 1.5 " + "shareFacility".equals(action));
        Log.d("Facility", "Facility run: true 1.6 " + String.valueOf(facilityId != null));
        Log.d("Facility", "Facility run: true 1.7 " + String.valueOf(siteId != null));
        // All three accepted actions need the same fields; any other action, or a missing facility
        // id, returns false.
        if ("shareFacility".equals(action) && facilityId != null && siteId != null) {
            return true;
        } else if ("shareLocation".equals(action) && facilityId != null && siteId != null) {
            return true;
        } else if ("shareCategory".equals(action) && facilityId != null && siteId != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores one query value in the matching field. A number that fails to parse is logged and
     * leaves that field at its earlier value. A repeated key overwrites the earlier value, so the
     * last one wins.
     */
    private void parseParam(String param, String value)
    {
        try
        {
            if (ACTION_TYPE.equals(param))
            {
                action = value;
            }
            else if (FACILITY_ID.equals(param))
            {
                facilityId = new Integer(value);
            }
            else if (AREA_ID.equals(param))
            {
                areaId = new Integer(value);
            }
            else if (X.equals(param))
            {
                x = new Float(value);
            }
            else if (Y.equals(param))
            {
                y = new Float(value);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns a facility search result into navigation, and posts all of its work to the UI thread
     * so the calling thread does not matter. A null list finishes the activity with an error
     * toast, and an empty list just finishes it. Otherwise only the first facility is opened in
     * the detail screen on a read-only map, with redirectToNavSelectionPage passed through (true
     * for shareLocation).
     */
    private void onSearchFinish(final List<Facility> facilities, final boolean redirectToNavSelectionPage)
    {
        if (facilities == null)
        {
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    finish();
                    Toast.makeText(RedirectActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (facilities.size() == 0)
        {
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    finish();
                }
            });
        }
        else
        {
            Log.d("Facility", "Facility run: true 3");
            final Facility facility = facilities.get(0);

            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Log.d("Facility", "Facility run: true 4");
                    finish();

                    Intent intent = new Intent(RedirectActivity.this, NewDirectoryFacilityDetailActivity.class);
                    intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, facility);
                    intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
                    intent.putExtra(NewDirectoryFacilityDetailActivity.redirectToNavSelectionPage, redirectToNavSelectionPage);
                    ActivityUtils.startActivityWithoutTransition(RedirectActivity.this, intent);
                }
            });
        }
    }

    /**
     * Marks data as ready on the UI thread and tries to enter; if the one-second timer has not
     * fired yet, its own callback does the entry later.
     */
    private void enterSite()
    {
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                canEnter = true;
                if (redirectFromLink) {
                    tryToEnterFacility();
                } else {
                    tryToEnterSiteOnUI();
                }
            }
        });
    }

    /**
     * Copies currentProgress into a final local, so the posted runnable shows the value as it was
     * at call time, then starts the package download. Progress and completion come back through
     * the DataUpdateListener set up in onCreate.
     */
    private void startDownload()
    {
        final int finalCurrentProgress = currentProgress;
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                description.setText(LanguageController.getString("downloading"));
                progressBar.setProgress(finalCurrentProgress);
            }
        });
        dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
    }

    /**
     * Same pattern as startDownload, but for the data update; it also runs after a finished
     * download.
     */
    private void startUpdate()
    {
        final int finalCurrentProgress = currentProgress;
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                description.setText(LanguageController.getString("updating"));
                progressBar.setProgress(finalCurrentProgress);
            }
        });
        dataUpdater.startUpdateData(SiteManager.getInstance().getCurrentSiteInfo());
    }

    /**
     * Picks the first data step once a current site is set: download the package when the site
     * reports it needs one, otherwise go straight to the update.
     */
    private void downloadAndUpdate()
    {
        if (SiteManager.getInstance().getCurrentSiteInfo().isDownalodPkgNeeded(this))
        {
            startDownload();
        }
        else
        {
            startUpdate();
        }
    }

    /**
     * Sets up the splash screen and starts the whole pipeline: the agreement check, link
     * detection, layout, dialogs, the DataUpdater and InitHelper callbacks, the one-second entry
     * timer, InitHelper.execute and the carousel. Everything after the agreement check runs only
     * once the agreement has been accepted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_activity_init);

        // Until the declaration agreement has been recorded, this screen is replaced by
        // NewInfoActivity asking for it, and nothing else is set up.
        if (!PreferenceUtils.getBooleanValue(getApplicationContext(), NewInfoActivity.DECLARE_ACTION_RECORD, false))
        {
            finish();
            Intent intent = new Intent(this, NewInfoActivity.class);
            intent.putExtra(NewInfoActivity.WEB_LINK_KEY, LanguageController.getString("declare_statement_link"));
            intent.putExtra(NewInfoActivity.INFO_TYPE, NewInfoActivity.InfoType.ASK_AGREEMENT);
            ActivityUtils.startActivityWithoutTransition(this, intent);
            return;
        }

        try
        {
            // if get data has some issue, we will redirect to main screen to
            // initialize
            // the environment
            String dataString = getIntent().getDataString();
            // A null data string throws here and is caught, so redirectFromLink keeps its default
            // of false.
            String[] segments = dataString.split("/");
            if (segments.length < 2)
            {
                redirectFromLink = false;
                Log.d("Facility", "Facility run: false -1");
            }
            else
            {
                redirectFromLink = true;
                Log.d("Facility", "Facility run: true -1");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        oneMinTimer = new Timer();

        View contentView = findViewById(android.R.id.content);

        final View belowPart = contentView.findViewById(R.id.below_part);
        // The side margins scale with screen width at 20/542 of it; on a screen 1080 px wide that
        // is round(39.85) = 40 px per side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(belowPart.getLayoutParams());
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int sideMargin = Math.round(screenWidth * 20f / 542f);
        layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
        belowPart.setLayoutParams(layoutParams);

        TextView copyright = (TextView)findViewById(R.id.copyright_textview);
        copyright.setText(LanguageController.getString("oceanterminal_copyright"));

        progressBar = (ProgressBar) contentView.findViewById(brabenia.mapviewapi.R.id.progress_bar);
        description = (TextView) contentView.findViewById(brabenia.mapviewapi.R.id.description);

        // Shown by onBackPressed; confirming sets isActivityClosed and finishes, while cancelling
        // only dismisses the dialog.
        exitDialog = new MyAlertTextDialog(this);
        exitDialog.setTitle(LanguageController.getString("note"));
        exitDialog.setMessage(LanguageController.getString("dialog_info_exit"));
        exitDialog.setButtonTexts(LanguageController.getString("dialog_ok"), LanguageController.getString("dialog_cancel"));
        exitDialog.setButtonClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                exitDialog.dismiss();
                isActivityClosed = true;
                finish();
            }
        }, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                exitDialog.dismiss();
            }
        });

        // Listener for the download and update stages; its callbacks post view changes with
        // runOnUiThread instead of touching views directly.
        dataUpdater = new DataUpdater(this, new DataUpdater.DataUpdateListener()
        {

            private MyAlertTextDialog retryDownloadDialog;
            {
                // Built once in the listener's initializer and not cancelable, so the user must
                // pick retry, which restarts the download, or close, which finishes the activity.
                retryDownloadDialog = new MyAlertTextDialog(RedirectActivity.this);
                retryDownloadDialog.setTitle(LanguageController.getString("note"));
                retryDownloadDialog.setMessage(LanguageController.getString("download_fail"));
                retryDownloadDialog.setButtonTexts(LanguageController.getString("retry"), LanguageController.getString("close"));
                retryDownloadDialog.setButtonClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        retryDownloadDialog.dismiss();
                        dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
                    }
                }, new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        retryDownloadDialog.dismiss();
                        finish();
                    }
                });
                retryDownloadDialog.setCancelable(false);
            }

            @Override
            public void onDownloadPkgBegin(SiteConfig siteConfig)
            {

            }

            @Override
            public void onDownloadPkgProgress(final float ratio, SiteConfig siteConfig)
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // The download ratio fills the bar from currentProgress, which is 10 after
                        // initialization, up to 40.
                        progressBar.setProgress(progressTranslateTo(MAX_DOWNLOAD_PROGRESS, ratio));
                    }
                });

            }

            @Override
            public void onDownloadPkgFinished(SiteConfig siteConfig)
            {
                // Records per site key that the package is on the device, then moves the stage
                // start to 40 so the update fills 40 to 100.
                PreferenceUtils.saveBooleanValue(RedirectActivity.this, "package_dowloaded_" + siteConfig.key, true);
                currentProgress = MAX_DOWNLOAD_PROGRESS;
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        progressBar.setProgress(MAX_DOWNLOAD_PROGRESS);
                    }
                });
                startUpdate();
            }

            @Override
            public void onDownloadPkgFailed(Exception e, SiteConfig siteConfig)
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        retryDownloadDialog.show();
                    }
                });
            }

            @Override
            public void onNoNeedToUpdate(SiteConfig siteConfig)
            {
                // Having nothing to update still counts as ready: the bar jumps to full and entry
                // is attempted.
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("no_update"));
                    }
                });
                enterSite();
            }

            @Override
            public void onUpdateDataBegin(SiteConfig siteConfig)
            {

            }

            @Override
            public void onUpdateProgress(final float progress, SiteConfig siteConfig)
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        progressBar.setProgress(progressTranslateTo(MAX_UPDATE_PROGRESS, progress));
                    }
                });

            }

            @Override
            public void onUpdateDataFinished(SiteConfig siteConfig)
            {
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("update_success"));
                    }
                });
                enterSite();
            }

            @Override
            public void onUpdateDataFailed(Exception e, SiteConfig siteConfig)
            {
                // A failed update also fills the bar and enters the site; only the message
                // differs.
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("update_fail"));
                    }
                });
                enterSite();
            }

            @Override
            public void onUpdateCancelListener(SiteConfig siteConfig)
            {

            }
        });

        // InitHelper runs first; its onFinish loads the site configs, opens the databases for all
        // sites and selects the site from MetaData, then hands off to downloadAndUpdate.
        initHelper = new InitHelper(this, "https://globals.example/globals/dc_hosts", new InitHelper.OnInitHelperListener()
        {

            @Override
            public void onFinish()
            {
                SiteManager.getInstance().getAvailableConfigs(RedirectActivity.this);
                DBFacade.initDBs(RedirectActivity.this, SiteManager.getInstance().getSites());
                // The current site must be set here, because downloadAndUpdate, the download and
                // update starters and both entry paths read getCurrentSiteInfo.
                SiteManager.getInstance().setCurrentSite(MetaData.getSiteId());

                currentProgress = MAX_INIT_PROGRESS;
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        progressBar.setProgress(MAX_INIT_PROGRESS);
                    }
                });

                downloadAndUpdate();
            }

            @Override
            public void onResume()
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        description.setText(LanguageController.getString("initializing"));
                    }
                });
            }

            @Override
            public void onPaused()
            {
            }

            @Override
            public void onStart()
            {
            }

            @Override
            public void onStop()
            {
            }
        }, new InitHelper.OnGeneralHandleErrorInUIListener()
        {

            // Dialogs for InitHelper error jobs, each built once and not cancelable. restartDialog
            // has a single close button that finishes the activity. redownloadDialog's left button
            // closes InitHelper and finishes, and its right button lets InitHelper continue
            // through finishErrorHandling.
            private MyAlertTextDialog restartDialog;
            private MyAlertTextDialog redownloadDialog;
            {
                restartDialog = new MyAlertTextDialog(RedirectActivity.this);
                restartDialog.setTitle(LanguageController.getString("note"));
                restartDialog.setMessage(LanguageController.getString("clean_data_error"));
                restartDialog.hideRightButton();
                restartDialog.setButtonTexts(LanguageController.getString("close"), null);
                restartDialog.setButtonClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        restartDialog.dismiss();
                        finish();
                    }
                }, null);
                restartDialog.setCancelable(false);
                redownloadDialog = new MyAlertTextDialog(RedirectActivity.this);
                redownloadDialog.setTitle(LanguageController.getString("note"));
                redownloadDialog.setMessage(LanguageController.getString("redownload"));
                redownloadDialog.setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
                redownloadDialog.setButtonClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        initHelper.close();
                        redownloadDialog.dismiss();
                        finish();
                    }
                }, new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        redownloadDialog.dismiss();
                        initHelper.finishErrorHandling();
                    }
                });
                redownloadDialog.setCancelable(false);
            }

            @Override
            public void execute(InitHelper.ErrorJob job)
            {
                // Job values other than these two show nothing.
                switch (job)
                {
                    case CLEAR_DATA:
                        restartDialog.show();
                        break;
                    case DOWNLOAD_NEW_SITE_CONFIG:
                        redownloadDialog.show();
                        break;
                }
            }
        });

        // The one-second gate: it sets afterOneSec on the UI thread and tries entry, which
        // succeeds only if enterSite has already run.
        oneMinTimer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        afterOneSec = true;
                        if (redirectFromLink) {
                            tryToEnterFacility();
                        } else {
                            tryToEnterSiteOnUI();
                        }
                    }
                });
            }
        }, 1000);

        description.setText(LanguageController.getString("initializing"));
        initHelper.execute();

        // Carousel ViewPager image
        // check if carousel mode
        if (ConstantValue.carouselMode) {
            for (int i = 0; i < carouselIMGArray.length;i++) {
                carouselArrayList.add(carouselIMGArray[i]);
            }
        } else {
            carouselArrayList.add(carouselIMGArray[0]);
        }

        // set carousel slides
        final ViewPager viewpager = (ViewPager) findViewById(R.id.pager);
        final CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        viewpager.setAdapter(new MyAdapter(this, carouselArrayList));
        // Keeps up to four pages alive on each side, which covers every slide, so none is
        // re-inflated while the carousel cycles.
        viewpager.setOffscreenPageLimit(4);
        indicator.setViewPager(viewpager);
        if (ConstantValue.carouselMode) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }

        // auto change current slide to next
        final android.os.Handler handler = new android.os.Handler();
        // Runs on the main thread through handler. In carousel mode it shows currentPage and then
        // advances it, wrapping to 0 once it reaches the slide count: 0, 1, 2, and then 3 resets
        // to 0. Outside carousel mode it re-selects currentPage without advancing it.
        final Runnable Update = new Runnable() {
            public void run() {
                if (currentPage == carouselIMGArray.length) {
                    currentPage = 0;
                }
                if (ConstantValue.carouselMode) {
                    indicator.setVisibility(View.VISIBLE);
                    viewpager.setCurrentItem(currentPage++, true);
                } else {
                    indicator.setVisibility(View.INVISIBLE);
                    viewpager.setCurrentItem(currentPage, true);
                }
                Log.e("carousel", "run: " + currentPage);

            }
        };

        // The timer fires on a background thread, so it only posts Update to the main-thread
        // handler: first after 2500 ms, then every 2500 ms until an entry path cancels it.
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(Update);
            }
        }, carouselInitialPageSwitchDelay, carouselPageSwitchDelay);

        // With the byPassUpdate extra, data readiness is declared at once, so entry happens when
        // the one-second timer fires, even though initialization has already been started.
        if (getIntent().getBooleanExtra("byPassUpdate", false))
        {
            Toast.makeText(this, "bypass update requested...", Toast.LENGTH_SHORT).show();
            enterSite();
        }
    }

    /**
     * Back asks for confirmation through exitDialog instead of closing the screen directly.
     */
    @Override
    public void onBackPressed()
    {
        exitDialog.show();
    }

    /**
     * Pager adapter showing one image per drawable id in the list it was given; it holds that list
     * by reference.
     */
    class MyAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<Integer> images;

        public MyAdapter(Context context, ArrayList<Integer> imgArrayList) {
            this.context = context;
            this.images = imgArrayList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        /**
         * Inflates a slide, sets its image from the resource id at position, adds it to the
         * container and returns the view itself as the page key, which isViewFromObject compares
         * by equality and destroyItem removes.
         */
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View myImageLayout = inflater.inflate(R.layout.slide, view, false);
            ImageView myImage = (ImageView) myImageLayout.findViewById(brabenia.mapviewapi.R.id.image);

            myImage.setImageResource(images.get(position));

            view.addView(myImageLayout, 0);
            return myImageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
