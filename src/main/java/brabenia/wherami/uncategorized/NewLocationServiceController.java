/*
 * Process-wide singleton that talks to LocationService over Messenger IPC. startService binds the
 * service; onServiceConnected registers a reply messenger and then sends every request queued
 * while unbound. Each request method builds a Message and either sends it or queues it, under the
 * controller's lock. Replies reach a main-thread handler: location fixes are stored in
 * currentLocation, path results complete the Future that matches the request's clientId, and
 * lifecycle and Wi-Fi events are passed to the registered listeners.
 */
package brabenia.wherami.uncategorized;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.util.Pair;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import evrelio.application.SyncDataEvent;

import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.datatype.Polygon;
import brabenia.wherami.service.LocationService;
import brabenia.wherami.utils.ConstantValue;

public class NewLocationServiceController {

	/**
	 * Called from the main-thread reply handler, and only when a listener has been set.
	 */
	public interface LifeCycleListener {
		public void onServiceDestroied();
		public void onInitLocationUtilFinish();
		public void onInitFinished();
		public void onDataReadBegin();
		public void onLocationServiceRegistered();
	}

	public interface OnWifiDisableListener{
		public void onWifiDisable();
	}


	/**
	 * Sends the first entry of the singleton's stored location, not the argument, to the server as
	 * a location-updated event through the application's network module.
	 */
	private void doSyncProcess(List<UserLocation> currentLocation){
		MyApplication app = (MyApplication) context.getApplicationContext();

		app.getNetworkModule().syncDataToServer(
				NewLocationServiceController.getInstance().getCurrentLocation().get(0),
				SyncDataEvent.ON_LOCATION_UPDATED_EVENT,
				null
				);
	}

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile NewLocationServiceController instance = null;
	/**
	 * Written by the main-thread handler and read from other callers, hence volatile. It is null
	 * when the last reply had no area or no points.
	 */
	private volatile List<UserLocation> currentLocation;
	private ServiceConnection locationServiceConnection;
	private ScheduledExecutorService executor;
	private boolean is5SecTimerUp = false;


	/**
	 * Builds the reply handler and the connection object; nothing is bound until startService
	 * runs.
	 */
	private NewLocationServiceController() {
		initService();
	}

	/**
	 * The class lock is taken only while no instance exists, and the null check is repeated inside
	 * it.
	 */
	public static NewLocationServiceController getInstance() {
		if (instance == null) {
			synchronized (NewLocationServiceController.class) {
				if (instance == null) {
					instance = new NewLocationServiceController();
				}
			}
		}
		return instance;
	}

	public List<UserLocation> getCurrentLocation() {
		return this.currentLocation;
	}

	private String site;

	private Messenger localMessnenger;
	private Messenger remoteMessenger;

	/**
	 * Futures waiting for path replies, keyed by the clientId sent with each request.
	 */
	private SparseArray<Future<Path>> pathCalculationResultObservers = new SparseArray<Future<Path>>();
	/**
	 * The next clientId. It starts at Integer.MIN_VALUE and grows by one per request, so ids go
	 * MIN_VALUE, MIN_VALUE+1, and so on.
	 */
	private Integer availablePathId = Integer.MIN_VALUE;
	/**
	 * Requests made while no service is bound. They are sent in call order once the connection is
	 * up.
	 */
	private ArrayList<Message> pendingMessages = new ArrayList<Message>();

