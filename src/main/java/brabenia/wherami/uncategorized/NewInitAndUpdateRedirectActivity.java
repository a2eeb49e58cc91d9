/*
 * Runs app start-up for an incoming link, then forwards the link to a shared facility or location.
 * After a data-collection agreement check, InitHelper initialises, the current site is chosen, and
 * DataUpdater downloads the site package if needed and then updates the data. Meanwhile the
 * progress bar jumps to 30 when initialisation ends, fills up to 40 during the download and up to
 * 100 during the update. Entering the site needs two flags: one set by a one-second timer and one
 * set when the update stage ends. Whichever comes last calls tryToEnterSite, which parses the
 * link's data string. It then opens the read-only map at a point, or searches for the facility and
 * opens its detail screen.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.FavouriteUtil;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewInitAndUpdateRedirectActivity extends Activity {
    /**
     * Download progress fills the band from 30, set when initialisation ends, up to 40; the update
     * then fills from the value reached up to 100.
     */
    private final static int MAX_DOWNLOAD_PROGRESS = 40;
    private final static int MAX_UPDATE_PROGRESS = 100;

    private ProgressBar progressBar;
    private TextView description;
    private InitHelper initHelper;
    private DataUpdater dataUpdater;

    private Timer oneMinTimer;
    /**
     * Lower end of the band the next progressTranslateTo call scales from; it is raised to 30, 40
     * and 100 as stages finish and is never changed by the progress callbacks themselves.
     */
    private int currentProgress = 0;

    /**
     * Set by the one-second timer; together with canEnter, set when the update stage ends, it
     * gates tryToEnterSite so the redirect goes ahead only once both are true.
     */
    private boolean afterOneSec;
    private boolean canEnter;

    private String mCurrentLanguage;
    private SiteData siteData;
    private SiteConfig siteInfo;

    /**
     * Filled from the link by resolveData and parseParam; each stays null when the link lacks it
     * or its value does not parse.
     */
    private Integer siteId;
    private String action;
    private Integer facilityId;
    private Integer areaId;
    private Float x;
    private Float y;

    // Maps a 0..1 fraction onto the range between the current progress and maxProgress
    private int progressTranslateTo(int maxProgress, float percent) {
        // With currentProgress 30, maxProgress 40 and percent 0.5 this gives 0.5 * 10 + 30 = 35;
        // with base 40, max 100 and 0.25 it gives 15 + 40 = 55.
        return (int) (percent * (maxProgress - currentProgress)) + currentProgress;
    }

    private void tryToEnterSite() {
        // Whichever of the timer and enterSite comes second gets past this check, and isFinishing
        // stops a redirect once the activity is already closing.
        if (!afterOneSec || !canEnter || isFinishing()) {
            return;
        }
        FavouriteUtil.init();
        siteData = SiteManager.getInstance().getCurrentSiteData();
        siteInfo = SiteManager.getInstance().getCurrentSiteInfo();

        mCurrentLanguage = LanguageController.getLanguage();

        // A link with a facilityId goes on to the facility search, and a shareLocation link with
        // an area but no facility opens its point on the read-only map. Any other link returns
        // here, and the screen stays open.
        if (!resolveData(getIntent()) || facilityId == null && areaId == null) {
            return;
        }
        // Reaching here with no facilityId means areaId is set, and resolveData only accepts that
        // for shareLocation, where x and y are non-null, so unboxing them below cannot fail; for
        // ?action=shareLocation&areaId=3&x=1.5&y=2 the map opens area 3 at (1.5, 2).
        if (facilityId == null) {
            // As for a facility, localization and the compass start for the map's route button.
            if (!getIntent().getBooleanExtra("restartAutoFollowTimer", false)) {
                // When the extra restartAutoFollowTimer is true this start-up is skipped;
                // otherwise the location service, localization for the current site's key and the
                // compass listener all start.
                NewLocationServiceController.getInstance().startService(getApplicationContext());
                NewLocationServiceController.getInstance().initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
                NewLocationServiceController.getInstance().startLocalization();

                NewCompassManager.setContext(this);
                NewCompassManager.getInstance().registerCompassListener();
            }
            // Finishing before the map starts keeps this screen from being returned to from the
            // map.
            finish();
            Intent i = new Intent(this, NewReadOnlyMapActivity.class);
            i.putExtra(NewReadOnlyMapActivity.BUNDLE_TYPE, NewReadOnlyMapActivity.BUNDLE_LOCATION);
            i.putExtra(NewReadOnlyMapActivity.BUNDLE_LOCATION, new Location(areaId, new float[]{x, y}));
            ActivityUtils.startActivityWithoutTransition(this, i);
            return;
        }

        // Searches for just the one id; the result arrives through onSearchFinish.
        siteData.searchFacilities(new int[]{facilityId}, new DataRequest<List<Facility>>() {
            @Override
            public void onResult(List<Facility> data) {
                onSearchFinish(data);
            }
        });
    }

    private boolean resolveData(Intent intent) {
        String data = intent.getDataString();

        if (data == null) {
            return false;
        }

        String[] segments = data.split("/");

        if (segments.length < 5) {
            return false;
        }

        try {
            siteId = new Integer(segments[4]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        // The query starts after the first "?" anywhere in the string.
        int startParamsIndex = data.indexOf("?");

        if (startParamsIndex == -1) {
            return false;
        }
        String query = data.substring(startParamsIndex + 1);

        if (query == null || query.equals("")) {
            return false;
        }

        String[] queryArgs = query.split("&");

        // A single argument is refused, so a link needs action plus at least one more parameter.
        if (queryArgs == null || queryArgs.length < 2) {
            return false;
        }

        for (int i = 0; i < queryArgs.length; i++) {
            // Pairs without "=" or with an empty value are skipped; with more than one "=", only
            // the text between the first and second is used.
            String[] q = queryArgs[i].split("=");
            if (q == null || q.length < 2) {
                continue;
            }
            // A repeated key is parsed again, so its last parsable value wins.
            parseParam(q[0], q[1]);
        }

        // Type: Facility
        if ("shareFacility".equals(action) && facilityId != null && siteId != null) {
            return true;
        }

        // Type: Search Coordinate
        if ("shareLocation".equals(action) && siteId != null && x != null && y != null) {
            return true;
        }

        // Any other action, or one missing its required values, is refused; areaId is not required
        // here, so a shareLocation link without it passes but then stops in tryToEnterSite.
        return false;
    }

    /**
     * Stores a known key's value; an unknown key is ignored, and a value that fails to parse is
     * logged and leaves the field as it was.
     */
    private void parseParam(String key, String value) {
        try {
            if ("action".equals(key)) {
                action = value;
            } else if ("facilityId".equals(key)) {
                facilityId = new Integer(value);
            } else if ("areaId".equals(key)) {
                areaId = new Integer(value);
            } else if ("x".equals(key)) {
                x = new Float(value);
            } else if ("y".equals(key)) {
                y = new Float(value);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result shows an "Error" toast and closes, an empty list just closes, and otherwise
     * the first facility opens in the detail screen set to localize on the read-only map; screen
     * changes go through runOnUiThread so they run on the UI thread whichever thread delivers the
     * result.
     */
    private void onSearchFinish(List<Facility> data) {
        if (data == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Toast.makeText(NewInitAndUpdateRedirectActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }
        if (data.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

            return;
        }

        // The same restartAutoFollowTimer check as the location path; this part runs on the thread
        // that delivered the result, before any switch to the UI thread.
        if (!getIntent().getBooleanExtra("restartAutoFollowTimer", false)) {
            NewLocationServiceController.getInstance().startService(getApplicationContext());
            NewLocationServiceController.getInstance().initLocalization(SiteManager.getInstance().getCurrentSiteInfo().key);
            NewLocationServiceController.getInstance().startLocalization();

            NewCompassManager.setContext(NewInitAndUpdateRedirectActivity.this);
            NewCompassManager.getInstance().registerCompassListener();
        }

        // Only the first match is used.
        final Facility f = data.get(0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();

                Intent i = new Intent(NewInitAndUpdateRedirectActivity.this, NewDirectoryFacilityDetailActivity.class);
                i.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_FACILITY, f);
                i.putExtra(NewDirectoryFacilityDetailActivity.BUNDLE_LOCALIZE_TO, PlaceDetailAdapterInterface.TargetActivity.READ_ONLY_MAP);
                ActivityUtils.startActivityWithoutTransition(NewInitAndUpdateRedirectActivity.this, i);
            }
        });
    }

    private void enterSite() {
        // Called when the update stage ends in any way, finished, failed or not needed; it marks
        // the data stage done and tries the redirect, which still waits for the one-second timer.
        progressBar.setProgress(currentProgress);

        canEnter = true;
        tryToEnterSite();
    }

    public void download() {
        description.setText(LanguageController.getString("downloading"));
        progressBar.setProgress(currentProgress);
        // The outcome comes back through the DataUpdater listener set up in onCreate, which on
        // success moves on to update().
        dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
    }

    public void update() {
        description.setText(LanguageController.getString("updating"));
        progressBar.setProgress(currentProgress);
        dataUpdater.startUpdateData(SiteManager.getInstance().getCurrentSiteInfo());
    }

    public void downloadAndUpdate() {
        // A package is downloaded only when the site config says it is needed; otherwise the
        // update runs straight from the 30 mark.
        if (SiteManager.getInstance().getCurrentSiteInfo().isDownalodPkgNeeded(this)) {
            download();
        } else {
            update();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.new_activity_init);


        // check if user allowed this app to collect data
        if (!PreferenceUtils.getBooleanValue(getApplicationContext(), NewInfoActivity.DECLARE_ACTION_RECORD, false)) {
            // Without the agreement, the agreement screen opens and none of the set-up below runs,
            // so oneMinTimer stays null, which onDestroy checks for.
            finish();

            Intent i = new Intent(this, NewInfoActivity.class);
            i.putExtra(NewInfoActivity.WEB_LINK_KEY, LanguageController.getString("declare_statement_link"));
            i.putExtra(NewInfoActivity.INFO_TYPE, NewInfoActivity.InfoType.ASK_AGREEMENT);
            ActivityUtils.startActivityWithoutTransition(this, i);
            return;
        }


        oneMinTimer = new Timer();

        View view = findViewById(android.R.id.content);

        View belowPart = view.findViewById(R.id.below_part);

        // Copies the current width and height into LinearLayout params so that side margins can be
        // set.
        LinearLayout.LayoutParams belowPartParam = new LinearLayout.LayoutParams(belowPart.getLayoutParams());

        // Side margins scale with screen width at 20 per 542 pixels; a 1084-pixel-wide screen gets
        // round(40.0) = 40 pixels on each side.
        int margin = Math.round(getResources().getDisplayMetrics().widthPixels * 20.0f / 542.0f);

        belowPartParam.setMargins(margin, 0, margin, 0);


        belowPart.setLayoutParams(belowPartParam);


        progressBar = (ProgressBar) view.findViewById(brabenia.mapviewapi.R.id.progress_bar);
        description = (TextView) view.findViewById(brabenia.mapviewapi.R.id.description);

        dataUpdater = new DataUpdater(this, new DataUpdater.DataUpdateListener() {
            // Built once for this listener and reused for every download failure; it is not
            // cancelable, so the user must choose Retry, which restarts the package download, or
            // Close, which ends the activity.
            private MyAlertTextDialog retryDownloadDialog = new MyAlertTextDialog(NewInitAndUpdateRedirectActivity.this);

            {
                retryDownloadDialog.setTitle(LanguageController.getString("note"));
                retryDownloadDialog.setMessage(LanguageController.getString("download_fail"));
                retryDownloadDialog.setButtonTexts(LanguageController.getString("retry"), LanguageController.getString("close"));
                retryDownloadDialog.setButtonClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                retryDownloadDialog.dismiss();
                                dataUpdater.startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                retryDownloadDialog.dismiss();
                                finish();
                            }
                        });
                retryDownloadDialog.setCancelable(false);
            }

            @Override
            public void onDownloadPkgBegin(SiteConfig info) {
                // nothing
            }

            @Override
            public void onDownloadPkgFailed(Exception e, SiteConfig info) {
                retryDownloadDialog.show();
            }

            @Override
            public void onDownloadPkgProgress(float percent, SiteConfig info) {
                // Download fractions map into the band from currentProgress, 30, up to 40.
                progressBar.setProgress(progressTranslateTo(MAX_DOWNLOAD_PROGRESS, percent));
            }

            @Override
            public void onDownloadPkgFinished(SiteConfig info) {
                // Records that this site's package is on the device, under a key made from the
                // site key.
                PreferenceUtils.saveBooleanValue(NewInitAndUpdateRedirectActivity.this, "package_dowloaded_" + info.key, true);

                // Raising the base to 40 before update() makes the update band start where the
                // download ended.
                currentProgress = MAX_DOWNLOAD_PROGRESS;
                progressBar.setProgress(currentProgress);

                update();
            }

            @Override
            public void onNoNeedToUpdate(SiteConfig info) {
                currentProgress = MAX_UPDATE_PROGRESS;
                progressBar.setProgress(currentProgress);

                enterSite();
            }

            @Override
            public void onUpdateDataBegin(SiteConfig info) {
                // nothing
            }

            @Override
            public void onUpdateProgress(float percent, SiteConfig info) {
                // From a base of 40 a fraction of 0.25 shows 55; when no download took place the
                // base is 30 and the same fraction shows 47.
                progressBar.setProgress(progressTranslateTo(MAX_UPDATE_PROGRESS, percent));
            }

            @Override
            public void onUpdateDataFailed(Exception e, SiteConfig info) {
                // A failed update still enters the site, after showing the failure text and a
                // toast.
                currentProgress = MAX_UPDATE_PROGRESS;
                progressBar.setProgress(currentProgress);

                description.setText(LanguageController.getString("update_fail"));

                Toast.makeText(NewInitAndUpdateRedirectActivity.this, LanguageController.getString("update_fail"), Toast.LENGTH_SHORT).show();

                enterSite();
            }

            @Override
            public void onUpdateDataFinished(SiteConfig info) {
                currentProgress = MAX_UPDATE_PROGRESS;
                progressBar.setProgress(currentProgress);
                description.setText(LanguageController.getString("update_success"));

                enterSite();
            }

            @Override
            public void onUpdateCancelListener(SiteConfig info) {
                // nothing
            }
        });
        // InitHelper drives initialisation: onFinish starts the site data stage, and the error
        // listener asks the user how to go on.
        initHelper = new InitHelper(this, "https://globals.sitehost.example/globals/dc_hosts", new InitHelper.OnInitHelperListener() {
            @Override
            public void onStart() {
                // do nothing
            }

            @Override
            public void onResume() {
                description.setText(LanguageController.getString("initializing"));
            }

            @Override
            public void onPaused() {
                // do nothing
            }

            @Override
            public void onStop() {
                // do nothing
            }

            @Override
            public void onFinish() {
                SiteManager.getInstance().getAvailableConfigs(NewInitAndUpdateRedirectActivity.this);         // get available sites
                DBFacade.initDBs(NewInitAndUpdateRedirectActivity.this, SiteManager.getInstance().getSites()); // init DBFacade
                SiteManager.getInstance().setCurrentSite(MetaData.getSiteId());                               // set the current site id based on what's in MetaData

                // The bar jumps to 30 once initialisation ends; download and update fill the rest.
                currentProgress = 30;
                progressBar.setProgress(currentProgress);

                downloadAndUpdate();                                    // download or update the site
            }
        }, new InitHelper.OnGeneralHandleErrorInUIListener() {
            // The two dialogs match the two error jobs: after CLEAR_DATA the user can only close
            // the activity, after DOWNLOAD_NEW_SITE_CONFIG the user can stop or continue.
            private MyAlertTextDialog restartDialog = new MyAlertTextDialog(NewInitAndUpdateRedirectActivity.this);
            private MyAlertTextDialog redownloadDialog;

            {
                restartDialog.setTitle(LanguageController.getString("note"));
                restartDialog.setMessage(LanguageController.getString("clean_data_error"));
                restartDialog.hideRightButton();
                restartDialog.setButtonTexts(LanguageController.getString("close"), null);
                restartDialog.setButtonClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                restartDialog.dismiss();
                                finish();
                            }
                        },
                        null);
                restartDialog.setCancelable(false);

                redownloadDialog = new MyAlertTextDialog(NewInitAndUpdateRedirectActivity.this);
                redownloadDialog.setTitle(LanguageController.getString("note"));
                redownloadDialog.setMessage(LanguageController.getString("redownload"));
                redownloadDialog.setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
                // The first button closes InitHelper and then the activity; the second hands
                // control back to InitHelper through finishErrorHandling.
                redownloadDialog.setButtonClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                initHelper.close();
                                redownloadDialog.dismiss();
                                finish();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                redownloadDialog.dismiss();
                                initHelper.finishErrorHandling();
                            }
                        }
                );
                redownloadDialog.setCancelable(false);
            }

            @Override
            public void execute(InitHelper.ErrorJob job) {
                // Any other ErrorJob value shows no dialog here.
                switch (job) {
                    case CLEAR_DATA:
                        restartDialog.show();
                        break;
                    case DOWNLOAD_NEW_SITE_CONFIG:
                        redownloadDialog.show();
                        break;
                }
            }
        });

        description.setText(LanguageController.getString("initializing"));

        // The task runs on the Timer's own thread, so the flag change and tryToEnterSite are
        // posted to the UI thread; without this task the redirect would never happen, even after
        // the data is ready.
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

        // Started after the timer is scheduled, so the one-second wait runs alongside
        // initialisation.
        initHelper.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate ended early for the agreement screen; cancel keeps a still-pending
        // one-second task from calling tryToEnterSite after destruction.
        if (oneMinTimer != null) {
            oneMinTimer.cancel();
        }
        super.onDestroy();
    }
}
