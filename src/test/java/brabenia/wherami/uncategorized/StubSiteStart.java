/*
 * Runs the start job's site work directly, without the start screens, against the stub server, and
 * stops at each asynchronous step until it ends. The steps are: fetch the host list, read the site
 * configs, open a database per site, select the site from MetaData, download its package, update
 * its tables, then init favourites. A failure reported by either the download or the update is
 * rethrown to the caller. facility then reads one facility through the current site's data, and it
 * also blocks until its callback delivers.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import brabenia.wherami.common.init.InitHelper;
import brabenia.wherami.common.request.DataUpdater;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.DataRequest;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.PreferenceUtils;

import garnenia.FavouriteUtil;
import garnenia.SiteManager;

/**
 * Test helper: the start job's site work against the stub server, through the app's own start
 * classes in the order NewInitAndUpdateActivity runs them (site list, databases, current site,
 * site package, table update, favourites), leaving the site as the start job leaves it.
 */
final class StubSiteStart {
    private StubSiteStart() {
    }

    static void start(Context context) throws Exception {
        StartFlow.newProcess();
        // nor the preferences file of an earlier test's app
        PreferenceUtils.reset();

        final InitHelper initHelper = new InitHelper(context, "https://globals.datacenter.example/globals/dc_hosts");
        initHelper.execute();
        // The site list and databases below are read only once InitHelper reports it has finished.
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return initHelper.isFinished();
            }
        });
        SiteManager.getInstance().getAvailableConfigs(context);
        // Databases are opened for every site before the current site is set from MetaData's site
        // id.
        DBFacade.initDBs(context, SiteManager.getInstance().getSites());
        SiteManager.getInstance().setCurrentSite(MetaData.getSiteId());

        final Context app = context.getApplicationContext();
        // Counted down once by whichever outcome arrives first: no update needed, download failed,
        // update failed, update finished or cancelled. A finished download does not count down; it
        // chains into the table update instead.
        final CountDownLatch updated = new CountDownLatch(1);
        final AtomicReference<Exception> failure = new AtomicReference<>();
        // A one-element array lets the listener reach the updater it is being passed to, since a
        // local could not be assigned before the listener exists.
        final DataUpdater[] updater = new DataUpdater[1];
        updater[0] = new DataUpdater(context, new DataUpdater.DataUpdateListener() {
            public void onNoNeedToUpdate(SiteConfig site) {
                updated.countDown();
            }

            public void onDownloadPkgBegin(SiteConfig site) {
            }

            public void onDownloadPkgFailed(Exception e, SiteConfig site) {
                failure.set(e);
                updated.countDown();
            }

            public void onDownloadPkgProgress(float progress, SiteConfig site) {
            }

            public void onDownloadPkgFinished(SiteConfig site) {
                // Records the package as downloaded under the preference key the code writes, then
                // starts the table update for the same site. The latch therefore waits on the
                // update's outcome.
                PreferenceUtils.saveBooleanValue(app, "package_dowloaded_" + site.key, true);
                updater[0].startUpdateData(site);
            }

            public void onUpdateDataBegin(SiteConfig site) {
            }

            public void onUpdateProgress(float progress, SiteConfig site) {
            }

            public void onUpdateDataFailed(Exception e, SiteConfig site) {
                failure.set(e);
                updated.countDown();
            }

            public void onUpdateDataFinished(SiteConfig site) {
                updated.countDown();
            }

            public void onUpdateCancelListener(SiteConfig site) {
                updated.countDown();
            }
        });
        // The download is started for the site selected above; the await below polls the latch
        // from the test thread.
        updater[0].startDownloadPkg(SiteManager.getInstance().getCurrentSiteInfo());
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return updated.getCount() == 0;
            }
        });
        // An exception kept by either failure callback is thrown here, on the caller's thread,
        // after the wait.
        if (failure.get() != null) {
            throw failure.get();
        }
        // Favourites are set up last, once the site's data is in place.
        FavouriteUtil.init();
    }

    /** The facility with this id, as the site's data hands it to the screens. */
    static Facility facility(int id) throws Exception {
        // searchFacilities is given a one-id array and hands its list to the callback. The await
        // waits for that list, and the first element is returned; an empty list would make get(0)
        // throw.
        final AtomicReference<List<Facility>> found = new AtomicReference<>();
        SiteManager.getInstance().getCurrentSiteData().searchFacilities(new int[]{id}, new DataRequest<List<Facility>>() {
            public void onResult(List<Facility> result) {
                found.set(result);
            }
        });
        StartFlow.await(new Callable<Boolean>() {
            public Boolean call() {
                return found.get() != null;
            }
        });
        return found.get().get(0);
    }
}
