/*
 * Runs the splash screen, which either closes the app or prepares it and moves on to MainActivity.
 * onCreate decides which path to take. An intent carrying a "from" extra, unless relaunched from
 * history, means exit, and the app's processes are killed after sustainingTime; if MainActivity
 * has already started, the screen jumps straight there. Otherwise a worker thread checks the APK
 * version and either shows an update dialog or, on the UI thread, builds an InitHelper and starts
 * a timer. The timer and InitHelper's onFinish share waitForInitFinish, so the jump happens once
 * the delay has passed and init has completed.
 */
package brabenia.wherami.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.init.InitHelper;
import brabenia.wherami.common.ui.widget.base.MyAlertTextDialog;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.utils.APKVersionCheck;

import wherami.oceanterminal.R;

public class FlashActivity extends Activity
{
    /**
     * True when this launch is meant to close the app; set once in onCreate.
     */
    private boolean exitApp;
    /**
     * Holds whichever timer is pending, the exit timer or the delayed jump; the dialog buttons
     * cancel it before finishing.
     */
    private Timer mTimer;
    /**
     * 12000 ms, or 12 s, used both as the minimum splash time and as the delay before exit.
     */
    private static final int sustainingTime = 12000;
    private InitHelper initHelper;
    /**
     * Set by the timer task when the delay ends before init does; onFinish then performs the jump.
     */
    private boolean waitForInitFinish = false;
    /**
     * Each dialog is created on first use in the error handler and reused for later errors of the
     * same kind.
     */
    MyAlertTextDialog restartDialog, redownloadDialog;

