/*
 * Sets up app-wide services when the process starts: global helpers, data paths, metadata,
 * language, HTTP with an SSL context built from a bundled keystore, and an image loader that
 * downloads through HttpHelper. It also creates the NetworkModule and registers a location engine
 * on it. A lifecycle callback counts started activities, so wifi scanning speeds up when the first
 * one becomes visible and slows down when the last one stops. The static pair onActivityHidden and
 * onActivityRestore lets activities save the site key and, after the process is recreated, rebuild
 * sites, databases, favourites, location and compass once per process.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.PostURL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import evrelio.LocationEngine;
import evrelio.application.di.NetworkModule;

import brabenia.compass.core.NewCompassManager;
import brabenia.wherami.common.application.BaseApplication;
import brabenia.wherami.common.http.HttpHelper;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.DataPath;

import garnenia.FavouriteUtil;
import garnenia.SiteManager;

public class MyApplication extends BaseApplication {
  private static final String PREV_SITE_KEY = "Site Key";
  /**
   * Static, so it starts false for each new process; the first onActivityRestore sets it and later
   * recreated activities skip the rebuild.
   */
  private static boolean mRestored;
  private LocationEngine locationEngine;
  private boolean mBounded;
  private NetworkModule networkModule;

  public NetworkModule getNetworkModule() {
    return networkModule;
  }

  public void setNetworkModule(NetworkModule networkModule) {
    this.networkModule = networkModule;
  }

  /**
   * Writes the key under PREV_SITE_KEY, the same key onActivityRestore reads back from the
   * restored bundle.
   */
  public static void onActivityHidden(Bundle bundle, String key) {
    bundle.putString(PREV_SITE_KEY, key);
  }

  /**
   * Order matters: configs are loaded before the databases are opened for those sites, the current
   * site is set before its data is used, and localization is initialised with the previous key
   * before it is started.
   */
  public static void onActivityRestore(Context context, Bundle bundle) {
    if(mRestored) {
      return;
    }
    mRestored = true;
    // Bundle.getString gives null when the key was never saved, and that null goes straight to
    // initLocalization.
    String prevSiteKey = bundle.getString(PREV_SITE_KEY);
    SiteManager.getInstance().getAvailableConfigs(context);
    DBFacade.initDBs(context, SiteManager.getInstance().getSites());
    SiteManager.getInstance().setCurrentSite(MetaData.getSiteId());
    SiteManager.getInstance().getCurrentSiteData().requestInstantSearch();
    FavouriteUtil.init();
    NewLocationServiceController nlsc = NewLocationServiceController.getInstance();
    nlsc.startService(context);
    nlsc.initLocalization(prevSiteKey);
    nlsc.startLocalization();

    // The context is handed to NewCompassManager before its instance registers the compass
    // listener.
    NewCompassManager.setContext(context);
    NewCompassManager.getInstance().registerCompassListener();
  }

  /**
   * Counts activities between onActivityStarted and onActivityStopped; lifecycle callbacks run on
   * the main thread, so the plain int is updated from one thread.
   */
  private int numRunningActivities = 0;
  @Override
  public void onCreate() {
    super.onCreate();
    Log.e("my", "application onCreate");
    TypefaceUtil.overrideFont(this, "SERIF", "fonts/TRY.TTC");
    Global.init(this);
    DataPath.initAppDirectory(this);
    MetaData.init(this);
    LanguageController.setContext(this);
    FavouriteUtil.setContext(this);
    // HTTP setup runs before the image loader is configured, and the loader's fetch callback uses
    // HttpHelper.
    initHttpRequest();
    initImageLoader();
      networkModule = new NetworkModule(this);
      // Registers the location engine under the name "loc".
      networkModule.registerLocationEngine("loc");

      // Speed up the wifi scanner while any activity is visible, slow it down otherwise
      registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          }

          @Override
          public void onActivityStarted(Activity activity) {
              numRunningActivities++;
              // Only the 0 to 1 step speeds up scanning: if A is started (1), then A opens B, B
              // starts (2) and A stops (1), and the count never reaches 0 in between.
              if(numRunningActivities == 1) {
                  try {
                      NewLocationServiceController.getInstance().speedUpWifiScanner();
                      Log.d("MyApplication", "onActivityStarted: " + "speedUpWifiScanner");
                  } catch (Exception e) {

                  }
              }
          }

          @Override
          public void onActivityResumed(Activity activity) {
              // Runs on every resume, whatever the count.
              try {
                  NewLocationServiceController.getInstance().speedUpWifiScanner();
                  Log.d("MyApplication", "onActivityStarted: " + "speedUpWifiScanner");
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }

          @Override
          public void onActivityPaused(Activity activity) {

          }

          @Override
          public void onActivityStopped(Activity activity) {
              numRunningActivities--;
              // Reaching 0 means no started activity is left, so scanning is slowed.
              if(numRunningActivities == 0) {
                  try {
                      NewLocationServiceController.getInstance().slowDownWifiScanner();
                      Log.d("MyApplication", "onActivityStopped: +" + "slowDownWifiScanner");
                  } catch (Exception e) {

                  }
              }
          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

          }

          @Override
          public void onActivityDestroyed(Activity activity) {

          }
      });
  }

  /**
   * Loads a BKS keystore from assets and passes it to HttpHelper.initSSLContext; any failure is
   * printed and startup goes on without that call, and the finally block always closes the asset
   * stream.
   */
  public void initHttpRequest() {
    RequestFacade.init(this);
    InputStream keyStore = null;
    try {
      keyStore = getAssets().open("myKeystore.bks");
      KeyStore ks = KeyStore.getInstance("BKS");
      ks.load(keyStore, "mysecret".toCharArray());
      HttpHelper.initSSLContext(ks);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (CertificateException e) {
      e.printStackTrace();
    } finally {
      // keyStore stays null when opening the asset threw, so there is nothing to close.
      if (keyStore != null) {
        try {
          keyStore.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void initImageLoader() {
    ImageLoader.getInstance().setOnGetRemoteImageListener(new ImageLoader.OnGetRemoteImageListener() {
      @Override
      public File onGetRemoteImage(final BitmapInfo bitmapInfo) throws IOException {
        HttpHelper helper = new HttpHelper();
        if(bitmapInfo.location instanceof GetURL) {
          GetURL url = ((GetURL)bitmapInfo.location);
          return helper.getFileByGet(url.url, url.getParams, null);
        } else if(bitmapInfo.location instanceof PostURL) {
          PostURL url = (PostURL) bitmapInfo.location;
          return helper.getFileByPost(url.url, url.getParams, url.postBody, null);
        }
        return null;
      }
    });
  }

}
