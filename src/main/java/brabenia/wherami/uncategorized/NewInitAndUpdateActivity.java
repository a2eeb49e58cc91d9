/*
 * Startup screen that gates on a stored agreement flag, runs an InitHelper initialization, then
 * downloads the site package or updates site data through DataUpdater while a progress bar moves
 * through three phases. The bar goes up to 10 during init, up to 40 during download and up to 100
 * during update; currentProgress holds the start of the current phase. Entry needs two UI-thread
 * flags: afterOneSec, set by a one-second timer, and canEnter, set when the update ends in any
 * way. Whichever flag is set second triggers the entry. Entry starts localization and the compass,
 * then after another second opens the menu or, for a launch from a link, searches the linked
 * facility and opens its detail page. A ViewPager shows one or more splash images.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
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
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.FavouriteUtil;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewInitAndUpdateActivity extends Activity {

    /**
     * Phase ends on the progress bar: initialization fills 0–10, package download fills 10–40 and
     * data update fills the rest up to 100.
     */
    private static final int MAX_INIT_PROGRESS = 10;
    private static final int MAX_DOWNLOAD_PROGRESS = 40;
    private static final int MAX_UPDATE_PROGRESS = 100;

    /**
     * Coordinates read from a link's query string; resolveData only checks that they are present
     * for a shareLocation action.
     */
    private Float x;
    private Float y;



    /**
     * canEnter becomes true when the data pipeline ends, and afterOneSec becomes true when
     * oneMinTimer fires; both are written only inside runnables posted to the UI thread, so the
     * entry checks never race.
     */
    private boolean canEnter;
    private boolean afterOneSec;
    /**
     * Schedules a single task 1000 ms after onCreate; onDestroy cancels it.
     */
    private Timer oneMinTimer;

    /**
     * Filled by resolveData and parseParam from the launching intent's data; redirectFromLink is
     * set in onCreate when that data has at least five "/"-separated segments.
     */
    private Integer siteId;
    private Integer areaId;
    private Integer facilityId;
    private String action;
    private boolean redirectFromLink = false;

    private MyAlertTextDialog exitDialog;
    /**
     * Set only when the user confirms the exit dialog; the delayed entry runnables check it so
     * that no screen opens after the user has chosen to leave.
     */
    private boolean isActivityClosed;

    /**
     * Runs on the UI thread, because both callers post to it, and does nothing until both flags
     * are set. It starts the instant search, favourites, the location service and localization for
     * the current site key, and the compass. Then, after 1000 ms, it replaces this screen with the
     * menu.
     */
    private void tryToEnterSiteOnUI() {
        if (afterOneSec && canEnter && !isActivityClosed) {

            Log.d("Facility", "Facility run: false 0");
            SiteManager.getInstance().getCurrentSiteData().requestInstantSearch();
            // user favourite
            FavouriteUtil.init();


            NewLocationServiceController.getInstance().startService(getApplicationContext());
            NewLocationServiceController.getInstance().initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
            NewLocationServiceController.getInstance().startLocalization();

            NewCompassManager.setContext(this);
            NewCompassManager.getInstance().registerCompassListener();


            // A fresh single-shot Timer for each entry; cancelling it inside its own task ends the
            // timer's background thread once the task has run.
            final Timer enterTimer = new Timer();
            enterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    enterTimer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The user may confirm the exit dialog during the one-second delay, so
                            // the flag is checked again before navigating.
                            if (isActivityClosed) return;
                            // Finishing this activity keeps the startup screen out of the back
                            // stack once the next screen opens.
                            finish();
                            Intent intent = new Intent(NewInitAndUpdateActivity.this, NewMenuActivity.class);
                            ActivityUtils.startActivityWithoutTransition(NewInitAndUpdateActivity.this, intent);
                        }
                    });

                }
            }, 1000);
        }
    }

    /**
     * Same gate and same service startup as tryToEnterSiteOnUI; only the target after the
     * one-second delay differs.
     */
    private void tryToEnterFacility() {
        if (afterOneSec && canEnter && !isActivityClosed) {

            Log.d("Facility", "Facility run: true 0");
            SiteManager.getInstance().getCurrentSiteData().requestInstantSearch();
            // user favourite
            FavouriteUtil.init();


            NewLocationServiceController.getInstance().startService(getApplicationContext());
            NewLocationServiceController.getInstance().initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
            NewLocationServiceController.getInstance().startLocalization();

            NewCompassManager.setContext(this);
            NewCompassManager.getInstance().registerCompassListener();


            final Timer enterTimer = new Timer();
            enterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    enterTimer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityClosed) return;

                            Log.d("Facility", "Facility run: true 1");
                            // Only a resolved link carrying a facilityId leads to a search.
                            // Otherwise the menu screen is opened as on a normal entry.
                            if (resolveData(getIntent()) && facilityId != null) {
                                // Searches for the single linked facility id; onSearchFinish posts
                                // its own UI work for every outcome, so the thread that runs this
                                // callback does not matter.
                                SiteManager.getInstance().getCurrentSiteData().searchFacilities(new int[]{facilityId}, new DataRequest<List<Facility>>() {
                                    @Override
                                    public void onResult(List<Facility> facilities) {
                                        Log.d("Facility", "Facility run: true 2");
                                        onSearchFinish(facilities);

                                    }
                                });
                            } else {
                                // A link that fails validation, or a valid shareLocation link that
                                // has no facilityId, falls back to the normal menu entry.
                                Log.d("Facility", "Facility run: true 1.9");
                                finish();
                                Intent intent = new Intent(NewInitAndUpdateActivity.this, NewMenuActivity.class);
                                ActivityUtils.startActivityWithoutTransition(NewInitAndUpdateActivity.this, intent);
                            }
                        }
                    });

                }
            }, 1000);
        }
    }

    private boolean resolveData(final Intent intent) {
        Log.d("Facility", "Facility run: true 1.1");
        // Reached only when redirectFromLink is true, and onCreate sets that only after splitting
        // this intent's data string without an exception.
        String dataString = intent.getDataString();
        Log.d("Facility", "Facility run: true 1.2 " + dataString);
        String[] segments = dataString.split("/");
        for(int i = 0; i<segments.length; ++i){
            Log.d("Facility", "Facility run: true 1.3 " +  i);
            Log.d("Facility", "Facility run: true 1.4 " + segments[i]);
        }
        // Same five-segment test that onCreate uses to set redirectFromLink.
        if(segments.length<5){
            return false;
        }

        try {
            siteId = new Integer(segments[4]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        // The query starts after the first "?"; a data string that ends with "?" gives an empty
        // query, which is rejected next.
        int queryIdx = dataString.indexOf("?");
        if(queryIdx==-1){
            return false;
        }
        String query = dataString.substring(queryIdx+1);

        if(query==null || query.equals("")){
            return false;
        }


        String[] paramPairs = query.split("&");

        // At least two "&"-separated pairs are required before any names are checked, so
        // "action=shareFacility" alone is rejected even though it names an action.
        if (paramPairs == null || paramPairs.length < 2) {
            return false;
        }

        for (int j = 0; j < paramPairs.length; ++j) {
            String pair = paramPairs[j];
            // Pieces after the second are dropped, so "x=1=2" sets x to 1. A pair such as "x" or
            // "x=" gives fewer than two pieces and is skipped.
            String[] pairValues = pair.split("=");
            if (pairValues == null || pairValues.length < 2) {
                continue;
            }
            parseParam(pairValues[0], pairValues[1]);
        }

        // shareFacility needs a facilityId and shareLocation needs both x and y; any other action,
        // or a missing one, rejects the link.
        if ("shareFacility".equals(action)) {
            if (facilityId == null || siteId == null) {
                return false;
            } else {
                return true;
            }
        } else if ("shareLocation".equals(action)) {
            if (siteId == null || x == null || y == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Matches names exactly and ignores unknown names; a repeated name overwrites the earlier
     * value. A value that is not a number is logged and leaves the field as it was.
     */
    private void parseParam(String name, String value) {
        try {
            if ("action".equals(name)) {
                action = value;
            } else if ("facilityId".equals(name)) {
                facilityId = new Integer(value);
            } else if ("areaId".equals(name)) {
                areaId = new Integer(value);
            } else if ("x".equals(name)) {
                x = new Float(value);
            } else if ("y".equals(name)) {
                y = new Float(value);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Three outcomes: a null list finishes with an error toast, an empty list only finishes, and
     * otherwise the first facility opens in the detail screen with a read-only map.
     */
    private void onSearchFinish(final List<Facility> results) {

        if (results == null) {
            NewInitAndUpdateActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Toast.makeText(NewInitAndUpdateActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            });
        } else {

            if (results.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewInitAndUpdateActivity.this.finish();
                    }
                });
            } else {
                Log.d("Facility", "Facility run: true 3");
                final Facility facility = results.get(0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Facility", "Facility run: true 4");
                        finish();
                        Intent intent = new Intent(NewInitAndUpdateActivity.this, NewDirectoryFacilityDetailActivity.class);
                        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, facility);
                        intent.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
                        ActivityUtils.startActivityWithoutTransition(NewInitAndUpdateActivity.this, intent);
                    }
                });

            }
        }
    }




    /**
     * Called from DataUpdater callbacks, so it posts to the UI thread to keep canEnter and
     * afterOneSec on a single thread. A link launch takes the facility path.
     */
    private void enterSite() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
     * One page per drawable id, each inflated from the slide layout; the page view itself is the
     * object returned to ViewPager, which is why isViewFromObject compares the two directly.
     */
    class MyAdapter extends PagerAdapter {

        private ArrayList<Integer> images;
        private LayoutInflater inflater;
        private Context context;


        public MyAdapter(Context context, ArrayList<Integer> images) {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View myImageLayout = inflater.inflate(R.layout.slide, view, false);
            ImageView myImage = (ImageView) myImageLayout
                    .findViewById(brabenia.mapviewapi.R.id.image);
            myImage.setImageResource(images.get(position));
            view.addView(myImageLayout, 0);

            return myImageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

    }


    private DataUpdater dataUpdater;
    private ProgressBar progressBar;
    private TextView description;
    private InitHelper initHelper;

    /**
     * Maps a fraction from 0 to 1 onto the part of the bar between the current phase start and
     * max, cutting off the decimals. With currentProgress 10, max 40 and percent 0.5: 0.5 × 30 =
     * 15, plus 10 gives 25.
     */
    private int progressTranslateTo(final int max, float percent) {
        return ((int) (percent * (max - currentProgress))) + currentProgress;
    }

    /**
     * Start of the current phase: 0 at first, then 10 after init, 40 after download and 100 when
     * the update ends. progressTranslateTo reads it on the UI thread.
     */
    private int currentProgress = 0;

    private void startDownload() {
        // Copied before posting because the runnable runs later, when a callback may already have
        // moved currentProgress on.
        final int finalCurrentProgress = currentProgress;
        runOnUiThread(new Runnable() {
            public void run() {
                description.setText(LanguageController.getString("downloading"));
                progressBar.setProgress(finalCurrentProgress);
            }
        });

        // Progress and completion arrive through the DataUpdater listener set up in onCreate;
        // onDownloadPkgFinished then chains into startUpdate.
        dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
    }

    private void startUpdate() {
        final int finalCurrentProgress = currentProgress;
        runOnUiThread(new Runnable() {
            public void run() {
                description.setText(LanguageController.getString("updating"));
                progressBar.setProgress(finalCurrentProgress);
            }
        });
        dataUpdater.startUpdateData(SiteManager.getInstance().getCurrentSiteInfo());
    }

    /**
     * The site config decides whether a full package download comes first. Either way the pipeline
     * ends in one of the update callbacks, and each of them calls enterSite.
     */
    private void downloadAndUpdate() {
        SiteConfig currentSiteConfig = SiteManager.getInstance().getCurrentSiteInfo();
        if (currentSiteConfig.isDownalodPkgNeeded(this)) {
            startDownload();
        } else {
            startUpdate();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_init);

        // Until the agreement flag is stored as true, the user is sent to the info screen to
        // accept the statement, and nothing else here is set up; for that reason oneMinTimer can
        // still be null in onDestroy.
        if (!PreferenceUtils.getBooleanValue(getApplicationContext(), NewInfoActivity.DECLARE_ACTION_RECORD, false)) {
            finish();
            Intent intent = new Intent(NewInitAndUpdateActivity.this, NewInfoActivity.class);
            intent.putExtra(NewInfoActivity.WEB_LINK_KEY, LanguageController.getString("declare_statement_link"));
            intent.putExtra(NewInfoActivity.INFO_TYPE, NewInfoActivity.InfoType.ASK_AGREEMENT);
            ActivityUtils.startActivityWithoutTransition(NewInitAndUpdateActivity.this, intent);
            return;
        }

        try {

            // An intent without data makes getDataString return null, so split throws; the catch
            // leaves redirectFromLink false and the launch becomes a normal entry.
            String[] segments = getIntent().getDataString().split("/");
            if(segments.length<5){
                redirectFromLink = false;
                Log.d("Facility", "Facility run: false -1");
            }else {
                redirectFromLink = true;
                Log.d("Facility", "Facility run: true -1");
            }
        }catch (Exception e){e.printStackTrace();}



        oneMinTimer = new Timer();

        View rootView = findViewById(android.R.id.content);


        View belowPart = rootView.findViewById(R.id.below_part);
        // A new LinearLayout.LayoutParams built from the existing ones keeps their width and
        // height, so only the margins change.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(belowPart.getLayoutParams());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The side margins scale as 20/542 of the screen width; a width of 1084 px gives 40 px on
        // each side.
        int sideMargin = Math.round(metrics.widthPixels * 20.0f / 542.0f);
        layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
        belowPart.setLayoutParams(layoutParams);


        TextView copyrightText = (TextView) findViewById(R.id.copyright_textview);
        copyrightText.setText(LanguageController.getString("oceanterminal_copyright"));

        progressBar = (ProgressBar) rootView.findViewById(brabenia.mapviewapi.R.id.progress_bar);
        description = (TextView) rootView.findViewById(brabenia.mapviewapi.R.id.description);


        // OK sets isActivityClosed before finishing, so pending entry timers skip navigation;
        // cancel only dismisses the dialog.
        exitDialog = new MyAlertTextDialog(this);
        exitDialog.setTitle(LanguageController.getString("note"));
        exitDialog.setMessage(LanguageController.getString("dialog_info_exit"));
        exitDialog.setButtonTexts(LanguageController.getString("dialog_ok"), LanguageController.getString("dialog_cancel"));
        exitDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                isActivityClosed = true;
                NewInitAndUpdateActivity.this.finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        // The listener callbacks may arrive off the UI thread, so each view change in them is
        // posted with runOnUiThread.
        dataUpdater = new DataUpdater(this, new DataUpdater.DataUpdateListener() {

            @Override
            public void onDownloadPkgBegin(SiteConfig site) {

            }

            @Override
            public void onDownloadPkgProgress(final float percent, SiteConfig site) {

                NewInitAndUpdateActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(progressTranslateTo(MAX_DOWNLOAD_PROGRESS, percent));
                    }
                });

            }

            @Override
            public void onDownloadPkgFinished(SiteConfig config) {
                // Records per site key that the package download finished, before the update
                // starts.
                PreferenceUtils.saveBooleanValue(NewInitAndUpdateActivity.this,
                        "package_dowloaded_" + config.key, true);
                // Moving the phase start to 40 makes the following update progress fill only
                // 40–100.
                currentProgress = MAX_DOWNLOAD_PROGRESS;
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(MAX_DOWNLOAD_PROGRESS);
                    }
                });
                startUpdate();
            }

            // Built once per listener. Retry restarts the package download for the current site,
            // and close finishes the activity. The dialog cannot be cancelled, so the user has to
            // choose one of the two.
            private MyAlertTextDialog retryDownloadDialog = new MyAlertTextDialog(NewInitAndUpdateActivity.this);

            {
                retryDownloadDialog.setTitle(LanguageController.getString("note"));
                retryDownloadDialog.setMessage(LanguageController.getString("download_fail"));
                retryDownloadDialog.setButtonTexts(LanguageController.getString("retry"), LanguageController.getString("close"));
                retryDownloadDialog.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryDownloadDialog.dismiss();
                        dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryDownloadDialog.dismiss();
                        NewInitAndUpdateActivity.this.finish();
                    }
                });
                retryDownloadDialog.setCancelable(false);
            }

            @Override
            public void onDownloadPkgFailed(Exception e, SiteConfig site) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retryDownloadDialog.show();
                    }
                });

            }

            @Override
            public void onUpdateDataBegin(SiteConfig config) {

            }

            @Override
            public void onUpdateProgress(final float percent, SiteConfig config) {
                NewInitAndUpdateActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(progressTranslateTo(MAX_UPDATE_PROGRESS, percent));
                    }
                });

            }

            @Override
            public void onUpdateCancelListener(SiteConfig config) {

            }

            @Override
            public void onUpdateDataFinished(SiteConfig config) {
                // Success, failure and "no update needed" all set the bar to 100 and call
                // enterSite; the texts differ, but the site is entered in all three cases.
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("update_success"));
                    }
                });
                enterSite();


            }

            @Override
            public void onUpdateDataFailed(Exception e, SiteConfig config) {
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("update_fail"));
                    }
                });
                enterSite();
            }

            public void onNoNeedToUpdate(SiteConfig config) {
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("no_update"));
                    }
                });
                enterSite();
            }
        });


        // onFinish sets up the data in order: it loads the available site configs, opens the
        // databases for those sites and selects the current site. downloadAndUpdate runs last
        // because it reads the current site's config.
        initHelper = new InitHelper(this, "https://globals.datacenter.example/globals/dc_hosts",
                new InitHelper.OnInitHelperListener() {

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResume() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                description.setText(LanguageController.getString("initializing"));
                            }
                        });
                    }

                    @Override
                    public void onPaused() {
                    }

                    @Override
                    public void onFinish() {
                        // initialize db
                        SiteManager.getInstance().getAvailableConfigs(NewInitAndUpdateActivity.this);
                        DBFacade.initDBs(NewInitAndUpdateActivity.this, SiteManager.getInstance().getSites());
                        SiteManager.getInstance().setCurrentSite(MetaData.getSiteId());

                        currentProgress = MAX_INIT_PROGRESS;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setProgress(MAX_INIT_PROGRESS);
                            }
                        });
                        downloadAndUpdate();
                    }

                },
                new InitHelper.OnGeneralHandleErrorInUIListener() {


                    // Dialogs for the error jobs InitHelper hands over. CLEAR_DATA offers only
                    // close, which finishes the activity. For DOWNLOAD_NEW_SITE_CONFIG, the left
                    // (cancel) button closes the helper and finishes, and the right (ok) button
                    // resumes it through finishErrorHandling. Any other job shows nothing.
                    private MyAlertTextDialog restartDialog = new MyAlertTextDialog(NewInitAndUpdateActivity.this);
                    private MyAlertTextDialog redownloadDialog;

                    {
                        restartDialog.setTitle(LanguageController.getString("note"));
                        restartDialog.setMessage(LanguageController.getString("clean_data_error"));
                        restartDialog.hideRightButton();
                        restartDialog.setButtonTexts(LanguageController.getString("close"), null);
                        restartDialog.setButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                restartDialog.dismiss();
                                NewInitAndUpdateActivity.this.finish();
                            }
                        }, null);
                        restartDialog.setCancelable(false);


                        redownloadDialog = new MyAlertTextDialog(NewInitAndUpdateActivity.this);
                        redownloadDialog.setTitle(LanguageController.getString("note"));
                        redownloadDialog.setMessage(LanguageController.getString("redownload"));
                        redownloadDialog.setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
                        redownloadDialog.setButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                initHelper.close();
                                redownloadDialog.dismiss();
                                NewInitAndUpdateActivity.this.finish();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                redownloadDialog.dismiss();
                                initHelper.finishErrorHandling();
                            }
                        });
                        redownloadDialog.setCancelable(false);
                    }

                    @Override
                    public void execute(InitHelper.ErrorJob errorJob) {
                        switch (errorJob) {
                            case CLEAR_DATA:
                                restartDialog.show();
                                break;
                            case DOWNLOAD_NEW_SITE_CONFIG:
                                redownloadDialog.show();
                                break;
                        }
                    }
                }

        );


        // Sets the minimum display time: entry cannot happen sooner than one second after this
        // point, even if the data pipeline finishes first.
        oneMinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                NewInitAndUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
        // Set before execute so the text is shown at once rather than only after the helper's
        // onResume callback.
        description.setText(LanguageController.getString("initializing"));
        initHelper.execute();


        ///// carousel images

        if (ConstantValue.carouselMode) {
            // Carousel mode shows every image; otherwise only the first image in carouselIMGArray
            // is used.
            for (int i = 0; i < carouselIMGArray.length; i++)
                carouselArrayList.add(carouselIMGArray[i]);
        } else {
            carouselArrayList.add(carouselIMGArray[0]);
        }
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        mPager.setAdapter(new MyAdapter(NewInitAndUpdateActivity.this,carouselArrayList));
        // A limit of 4 is at least the number of pages (at most three), so every page stays
        // instantiated while swiping.
        mPager.setOffscreenPageLimit(4);


        indicator.setViewPager(mPager);


        if(ConstantValue.carouselMode){

            indicator.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE hides the indicator but keeps its space in the layout, so the page layout
            // does not shift between the two modes.
            indicator.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the user must confirm in the exit dialog.
        exitDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the agreement redirect, which returns before the timer is created.
        if (oneMinTimer != null) {
            oneMinTimer.cancel();
        }
        super.onDestroy();
    }

    private ArrayList<Integer> carouselArrayList = new ArrayList<Integer>();
    /**
     * Order matters: the first entry is the single image shown when carousel mode is off.
     */
    private static final Integer[] carouselIMGArray = {R.drawable.oceanterminal_flash3
            ,R.drawable.welcome,R.drawable.welcome2};
    private static int currentPage = 0;

}
