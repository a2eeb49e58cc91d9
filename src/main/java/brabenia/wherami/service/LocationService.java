/*
 * Bound Android service that talks to clients only through Messenger messages. IncomingHandler
 * dispatches on each request code, and replies go to the Messenger captured on REGISTER_SERVICE.
 * INIT_LOCATION_UTIL builds a LocationUtil for a site and wires its callbacks, which forward
 * location results and Wi-Fi and data-reading events to the client and sync positions through the
 * network module. Path requests run on worker threads that read siteName and the path finder under
 * a read lock, while initialization and onDestroy swap the util and site under the write lock.
 * Every reply calls mClient.send, so REGISTER_SERVICE must come first, and START_LOCATION needs a
 * prior INIT_LOCATION_UTIL.
 */
package brabenia.wherami.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import evrelio.LocationEngine;
import evrelio.application.SyncDataEvent;

import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.process.ILocationUtil;
import brabenia.wherami.lbs.process.LocationUtil;
import brabenia.wherami.lbs.utils.pathfinder.PathFinder;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.utils.ConstantValue;
import brabenia.wherami.utils.TestUtils;

public class LocationService extends Service {

  /**
   * Request codes matched against msg.what in IncomingHandler; a code with no case is ignored.
   */
  public final static int REGISTER_SERVICE = 0;
  public final static int START_LOCATION = 1;
  public final static int STOP_LOCATION = 2;
  public final static int SWITCH_FIX_MODE = 3;
  public final static int SWITCH_CONTINUE_MODE = 4;
  public final static int SET_MAP_NORTH_ORIENTATION = 5;
  public final static int INIT_LOCATION_UTIL = 6;
  public final static int GET_SHORTEST_PATH_BY_POLYGON = 7;
  public final static int STOP_SERVICE = 8;
  public final static int UPDATE_USER_ID = 9;
  public final static int START_UPLOAD_LOCATIONS = 10;
  public final static int STOP_UPLOAD_LOCATIONS = 11;
  public final static int SLOW_DOWN_WIFI_SCANNER = 12;
  public final static int SPEED_UP_WIFI_SCANNER = 13;
  private final static String TAG = "location_service";

  /**
   * Coordinates the path worker threads with teardown. Path queries hold the read side while they
   * check siteName and search. initLocationUtil and onDestroy take the write side, so a running
   * query finishes before the site changes or the path finder is released.
   */
  private ReentrantReadWriteLock lock;
  private Context mContext;
  /**
   * Set in initLocationUtil; path requests use it only after their siteName matches the loaded
   * site.
   */
  private PathFinder mPathFinder;

  //接收客戶端傳過來的訊息
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  //這個是服務端需要向主執行緒回覆的物件
  private Messenger mClient = null;
  /**
   * Replaced on each INIT_LOCATION_UTIL and null until the first one. START_LOCATION requires it
   * to be set.
   */
  private LocationUtil mLocationUtil = null;
  /**
   * startId from the most recent onStartCommand, passed to stopSelf on STOP_SERVICE.
   */
  private Integer mStartId = null;
  private String mMyUserId = null;
  /**
   * Last reported position. Each field is -1 when there is no fix: they are reset on STOP_LOCATION
   * and when a result arrives without an area or without points.
   */
  private int currentAreaId = -1;
  private float currentX = -1;
  private float currentY = -1;
  private String mLocationList = null;
  private int timeCounter = 0;
  private long firstTime = 0;
  /**
   * Site the current util was built for. A path request is answered only when its siteName equals
   * this value. onDestroy sets it to null, so later path requests match nothing.
   */
  private String siteName = "";

  //服務繫結後返回的實體
  @Override
  public IBinder onBind(Intent intent) {
    Log.v(TAG, "onBind");
    // Every bound client receives the same binder, so all requests arrive at the single
    // IncomingHandler.
    return mMessenger.getBinder();
  }

