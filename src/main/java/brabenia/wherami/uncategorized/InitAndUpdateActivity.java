/*
 * Runs the startup sequence for the current site behind a splash screen with a progress bar, then
 * opens MenuActivity. Once the first layout pass is done, the pre-draw listener fits the
 * nine-patch backgrounds to the measured views, starts a one-second timer and runs InitHelper.
 * InitHelper's onFinish loads the site configs, opens the databases, selects the site and sets the
 * bar to 30. downloadAndUpdate then downloads the package if needed, shown as 30 to 40, and
 * updates the data, shown from there up to 100. The menu opens only after both the timer has set
 * afterOneSec and an update callback has set canEnter, in either order.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import brabenia.wherami.common.init.InitHelper;
import brabenia.wherami.common.request.DataUpdater;
import brabenia.wherami.common.ui.widget.base.MyAlertTextDialog;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.PreferenceUtils;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class InitAndUpdateActivity extends Activity {
    /**
     * Bar value at the end of the package download; the update phase then starts from here.
     */
    private final static int MAX_DOWNLOAD_PROGRESS = 40;
    private final static int MAX_UPDATE_PROGRESS = 100;
    /**
     * Lower end of the phase in progress, which progressTranslateTo uses as its base. It is 0 at
     * start, 30 after InitHelper finishes, 40 after the download and 100 once the update ends.
     */
    private int currentProgress = 0;

    private View topImageView;
    private View belowImageView;
    private TextView description;
    private ProgressBar progressBar;
    private InitHelper initHelper;
    private DataUpdater dataUpdater;
    /**
     * Set by enterSite when the update finishes, fails or is not needed.
     */
    private boolean canEnter;
    /**
     * Set on the UI thread by the timer task one second after the first draw.
     */
    private boolean afterOneSec;
    /**
     * Holds the single delayed task scheduled in onPreDraw, which fires after 1000 ms.
     */
    private Timer oneMinTimer;

    /**
     * Both conditions must hold: the one-second delay has passed, and the update finished, failed
     * or was not needed. It is called from both paths, so either may happen first. A screen the
     * user has left enters nothing.
     */
    private void tryToEnterSite() {
        if (afterOneSec && canEnter && !isFinishing()) {
            // finish removes this screen, so pressing back in the menu does not return to it.
            finish();
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
        }
    }

    // Maps a 0..1 fraction onto the range from currentProgress up to the given target
    private int progressTranslateTo(int to, float percent) {
        // For example, with currentProgress 30, to 40 and percent 0.5, this gives 35. With
        // currentProgress 40, to 100 and percent 0.5, it gives 70.
        return (int)(percent * (to - currentProgress)) + currentProgress;
    }

    /**
     * Marks the data side ready. If the second has not yet passed, the timer task makes the later
     * tryToEnterSite call that opens the menu.
     */
    private void enterSite() {
        canEnter = true;
        tryToEnterSite();
    }

    public void download() {
        description.setText(LanguageController.getString("downloading"));
        // Redraws the bar at the current base before any progress callback arrives; the base is 30
        // when called from InitHelper's onFinish.
        progressBar.setProgress(currentProgress);
        // Progress, completion and failure come back through the DataUpdateListener built in
        // onCreate, whose completion callback chains into update.
        dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
    }

    public void update() {
        description.setText(LanguageController.getString("updating"));
        // Called either straight from downloadAndUpdate with base 30 or after a finished download
        // with base 40, so the bar continues from where the earlier phase stopped.
        progressBar.setProgress(currentProgress);
        dataUpdater.startUpdateData(SiteManager.getInstance().getCurrentSiteInfo());
    }

    public void downloadAndUpdate() {
        // Both branches end in update: when a download is needed it runs first, and its
        // onDownloadPkgFinished calls update.
        if (SiteManager.getInstance().getCurrentSiteInfo().isDownalodPkgNeeded(this)) {
            download();
        } else {
            update();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        oneMinTimer = new Timer();

        final View rootView = findViewById(android.R.id.content);
        topImageView = rootView.findViewById(R.id.top_part);
        belowImageView = rootView.findViewById(R.id.below_part);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        description = (TextView) rootView.findViewById(R.id.description);

        dataUpdater = new DataUpdater(this, new DataUpdater.DataUpdateListener() {
            // Built once per listener in the instance initializer and shown again on each download
            // failure. Retry restarts only the package download, from the same base; close
            // finishes the activity without opening the menu.
            private MyAlertTextDialog retryDownloadDialog = new MyAlertTextDialog(InitAndUpdateActivity.this);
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
                        finish();
                    }
                });
                retryDownloadDialog.setCancelable(false);
            }

            @Override
            public void onDownloadPkgBegin(SiteConfig siteConfig) {

            }

            @Override
            public void onDownloadPkgProgress(float progress, SiteConfig siteConfig) {
                // For example, with base 30 and progress 0.8 the bar shows 38.
                progressBar.setProgress(progressTranslateTo(MAX_DOWNLOAD_PROGRESS, progress));
            }

            @Override
            public void onDownloadPkgFinished(SiteConfig siteConfig) {
                // Stored under a key built from the site's key, so each site keeps its own
                // downloaded flag. The base then moves to 40, so the update maps onto 40 to 100.
                PreferenceUtils.saveBooleanValue(InitAndUpdateActivity.this, "package_dowloaded_" + siteConfig.key, true);
                currentProgress = MAX_DOWNLOAD_PROGRESS;
                update();
            }

            @Override
            public void onDownloadPkgFailed(Exception e, SiteConfig siteConfig) {
                // The base is left unchanged, so a retried download maps onto the same range
                // again.
                retryDownloadDialog.show();
            }

            @Override
            public void onUpdateDataBegin(SiteConfig siteConfig) {

            }

            @Override
            public void onUpdateDataFinished(SiteConfig siteConfig) {
                currentProgress = MAX_UPDATE_PROGRESS;
                description.setText(LanguageController.getString("update_success"));
                enterSite();
            }

            @Override
            public void onUpdateDataFailed(Exception e, SiteConfig siteConfig) {
                // A failed update does not block entry: the message appears both in the text and
                // as a toast, and the menu still opens.
                currentProgress = MAX_UPDATE_PROGRESS;
                description.setText(LanguageController.getString("update_fail"));
                Toast.makeText(InitAndUpdateActivity.this, LanguageController.getString("update_fail"), Toast.LENGTH_SHORT).show();
                enterSite();
            }

            @Override
            public void onUpdateProgress(float progress, SiteConfig siteConfig) {
                // For example, with base 40 and progress 0.99 the cast truncates 59.4 to 59, so
                // the bar shows 99.
                progressBar.setProgress(progressTranslateTo(MAX_UPDATE_PROGRESS, progress));
            }

            @Override
            public void onUpdateCancelListener(SiteConfig siteConfig) {

            }

            @Override
            public void onNoNeedToUpdate(SiteConfig siteConfig) {
                // Jumps the bar straight to 100 and clears the description, since no update text
                // applies.
                currentProgress = MAX_UPDATE_PROGRESS;
                progressBar.setProgress(currentProgress);
                description.setText(null);
                enterSite();
            }
        });



        initHelper = new InitHelper(this, "https://globals.sitehost.example/globals/dc_hosts",
            new InitHelper.OnInitHelperListener() {
                @Override
                public void onPaused() {

                }

                @Override
                public void onResume() {

                }

                @Override
                public void onFinish() {
                    // Order matters here: the configs are read before databases are opened for
                    // SiteManager's sites, and the current site is chosen from MetaData before
                    // downloadAndUpdate reads it.
                    SiteManager.getInstance().getAvailableConfigs(InitAndUpdateActivity.this);
                    DBFacade.initDBs(InitAndUpdateActivity.this, SiteManager.getInstance().getSites());
                    SiteManager.getInstance().setCurrentSite(MetaData.getSiteId());
                    // Initialization counts as the first 30 of the bar.
                    currentProgress = 30;
                    progressBar.setProgress(currentProgress);
                    downloadAndUpdate();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }
            }, new InitHelper.OnGeneralHandleErrorInUIListener() {
                // Both dialogs are built in the instance initializer. restartDialog's only button
                // finishes the activity. redownloadDialog's cancel button closes InitHelper and
                // finishes, while its OK button dismisses the dialog and lets InitHelper continue
                // through finishErrorHandling.
                private MyAlertTextDialog restartDialog = new MyAlertTextDialog(InitAndUpdateActivity.this);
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
                            finish();
                        }
                    }, null);
                    restartDialog.setCancelable(false);

                    redownloadDialog = new MyAlertTextDialog(InitAndUpdateActivity.this);
                    redownloadDialog.setTitle(LanguageController.getString("note"));
                    redownloadDialog.setMessage(LanguageController.getString("redownload"));
                    redownloadDialog.setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
                    redownloadDialog.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initHelper.close();
                            redownloadDialog.dismiss();
                            finish();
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
                    // An ErrorJob value without a case here shows no dialog.
                    switch (errorJob) {
                        case CLEAR_DATA:
                            restartDialog.show();
                            break;
                        case DOWNLOAD_NEW_SITE_CONFIG:
                            redownloadDialog.show();
                            break;
                    }
                }
            });

        rootView.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so this work runs once, just before the first draw, when the
                    // views already have the measured sizes that getBestNinePatch needs.
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                    NinePatchDrawable topBackground = NinePatchHelper.getBestNinePatch(getResources(), R.drawable.hc_background, topImageView.getWidth(), topImageView.getHeight());
                    NinePatchDrawable belowBackground = NinePatchHelper.getBestNinePatch(getResources(), R.drawable.oceanterminal_below, belowImageView.getWidth(), belowImageView.getHeight());
                    // View.setBackground exists from API 16; older versions use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= 16) {
                        topImageView.setBackground(topBackground);
                        belowImageView.setBackground(belowBackground);
                    }
                    else {
                        topImageView.setBackgroundDrawable(topBackground);
                        belowImageView.setBackgroundDrawable(belowBackground);
                    }
                    description.setText(LanguageController.getString("initializing"));
                    // The Timer runs its task on its own thread, so the flag is set and
                    // tryToEnterSite is called through runOnUiThread, where finish and
                    // startActivity belong. Scheduling it here means the menu opens no earlier
                    // than one second after the splash is first drawn.
                    oneMinTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    afterOneSec = true;
                                    tryToEnterSite();
                                }
                            });
                        }
                    }, 1000);

                    // Initialization starts only after the backgrounds are set and the timer is
                    // running; its callbacks drive every later step.
                    initHelper.execute();
                    // Returning true lets this first draw go ahead.
                    return true;
                }
            });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