	private void initService() {
		// used to get response message
		localMessnenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle b;
				switch (msg.what) {
				case ConstantValue.MSG_GET_LOCATION_RESULT: // location update
					List<UserLocation> locs = parseLocation(msg);
					Log.e("rock_test", "locs size = "+(locs == null? "null":locs.size()));
					// A missing area or zero points yields null: there is no fix.
					if (locs == null || locs.size() == 0) {
						locs = null;
					}
					currentLocation = locs;
					break;
				case ConstantValue.MSG_GET_SHORTEST_PATH_BY_POLYGON_SUCCESS: // path search result
					b = msg.getData();
					int pathId = b.getInt("clientId");
					// A reply with no waiting future is still logged, and its id is removed.
					Future<Path> pathObserver = pathCalculationResultObservers.get(pathId);
					if(pathObserver != null){
						Pair<Pair<List<Location>, Float>, Polygon> result = parsePath(b);
						Path pathResult;
						if(result == null){
							// An empty encoded path still completes the future, with a Path whose
							// parts are both null.
							pathResult = new Path(null,null);
						}else{
							pathResult = new Path(result.first, result.second);
						}
						pathObserver.setData(pathResult);
					}
					Log.d("bbbccc", "handleMessage: path finding success"+pathId);
					pathCalculationResultObservers.remove(pathId);
					break;
				case ConstantValue.MSG_WIFI_DISABLED_WHEN_START_SCANNING:
					if(mOnWifiDisableListener!=null){
					mOnWifiDisableListener.onWifiDisable();
					}
					break;
				case ConstantValue.MSG_LOCATION_SERVICE_DESTROYED:
					if (mLifeCycleListener != null) {
						mLifeCycleListener.onServiceDestroied();
					}
					break;
				case ConstantValue.MSG_INIT_LOCUTIL_FINISHED:
					if (mLifeCycleListener != null) {
						mLifeCycleListener.onInitFinished();
					}
					break;
				case ConstantValue.MSG_ALGORITHM_DATA_READ_BEGIN:
					if (mLifeCycleListener != null) {
						mLifeCycleListener.onDataReadBegin();
					}
					break;
				case ConstantValue.MSG_INIT_LOCATION_UTIL_FINISHED:
					if (mLifeCycleListener != null) {
						mLifeCycleListener.onInitLocationUtilFinish();
					}
					break;
				case ConstantValue.MSG_WIFI_DISABLED_WHEN_SCANNING:
					if (mOnWifiDisableListener != null) {
						mOnWifiDisableListener.onWifiDisable();
					}
					break;
				case ConstantValue.MSG_LOCATION_SERVICE_REGISTERED:
					if (mLifeCycleListener != null) {
						mLifeCycleListener.onLocationServiceRegistered();
					}
					break;
				}
			}
		});

		locationServiceConnection = new ServiceConnection() {
			// Called when the connection with the service is established
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Holds the same monitor as the synchronized request methods. A request therefore
				// either lands in pendingMessages before the flush or sees remoteMessenger set,
				// and none is left queued.
				synchronized (NewLocationServiceController.this) {
					Log.v("location_service", "onServiceConnected");
					remoteMessenger = new Messenger(service);
					// subscribe to the service's replies
					Message msg = Message.obtain(null, LocationService.REGISTER_SERVICE);
					msg.replyTo = localMessnenger;
					try {
						remoteMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					for(Message message: pendingMessages){
						try {
							remoteMessenger.send(message);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					pendingMessages.clear();
				}
			}

			// Called when the connection with the service disconnects unexpectedly
			public void onServiceDisconnected(ComponentName className) {
				Log.v("location_service", "onServiceDisconnected");
				// From here on, requests are queued again until a new connection arrives.
				remoteMessenger = null;
			}
		};
	}

	public boolean isServiceConnected(){
		return remoteMessenger!=null;
	}

	private WeakReference<Context> mAddedApplication;

	/**
	 * Drops any earlier binding, then binds with auto-create. The weak reference records that a
	 * binding exists for stopService.
	 */
	public void startService(Context context) {
		Context applicationContext = context.getApplicationContext();
		stopService(applicationContext);
		mAddedApplication = new WeakReference<Context>(applicationContext);

		applicationContext.bindService(new Intent(applicationContext, LocationService.class),
				locationServiceConnection, Context.BIND_AUTO_CREATE
				| Context.BIND_ADJUST_WITH_ACTIVITY);
		// Keeps the caller's context as given; doSyncProcess gets the application from it.
		this.context = context;
	}
	private Context context;

	public void stopService(Context context) {
		context = context.getApplicationContext();
		// Unbinds only when startService recorded a binding and its context is still reachable.
		if (mAddedApplication != null && mAddedApplication.get() != null) {
			context.unbindService(locationServiceConnection);
		}
		mAddedApplication = null;
	}

	public void reset() {
		// Only clears the static reference, so the next getInstance builds a new controller; this
		// object's binding and listeners are not touched.
		instance = null;
	}

	public synchronized String getSite() {
		return site;
	}

	public synchronized void initLocalization(String site) {
		Log.e("bbbccc", "initLocalization: "+ site);
		this.site = site;

		// Stores the site for later path requests and asks the service to set up localization for
		// it.
		Message m = new Message();
		m.what = LocationService.INIT_LOCATION_UTIL;
		Bundle b = new Bundle();
		b.putString("siteName", site);
		m.setData(b);
		if(remoteMessenger==null){
			pendingMessages.add(m);
		}else {
			try {
				remoteMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private OnWifiDisableListener mOnWifiDisableListener;

	
	
	/**
	 * Uses the same send-or-queue pattern as the other requests; queued requests keep their call
	 * order.
	 */
	public synchronized void startLocalization() {
		Message m = new Message();
		m.what = LocationService.START_LOCATION;
		if(remoteMessenger==null){
			pendingMessages.add(m);
		}else {
			try {
				remoteMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void speedUpWifiScanner() {
		Message m = new Message();
		m.what = LocationService.SPEED_UP_WIFI_SCANNER;
		if(remoteMessenger==null){
			pendingMessages.add(m);
		}else {
			try {
				remoteMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void slowDownWifiScanner() {
		Message m = new Message();
		m.what = LocationService.SLOW_DOWN_WIFI_SCANNER;
		if(remoteMessenger==null){
			pendingMessages.add(m);
		}else {
			try {
				remoteMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void stopLocalization() {
		Message m = new Message();
		m.what = LocationService.STOP_LOCATION;
		if(remoteMessenger==null){
			pendingMessages.add(m);
		}else {
			try {
				remoteMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized Future<Path> searchPath(Location src, Location dest, boolean includeLift,
			boolean includeEsca,boolean includeStair, boolean includeDisablePass,boolean includeNomalPass) {
		Log.e("bbbccc","GET_SHORTEST_PATH_BY_POLYGON");
		final int tempPathId;
		// Reserves a clientId for this request; the reply carries it back to find the future.
		synchronized (availablePathId) {
			tempPathId = availablePathId;
			++availablePathId;
		}
		Log.d("bbbccc", "searchPath: "+tempPathId);
		Message m = new Message();
		m.what = LocationService.GET_SHORTEST_PATH_BY_POLYGON;
		Bundle b = new Bundle();
		b.putString("siteName", site);
		b.putInt("srcAreaId", src.areaId);//source area id
		b.putFloatArray("src", src.pts);//source point(x,y)
		b.putInt("destAreaId", dest.areaId);//dest area id
		b.putFloatArray("dest", dest.pts);//dest point(x,y)
		b.putBoolean("includeLift", includeLift);
		b.putBoolean("includeEsca", includeEsca);
		b.putBoolean("includeStair", includeStair);
		b.putBoolean("disablePass", includeDisablePass);
		b.putBoolean("normalPass", includeNomalPass);
		
		b.putInt("clientId", tempPathId);
		m.setData(b);
		// The future is registered before the message is sent or queued.
		Future<Path> pathResultObserver = new Future<Path>();
		pathCalculationResultObservers.put(tempPathId,pathResultObserver);
		try {
			// Like the other requests, this one is added to pendingMessages when no service
			// is bound. A failed send returns null and drops the observer.
			if(remoteMessenger != null){
				remoteMessenger.send(m);
			}else{
				pendingMessages.add(m);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			pathCalculationResultObservers.remove(tempPathId);
			return null;
		}
		return pathResultObserver;
	}

	/**
	 * Reads pointCount fixes from the keys x0, y0, radius0, x1, and so on, all tagged with the
	 * area parsed from the "area" string. For example, pointCount 2 yields two UserLocation
	 * entries.
	 */
	private List<UserLocation> parseLocation(Message msg) {
		Bundle b = msg.getData();
		String area = (String) b.get("area");
		if (area == null) {
			return null;
		}// area not ready
		final int pointCount = (Integer) b.get("pointCount");
		List<UserLocation> l = new ArrayList<UserLocation>();
		for (int i = 0; i < pointCount; ++i) {
			Log.v("location_service", "x:" + (Float) b.get("x" + i));
			l.add(new UserLocation("", Integer.valueOf(area), new PointF((Float) b.get("x" + i), (Float) b.get("y" + i)), (Float) b.get("radius" + i)));
		}
		return l;
	}

	/**
	 * Example: path "3,1.5,2;4,0,0" yields the locations (4; 0,0) and then (3; 1.5,2), paired with
	 * the bundle's "distance". The polygon is added only if its key is present, and an empty path
	 * gives null.
	 */
	private Pair<Pair<List<Location>,Float>,Polygon> parsePath(
			Bundle b) {
		String[] encodedPoints = null;
		String encodedPath = b.getString("path"); 
		List<Location> pathRet = null;
		Polygon polygon = null;
		if (!encodedPath.equals("")) {
			// points are encoded as "areaId,x,y" separated by ';', stored in reverse order
			encodedPoints = encodedPath.split(";");
			pathRet = new ArrayList<Location>();
			for (int j = encodedPoints.length - 1; j >= 0; --j) {
				String pointFields[] = encodedPoints[j].split(",");
				Location location = new Location(Integer.parseInt(pointFields[0]), new float[]{Float.parseFloat(pointFields[1]),Float.parseFloat(pointFields[2])});
				pathRet.add(location);
			}
			if (b.containsKey("polygon")) {
				polygon = new Polygon(b.getString("polygon"));
			}
			return new Pair<Pair<List<Location>,Float>,Polygon>(new Pair<List<Location>, Float>(pathRet, b.getFloat("distance")),polygon);
		}
		return null;
	}

	private LifeCycleListener mLifeCycleListener;

	/**
	 * Only one listener is kept. A new one replaces the old, and null stops the callbacks.
	 */
	public void setLifeCycleListener(LifeCycleListener ll) {
		mLifeCycleListener = ll;
	}

	
	public void setOnWifiDisableListener(OnWifiDisableListener listener){
		mOnWifiDisableListener = listener;
	}
}