  @Override
  public void onCreate() {
    Log.v(TAG, "onCreate");
    super.onCreate();
    // Used to build the LocationUtil and to reach the application object when syncing positions.
    mContext = getBaseContext();
    // Created here, before any client can bind and send messages that use it.
    lock = new ReentrantReadWriteLock();
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "onDestroy");
    // Waits for any path query still holding the read lock before the util and the path finder are
    // torn down.
    lock.writeLock().lock();
    if (mLocationUtil != null) {
      mLocationUtil.destroy();
    }
    mLocationUtil = null;
    siteName = null;
    // Releases the shared PathFinder singleton that initLocationUtil obtained.
    PathFinder.getInstance().release();
    lock.writeLock().unlock();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Recorded so that STOP_SERVICE can stop this exact start request.
    mStartId = startId;
    Log.v(TAG, "onStartCommand startId:" + mStartId);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.v(TAG, "onUnbind");
    return super.onUnbind(intent);
  }

  //接收訊息處理類別
  //服務端接收從主Activity傳過來的訊息並處理
  private final class IncomingHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case REGISTER_SERVICE:
        // replyTo becomes the single reply target. A later REGISTER_SERVICE replaces it, so only
        // the most recently registered client gets replies.
        mClient = msg.replyTo;
        sendMsgToMainThisServiceRegister();
        break;
      case START_LOCATION:
        // startLocation runs on its own thread so that the handler can keep taking messages while
        // it works.
        new Thread(new Runnable() {
          @Override
          public void run() {
            Log.v(TAG, "get start localization msg");
            mLocationUtil.startLocation();
            Log.v(TAG, "start localization finish");
          }
        }).start();
        break;
      case STOP_LOCATION:
        Log.v(TAG, "stop localization");
        if (mLocationUtil != null) {
          // Stops only a running util. The position fields reset only when a util exists.
          if (mLocationUtil.isStarted()) mLocationUtil.stopLocation();

          currentAreaId = -1;
          currentX = -1;
          currentY = -1;
        }
        break;
      case INIT_LOCATION_UTIL:
        Log.v(TAG, "get init locationUtil msg");
        Bundle data = msg.getData();
        // Runs on the handler thread, so later messages wait until setup ends. The client gets
        // MSG_INIT_LOCUTIL_FINISHED from inside, then MSG_INIT_LOCATION_UTIL_FINISHED.
        initLocationUtil(data.getString("siteName"));
        Log.v(TAG, "init locationUtil finish");
        sendMsgToMainInitLocationUtilFinish();
        break;
      case UPDATE_USER_ID:
        mMyUserId = msg.getData().getString("userId");
        break;
      case GET_SHORTEST_PATH_BY_POLYGON: {
        Log.v(TAG, "find Path");
        // Read before the thread starts, because the Looper recycles the Message once
        // handleMessage returns.
        final Bundle requestData = msg.getData();
        new Thread(new Runnable() {
          @Override
          public void run() {
            Log.v(TAG, "start thread find Path");
            Message resMsg = Message.obtain();
            Bundle data = new Bundle();
            // Each side pairs an area id with a float array whose first two entries are x and y.
            Location src = new Location(requestData.getInt("srcAreaId"), requestData.getFloatArray("src"));
            Location dest = new Location(requestData.getInt("destAreaId"), requestData.getFloatArray("dest"));
            // Each filter defaults to true when the client omits its key.
            boolean includeLift = requestData.getBoolean("includeLift", true);
            boolean includeEsca = requestData.getBoolean("includeEsca", true);
            boolean includeStair = requestData.getBoolean("includeStair", true);
            boolean disablePass = requestData.getBoolean("disablePass", true);
            boolean normalPass = requestData.getBoolean("normalPass", true);


            String requestSiteName = requestData.getString("siteName", null);
            Pair<Pair<ArrayList<Location>, Float>, LBSRegion> path = null;

            // Held across the check and the search, so siteName and the path finder cannot change
            // mid-query.
            lock.readLock().lock();
            try {
            // A request whose siteName differs from the loaded site leaves path null and receives
            // the empty reply below, as does a search that returns null.
            if (siteName != null && siteName.equals(requestSiteName))
              path = mPathFinder.findShortestPathAndSrcNearestRegion(src, dest, null, includeLift, includeEsca, includeStair,
                      disablePass, normalPass);
            } finally {
              lock.readLock().unlock();
            }

            Log.v(TAG, "finish thread find Path");
            if (path == null) {
              // MSG_GET_SHORTEST_PATH_BY_POLYGON_SUCCESS answers both outcomes. Here the path is
              // empty and no distance is included.
              resMsg.what = ConstantValue.MSG_GET_SHORTEST_PATH_BY_POLYGON_SUCCESS;
              data.putString("path", "");
              // clientId is echoed so the client can match this reply to its request.
              data.putInt("clientId", requestData.getInt("clientId"));
              resMsg.setData(data);
              try {
                mClient.send(resMsg);
              } catch (RemoteException e) {
                e.printStackTrace();
              }
              return;
            }

            // path.first holds the stops and total distance; path.second is the region nearest the
            // source.
            ArrayList<Location> list = path.first.first;
            LBSRegion nearestRegion = path.second;
            String locations = "";
            // Encodes each stop as areaId,x,y and joins stops with ';'. For example, two stops in
            // area 3 give "3,1.5,2.0;3,4.0,6.0".
            for (int i = 0; i < list.size(); i++) {
              locations += list.get(i).areaId + "," + list.get(i).pts[0] + "," + list.get(i).pts[1];
              if (i != list.size() - 1) {
                locations += ";";
              }
            }
            Log.d("rockpath", locations);

            data.putString("path", locations);
            // Sends the polygon of the region nearest the source as its toString form.
            data.putString("polygon", nearestRegion.getPolygon().toString());
            // Total distance reported by the path finder, sent only on this non-empty branch.
            data.putFloat("distance", path.first.second);
            data.putInt("clientId", requestData.getInt("clientId"));
            resMsg.what = ConstantValue.MSG_GET_SHORTEST_PATH_BY_POLYGON_SUCCESS;
            resMsg.setData(data);
            try {
              mClient.send(resMsg);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
        }).start();
        break;
      }
      case SLOW_DOWN_WIFI_SCANNER: {
        new Thread(new Runnable() {
          @Override
          public void run() {
            Log.v(TAG, "SLOW_DOWN_WIFI_SCANNER");
            if (mLocationUtil != null && mLocationUtil.getWifiScanner() != null) mLocationUtil.isStarted();
          }
        }).start();
        break;
      }
      case SPEED_UP_WIFI_SCANNER: {
        new Thread(new Runnable() {
          @Override
          public void run() {
            Log.v(TAG, "SPEED_UP_WIFI_SCANNER");
            if (mLocationUtil != null && mLocationUtil.getWifiScanner() != null) mLocationUtil.isStarted();
          }
        }).start();
        break;
      }
      case STOP_UPLOAD_LOCATIONS:
        break;
      case START_UPLOAD_LOCATIONS: {
        break;
      }
      case SWITCH_CONTINUE_MODE:
        break;
      case SWITCH_FIX_MODE:
        break;
      case STOP_SERVICE:
        Log.v(TAG, "get stop service msg. startId:" + String.valueOf(mStartId));
        // stopSelf with the latest startId stops the started state. The service is destroyed once
        // no client remains bound.
        stopSelf(mStartId);
        break;
      }
    }
  }

  /**
   * Stops and destroys any existing util under the write lock and records the site. It then builds
   * and wires a new util and finally sends MSG_INIT_LOCUTIL_FINISHED.
   */
  private void initLocationUtil(String siteName) {
    // Only the teardown and the siteName update hold the write lock; the new util is created after
    // unlocking.
    lock.writeLock().lock();
    if (mLocationUtil != null) {
      if (mLocationUtil.isStarted()) mLocationUtil.stopLocation();
      // Stopped before destroy whenever it is running, so no scan continues on the discarded util.
      mLocationUtil.destroy();
    }
    // Assigned under the write lock, so a path query sees either the old site or the new one,
    // never a half-done change.
    this.siteName = siteName;
    lock.writeLock().unlock();
    mLocationUtil = new LocationUtil(mContext, siteName, DataPath.getAppDirectory() + "/wherami");
    mLocationUtil.setOnGetLocationResultListener(new ILocationUtil.OnGetLocationResultListener() {

      @Override
      public void onGetLocationResult(String areaId, PointF[] point, Float[] radius, String type) {
        // areaId arrives as a string and is parsed with Integer.valueOf. A null area is stored as
        // -1.
        currentAreaId = (areaId != null ? Integer.valueOf(areaId) : -1);
        // Only the first point becomes the current position; the full list is still sent to the
        // client below.
        if (point != null && point.length > 0) {
          currentX = point[0].x;
          currentY = point[0].y;
        } else {
          currentX = -1;
          currentY = -1;
        }
        Log.v("location", String.format("area: %s, x: %s, y: %s", currentAreaId, currentX, currentY));

        Log.v("location", "rannnrannnrann" + currentAreaId);
        Log.v("location", "rannnrannnrann" + currentX);
        Log.v("location", "rannnrannnrann" + currentY);

        ((MyApplication)mContext.getApplicationContext()).getNetworkModule().syncDataToServer(new LocationEngine.Location(currentAreaId, currentX, currentY), SyncDataEvent.ON_LOCATION_UPDATED_EVENT, "");

        // MSG_GET_LOCATION_RESULT sends pointCount and per-point keys x0, y0, radius0 and so on.
        // When areaId is set, point must be non-null and radius at least as long.
        Message msg = Message.obtain();
        Bundle data = new Bundle();

        // With a null areaId only area=null is sent, with no pointCount, point keys or symbol.
        if (areaId != null) {
          data.putString("area", areaId);
          data.putInt("pointCount", point.length);
          for (int i = 0; i < point.length; i++) {
            data.putFloat("x" + i, point[i].x);
            data.putFloat("y" + i, point[i].y);
            data.putFloat("radius" + i, radius[i]);

          }
          // symbol carries the result type string given by the util.
          data.putString("symbol", type);
        } else {
          data.putString("area", null);
        }

        msg.what = ConstantValue.MSG_GET_LOCATION_RESULT;
        msg.setData(data);
        try {
          mClient.send(msg);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    });
    mLocationUtil.setOnWifiNotEnabledWhenStartScanningListener(new ILocationUtil.OnWifiNotEnabledWhenStartScanningListener() {

      @Override
      public void onWifiNotEnabledWhenScanning(WifiManager wifiManager) {
        Message msg = Message.obtain();
        // MSG_WIFI_DISABLED_WHEN_START_SCANNING tells the client Wi-Fi was off when scanning
        // started.
        msg.what = ConstantValue.MSG_WIFI_DISABLED_WHEN_START_SCANNING;
        try {
          mClient.send(msg);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    });

    mLocationUtil.setOnWifiDisabledWhenScanningListener(new ILocationUtil.OnWifiDisabledWhenScanning() {
      @Override
      public void onWifiDisable() {
        Message msg = Message.obtain();
        // MSG_WIFI_DISABLED_WHEN_SCANNING tells the client Wi-Fi was turned off during scanning.
        msg.what = ConstantValue.MSG_WIFI_DISABLED_WHEN_SCANNING;
        try {
          mClient.send(msg);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    });
    mLocationUtil.setOnReadingDataBeginListener(new ILocationUtil.OnReadingDataBeginListener() {

      @Override
      public void onReadingDataBegin() {
        Message msg = Message.obtain();
        // MSG_ALGORITHM_DATA_READ_BEGIN tells the client data reading has begun.
        msg.what = ConstantValue.MSG_ALGORITHM_DATA_READ_BEGIN;
        try {
          mClient.send(msg);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    });
    mLocationUtil.setOnInitFinishedListener(new ILocationUtil.OnInitFinishedListener() {
      @Override
      public void onInitFinishedListener() {
        // In test mode only, saves the regions of the site this util was built for on a separate
        // thread.
        if (ConstantValue.isTest) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              TestUtils.saveRegions(siteName);
            }
          }).start();
        }
      }
    });

    // Takes the shared PathFinder singleton, which onDestroy later releases.
    mPathFinder = PathFinder.getInstance();
    Message msg = Message.obtain();
    msg.what = ConstantValue.MSG_INIT_LOCUTIL_FINISHED;
    try {
      mClient.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  //向Activity發送消息，通知Activity，Service裝載並初始化完成
  private void sendMsgToMainThisServiceRegister() {
    Message msg = Message.obtain();
    // MSG_LOCATION_SERVICE_REGISTERED confirms registration to the client.
    msg.what = ConstantValue.MSG_LOCATION_SERVICE_REGISTERED;
    try {
      mClient.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Called by the handler right after initLocationUtil returns.
   */
  private void sendMsgToMainInitLocationUtilFinish() {
    Message msg = Message.obtain();
    // MSG_INIT_LOCATION_UTIL_FINISHED reports init finished and always follows the
    // MSG_INIT_LOCUTIL_FINISHED sent from initLocationUtil.
    msg.what = ConstantValue.MSG_INIT_LOCATION_UTIL_FINISHED;
    try {
      mClient.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

}
