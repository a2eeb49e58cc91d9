/*
 * Runs a startup screen that initialises site data, downloads the current site's package if it
 * needs one, updates its data, then opens MainActivity. InitHelper runs first; its onFinish picks
 * the current site and hands off to DataUpdater, whose callbacks chain download into update. The
 * shared currentProgress marks where each phase starts on the progress bar: init fills to 10,
 * download to 40 and update to 100. MainActivity opens only once both the one-second timer and an
 * update outcome have arrived, and whichever comes second triggers it on the UI thread. Dialogs
 * handle init errors, download failure and the back key.
 */
package brabenia.wherami.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import brabenia.wherami.common.init.InitHelper;
import brabenia.wherami.common.request.DataUpdater;
import brabenia.wherami.common.ui.widget.base.MyAlertTextDialog;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.MetaData;

import garnenia.FavouriteUtil;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewInitAndUpdateActivityDemo extends Activity {
    /**
     * Progress values where each phase ends: init stops at 10, package download at 40 and data
     * update at 100.
     */
    private static final int MAX_INIT_PROGRESS = 10;
    private static final int MAX_DOWNLOAD_PROGRESS = 40;
    private static final int MAX_UPDATE_PROGRESS = 100;
    private String siteConfigFileUrl = "https://globals.mapsvendor.example/globals/dc_hosts";

    private ProgressBar progressBar;
    private MyAlertTextDialog restartDialog, exitDialog, redownloadDialog;
    private MyAlertTextDialog retryDownloadDialog;
    private android.widget.TextView description;
    private DataUpdater dataUpdater;
    private InitHelper initHelper;
    private int currentProgress = 0; // 本次一开始设置的初始进度，用于控制更新进度永远不能小于这个进度
    private Timer oneMinTimer;
    /**
     * Two gates for leaving the screen, both written only on the UI thread: afterOneSec is set by
     * the one-second timer and canEnter by an update outcome.
     */
    private boolean afterOneSec, canEnter;
    private boolean isActivityClosed;

    /**
     * Maps a phase fraction p onto the bar from currentProgress up to the given end value. For
     * example, with currentProgress 10, to 40 and p 0.5, it gives (int)(0.5 * 30) + 10 = 25.
     */
    private int progressTranslateTo(int to, float p) {
        return (int) (p * (to - currentProgress)) + currentProgress;
    }

    /**
     * Called by both gates, so it runs after each of them fires, but it acts only when both flags
     * are true. In practice that means the call from whichever gate arrives last.
     */
    private void tryToEnterSiteOnUI() {
        // 下面都是对UI的操作
        if (afterOneSec && canEnter) {
            SiteManager.getInstance().getCurrentSiteData().requestInstantSearch();
            FavouriteUtil.init();

            // hold on 0.5s
            final Timer enterTimer = new Timer();
            // Waits 500 ms on a timer thread, then finishes this screen and starts MainActivity on
            // the UI thread. The timer cancels itself inside its task so its thread ends after
            // this one run.
            enterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    enterTimer.cancel();
                    NewInitAndUpdateActivityDemo.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (NewInitAndUpdateActivityDemo.this.isActivityClosed)
                                return; // 用户可能已通过退出对话框关闭了页面
                            NewInitAndUpdateActivityDemo.this.finish();
                            ActivityUtils.startActivityWithoutTransition(NewInitAndUpdateActivityDemo.this,
                                    new Intent(NewInitAndUpdateActivityDemo.this, MainActivity.class));
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Update callbacks call this, and they may arrive off the UI thread. The hop makes canEnter
     * get set on the same thread that sets afterOneSec and reads both flags.
     */
    private void enterSite() {
        // 从init或update跳到进入首页，这是进入首页的【入口】
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                canEnter = true;
                tryToEnterSiteOnUI();
            }
        });
    }

    private void startDownload() {
        // The value is copied into a final local so the UI runnable shows the progress as it was
        // at this call, even if currentProgress changes before the runnable runs.
        final int finalCurrentProgress = currentProgress;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                description.setText(LanguageController.getString("downloading"));
                progressBar.setProgress(finalCurrentProgress);
            }
        });
        // When the download succeeds, onDownloadPkgFinished moves currentProgress to 40 and calls
        // startUpdate. When it fails, onDownloadPkgFailed shows the retry dialog.
        dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
    }

    private void startUpdate() {
        final int finalCurrentProgress = currentProgress;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                description.setText(LanguageController.getString("updating"));
                progressBar.setProgress(finalCurrentProgress);
            }
        });
        dataUpdater.startUpdateData(SiteManager.getInstance().getCurrentSiteInfo());
    }

    private void downloadAndUpdate() {
        // Reads the current site info, so this must run only after onFinish has called
        // setCurrentSite.
        if (SiteManager.getInstance().getCurrentSiteInfo().isDownalodPkgNeeded(this)) {
            // 下载包然后再自动更新
            startDownload();
        } else {
            // 直接更新
            startUpdate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.new_activity_init);

        oneMinTimer = new Timer();

        // -------- 自适应屏幕 BEGIN --------
        View root = findViewById(android.R.id.content);
        View belowPart = root.findViewById(R.id.below_part);
        // Copies the existing params and adds horizontal margins that scale with screen width. The
        // base is 20 px on a 542 px wide screen, so a 1084 px screen gives Math.round(1084 * 20 /
        // 542f) = 40 px on each side.
        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(belowPart.getLayoutParams());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int originalMpBelowLogo = 20, horizontalMargin = Math.round(metrics.widthPixels * originalMpBelowLogo / 542f);
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        belowPart.setLayoutParams(layoutParams);
        // -------- 自适应屏幕  END  --------

        progressBar = (ProgressBar) root.findViewById(brabenia.mapviewapi.R.id.progress_bar);
        description = (android.widget.TextView) root.findViewById(brabenia.mapviewapi.R.id.description);

        createExitDialog();
        // The listener's instance initializer builds the retry dialog while the listener is being
        // constructed. That happens before DataUpdater exists, so the dialog is ready before
        // onDownloadPkgFailed can show it.
        dataUpdater = new DataUpdater(this, new DataUpdater.DataUpdateListener() {
            {
                createRetryDialog();
            }

            @Override
            public void onUpdateDataBegin(SiteConfig siteConfig) {

            }

            @Override
            public void onDownloadPkgBegin(SiteConfig siteConfig) {

            }

            @Override
            public void onDownloadPkgProgress(final float progress, SiteConfig siteConfig) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Download progress runs from the post-init value, 10, up to 40.
                        progressBar.setProgress(progressTranslateTo(MAX_DOWNLOAD_PROGRESS, progress));
                    }
                });
            }

            @Override
            public void onDownloadPkgFinished(SiteConfig siteConfig) {
                // 记录该site的包已下载
                PreferenceUtils.saveBooleanValue(NewInitAndUpdateActivityDemo.this, "package_dowloaded_" + siteConfig.key, true);
                // This is raised to 40 before startUpdate copies it, so the update phase fills
                // from 40 to 100. For example, update progress 0.5 shows (int)(0.5 * 60) + 40 =
                // 70.
                currentProgress = MAX_DOWNLOAD_PROGRESS;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(MAX_DOWNLOAD_PROGRESS);
                    }
                });
                startUpdate();
            }

            @Override
            public void onDownloadPkgFailed(Exception e, SiteConfig siteConfig) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retryDownloadDialog.show();
                    }
                });
            }

            @Override
            public void onUpdateProgress(final float progress, SiteConfig siteConfig) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update progress runs from currentProgress to 100. That start is 10 when
                        // no download was needed and 40 after a download.
                        progressBar.setProgress(progressTranslateTo(MAX_UPDATE_PROGRESS, progress));
                    }
                });
            }

            @Override
            public void onUpdateDataFinished(SiteConfig siteConfig) {
                // Success, failure and no-update all fill the bar and call enterSite, so an update
                // failure still leads on to MainActivity once the one-second gate has also passed.
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("update_success"));
                    }
                });
                // 进行一定延时后enter site
                enterSite();
            }

            @Override
            public void onUpdateDataFailed(Exception e, SiteConfig siteConfig) {
                // A failed update shows the update_fail text but otherwise follows the same path
                // as success.
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("update_fail"));
                    }
                });
                // 进行一定延时后enter site
                enterSite();
            }

            @Override
            public void onNoNeedToUpdate(SiteConfig siteConfig) {
                currentProgress = MAX_UPDATE_PROGRESS;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(MAX_UPDATE_PROGRESS);
                        description.setText(LanguageController.getString("no_update"));
                    }
                });
                // 进行一定延时后enter site
                enterSite();
            }

            @Override
            public void onUpdateCancelListener(SiteConfig siteConfig) {

            }
        });
        // init之后直接更新
        initHelper = new InitHelper(this, siteConfigFileUrl, new InitHelper.OnInitHelperListener() {
            @Override
            public void onResume() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        description.setText(LanguageController.getString("initializing"));
                    }
                });
            }

            @Override
            public void onFinish() {
                // The order matters. Configs are loaded first, then databases are set up for the
                // resulting sites, then the current site is chosen from MetaData. Only after that
                // can downloadAndUpdate read the current site info.
                SiteManager.getInstance().getAvailableConfigs(NewInitAndUpdateActivityDemo.this);
                DBFacade.initDBs(NewInitAndUpdateActivityDemo.this, SiteManager.getInstance().getSites());
                SiteManager.getInstance().setCurrentSite(MetaData.getSiteId());
                // 设定init完成后的初始progress，之后的下载、更新进度从此开始递增
                currentProgress = MAX_INIT_PROGRESS;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(MAX_INIT_PROGRESS);
                    }
                });
                // init之后直接更新
                downloadAndUpdate();
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {

            }
        }, new InitHelper.OnGeneralHandleErrorInUIListener() {
            {
                // This initializer creates the restart and redownload dialogs before InitHelper
                // can report an error job.
                createRestartAndReDownloadDialog();
            }

            @Override
            public void execute(InitHelper.ErrorJob job) {
                // Only these two jobs show a dialog; any other ErrorJob value does nothing here.
                switch (job) {
                    case DOWNLOAD_NEW_SITE_CONFIG:
                        redownloadDialog.show();
                        break;
                    case CLEAR_DATA:
                        restartDialog.show();
                        break;
                }
            }
        });

        // Fires after 1000 ms and opens the afterOneSec gate, so the screen stays up at least one
        // second even if the update finishes sooner.
        oneMinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterOneSec = true;
                        tryToEnterSiteOnUI();
                    }
                });
            }
        }, 1000);

        // The initializing text is set before execute starts the init work; the listener's
        // onResume sets the same text again later.
        description.setText(LanguageController.getString("initializing"));
        initHelper.execute();
    }

    /**
     * restartDialog has only a close button, which finishes the screen. It is not cancelable, so
     * the user has to press that button.
     */
    private void createRestartAndReDownloadDialog() {
        // clean data restart
        restartDialog = new MyAlertTextDialog(this);
        restartDialog.setTitle(LanguageController.getString("note"));
        restartDialog.setMessage(LanguageController.getString("clean_data_error"));
        restartDialog.hideRightButton();
        restartDialog.setButtonTexts(LanguageController.getString("close"), null);
        restartDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartDialog.dismiss();
                NewInitAndUpdateActivityDemo.this.finish();
            }
        }, null);
        restartDialog.setCancelable(false);

        // confirm download redirect
        redownloadDialog = new MyAlertTextDialog(this);
        redownloadDialog.setTitle(LanguageController.getString("note"));
        redownloadDialog.setMessage(LanguageController.getString("redownload"));
        redownloadDialog.setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
        // The left button, labelled cancel, closes initHelper and finishes the screen. The right
        // button, labelled OK, calls finishErrorHandling so InitHelper can go on with its error
        // handling.
        redownloadDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewInitAndUpdateActivityDemo.this.initHelper.close();
                redownloadDialog.dismiss();
                NewInitAndUpdateActivityDemo.this.finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redownloadDialog.dismiss();
                initHelper.finishErrorHandling();
            }
        });
        // Making it non-cancelable forces a choice, so initHelper is never left waiting without
        // either finishErrorHandling or close.
        redownloadDialog.setCancelable(false);
    }

    /**
     * Retry restarts only the package download with the current site. currentProgress is still the
     * post-init value, so the download bar starts again from 10.
     */
    private void createRetryDialog() {
        retryDownloadDialog = new MyAlertTextDialog(this);
        retryDownloadDialog.setTitle(LanguageController.getString("note"));
        retryDownloadDialog.setMessage(LanguageController.getString("download_fail"));
        retryDownloadDialog.setButtonTexts(LanguageController.getString("retry"), LanguageController.getString("close"));
        retryDownloadDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryDownloadDialog.dismiss();
                // This calls startDownloadPkg directly rather than startDownload, so the
                // description text and the bar are left as they were when the download failed.
                dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryDownloadDialog.dismiss();
                NewInitAndUpdateActivityDemo.this.finish();
            }
        });
        retryDownloadDialog.setCancelable(false);
    }

    /**
     * The left button, OK, confirms exit; the right button, cancel, just dismisses the dialog and
     * the startup work carries on.
     */
    private void createExitDialog() {
        exitDialog = new MyAlertTextDialog(this);
        exitDialog.setTitle(LanguageController.getString("note"));
        exitDialog.setMessage(LanguageController.getString("dialog_info_exit"));
        exitDialog.setButtonTexts(LanguageController.getString("dialog_ok"), LanguageController.getString("dialog_cancel"));
        exitDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                // The flag is set before finish so that an enter timer already scheduled by
                // tryToEnterSiteOnUI sees it and does not open MainActivity after the user has
                // left.
                isActivityClosed = true;
                NewInitAndUpdateActivityDemo.this.finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }

    /**
     * Pressing back asks for confirmation through the exit dialog instead of closing the screen at
     * once.
     */
    public void onBackPressed() {
        exitDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the one-second timer stops its task from touching the UI after the screen has
        // been destroyed.
        oneMinTimer.cancel();
        super.onDestroy();
    }
}