    /**
     * Empty body, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {

    }

    /**
     * Called from the version-check thread; InitHelper and the timer must be created on the UI
     * thread.
     */
    private void startNormalActivity()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                createNormalActivity();
            }
        });
    }

    /**
     * initHelper is assigned before the timer is scheduled, so the timer's task always finds it
     * set.
     */
    private void createNormalActivity()
    {
        initHelper = new InitHelper(this, "https://config.example/globals/dc_hosts", new InitHelper.OnInitHelperListener() {
            @Override
            public void onStop()
            {
            }

            @Override
            public void onStart()
            {
            }

            @Override
            public void onResume()
            {
            }

            @Override
            public void onPaused()
            {
            }

            @Override
            public void onFinish()
            {
                WheramiApplication app = (WheramiApplication) getApplication();
                app.initconfig();
                app.initDB();
                if (waitForInitFinish)
                    jumpToMainActivity();
            }
        }, new InitHelper.OnGeneralHandleErrorInUIListener() {
            @Override
            public void execute(InitHelper.ErrorJob job)
            {
                // Only the two jobs below show a dialog; any other value passes through the switch
                // with no action.
                switch (job)
                {
                    case DOWNLOAD_NEW_SITE_CONFIG:
                        if (redownloadDialog == null)
                        {
                            redownloadDialog = new MyAlertTextDialog(FlashActivity.this);
                            redownloadDialog.setTitle(LanguageController.getString("note"));
                            redownloadDialog.setMessage(LanguageController.getString("redownload"));
                            redownloadDialog.setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
                            redownloadDialog.setButtonClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v)
                                {
                                    // Cancelling stops the pending delayed jump, so the finished
                                    // screen does not start MainActivity afterwards.
                                    mTimer.cancel();
                                    initHelper.close();
                                    redownloadDialog.dismiss();
                                    FlashActivity.this.finish();
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v)
                                {
                                    // Leaves the timer running, so the delayed jump still happens
                                    // once init reports finished.
                                    redownloadDialog.dismiss();
                                    initHelper.finishErrorHandling();
                                }
                            });
                            redownloadDialog.setCancelable(false);
                        }
                        redownloadDialog.show();
                        break;
                    case CLEAR_DATA:
                        if (restartDialog == null)
                        {
                            restartDialog = new MyAlertTextDialog(FlashActivity.this);
                            restartDialog.setTitle(LanguageController.getString("note"));
                            restartDialog.setMessage(LanguageController.getString("clean_data_error"));
                            // A single Close button; its click cancels the timer and ends the
                            // screen without closing initHelper.
                            restartDialog.hideRightButton();
                            restartDialog.setButtonTexts(LanguageController.getString("close"), null);
                            restartDialog.setButtonClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v)
                                {
                                    mTimer.cancel();
                                    restartDialog.dismiss();
                                    FlashActivity.this.finish();
                                }
                            }, null);
                            restartDialog.setCancelable(false);
                        }
                        restartDialog.show();
                        break;

                }
            }
        });
        // The timer starts before init runs, so the 12 s count runs alongside init.
        autoToMainActivity(sustainingTime);
        initHelper.execute();
    }

    /**
     * The version check runs off the UI thread, and each branch moves back onto it through
     * runOnUiThread.
     */
    private void startAPKVersionCheck()
    {
        new Thread(new Runnable() {
            public void run()
            {
                if (APKVersionCheck.isNeedToUpdate(getApplicationContext()))
                {

                    Log.d("version_check", "apk need to be updated");
                    // show alert dialog of not having newest version
                    startUpdateAlertDialog();
                } else
                {
                    Log.d("version_check", "no apk update");
                    startNormalActivity();
                }
            }
        }).start();

    }

    /**
     * Start to show a alert dialog having the information of new version.
     */
    private void startUpdateAlertDialog()
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                // Not cancelable, so the user must pick one of the two buttons, and both end the
                // app's processes.
                final AlertDialog dialog = new AlertDialog.Builder(FlashActivity.this).create();
                dialog.setCancelable(false);

                Log.d("lang", Locale.getDefault().getLanguage());
                dialog.setTitle(R.string.apk_update_title);
                dialog.setMessage(getResources().getString(R.string.apk_update_msg));

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.apk_update_yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Opens the download link in whichever app handles it, and then the app's
                        // processes are killed.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APKVersionCheck.getDownloadLink()));
                        startActivity(intent);
                        Global.killAllProcess(FlashActivity.this);
                        finish();
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.apk_update_no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        Global.killAllProcess(FlashActivity.this);
                        finish();
                    }
                });
                dialog.show();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("devlog", "FlashActivity onCreate");
        // A launch from history never exits. Otherwise any "from" value other than -1 marks an
        // exit launch, while a value of -1 or a missing extra gives false.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            exitApp = false;
        else
        {
            exitApp = getIntent().getIntExtra("from", -1) != -1;
        }

        // When MainActivity has already started and this is not an exit launch, the splash layout
        // is skipped entirely.
        if (WheramiApplication.mainActivityStarted && !exitApp)
        {
            jumpToMainActivity();
            return;
        }
        setContentView(R.layout.activity_flash);
        setBackground();

        // The exit path shows the splash for 12 s and then kills the processes; no version check
        // or init runs.
        if (exitApp)
        {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    Global.killAllProcess(FlashActivity.this);
                    FlashActivity.this.finish();
                }
            }, sustainingTime);
        } else
        {
            startAPKVersionCheck();
        }

    }

    /**
     * timeMSec is the delay before the check, and mTimer is replaced by the new timer.
     */
    private void autoToMainActivity(int timeMSec)
    {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // Runs on the Timer thread and hands the check to the UI thread, where onFinish
                // also runs. If init is not done yet, the flag hands the jump over to onFinish.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (initHelper.isFinished())
                            jumpToMainActivity();
                        else
                            waitForInitFinish = true;
                    }
                });
            }
        }, timeMSec);
    }

    /**
     * Starts MainActivity with a fade-in and finishes the splash, so back does not return to it.
     */
    private void jumpToMainActivity()
    {

        Intent mainIntent = new Intent(FlashActivity.this, MainActivity.class);
        FlashActivity.this.startActivity(mainIntent);
        overridePendingTransition(brabenia.mapviewapi.R.anim.alpha_enter, brabenia.mapviewapi.R.anim.normal);
        FlashActivity.this.finish();
    }

    /**
     * Reads a drawable id from the application's "flash_bg" manifest meta-data and shows it in the
     * background image; only a missing package is caught.
     */
    private void setBackground()
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            int resId = (Integer) bundle.get("flash_bg");
            ImageView bkImage = (ImageView) FlashActivity.this.findViewById(R.id.adImage);
            bkImage.setImageResource(resId);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
