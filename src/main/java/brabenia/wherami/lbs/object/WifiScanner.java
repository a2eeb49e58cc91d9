/*
 * Runs a continuous Wi-Fi scan loop on Android and reports its progress to one listener. The
 * constructor checks the two Wi-Fi permissions and, only when both are granted, registers three
 * receivers. Scan results update timing statistics and schedule the next scan, Wi-Fi state changes
 * recompute whether scanning is possible, and supplicant changes pause scanning during a
 * connection handshake. nextScan starts a scan only while the scanner is started, available and
 * not paused, and every restart path calls it, so the loop continues through main-thread Handler
 * posts. destory unregisters the receivers.
 */
package brabenia.wherami.lbs.object;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

public class WifiScanner {

	private static final String lOGTAG = "wifi_scanner";

	private Context mContext;

	private WifiManager mWifiManager;	
	private WifiBandControler mWifiBandControler;

	private boolean isScanStarted = false;

	/**
	 * Fixed at construction; when false, mWifiManager stays null and every method that uses the
	 * manager returns early.
	 */
	private final boolean isWifiEnable;
	private boolean isScanAvailable = false;	
	private boolean isScanPaused = false;
	private boolean isBandControlEnabled = false;

	/**
	 * Set when a scan is requested and when a result arrives; the maxScanDuration watchdog
	 * compares it against the time it captured to see whether anything happened since.
	 */
	private long lastScanTime = 0;
	private long minScanDuration = 1000;
	private long maxScanDuration = 6000;
	private long roamingDurationTimout = 3000;
	private long bandControlPeriod = 10000;

	/**
	 * Timestamps of handshake pauses whose reassociate timer is still armed; a timer acts only if
	 * its timestamp is still here, so clearing the set disarms every pending timer.
	 */
	private HashSet<Long> problemTimestamps = new HashSet<Long>();

	private double averageScanDuration = 0;
	private int scanTimes = 0;

	private Handler mMainHandler;

	private IntentFilter mWifiScanResultIntentFilter;
	private BroadcastReceiver mWifiScanResultReceiver;

	private IntentFilter mWifiScanAvailablityIntentFilter;
	private BroadcastReceiver mWifiScanAvailablityReceiver;

	private IntentFilter mWifiStateIntentFilter;
	private BroadcastReceiver mWifiStateReceiver;

	private OnWifiEventListener mOnWifiEventListener = null;

	public static interface OnWifiEventListener {

		public void onWifiScanStarted();

		public void onWifiScanStopped();

		public void onWifiScanFinished(List<ScanResult> scanResults);

		public void onWifiScanChanged(boolean isWifiScanAvailable);

		public void onWifiScanPaused();

		public void onWifiScanResume();

	}

	/**
	 * CREATE arms a reassociate timer, CLEAR disarms all timers, and EXPLOSE is a timer firing.
	 */
	private static enum TimeBombState {CREATE,CLEAR,EXPLOSE};

	public void setMinScanDuration(long minScanDuration) {
		this.minScanDuration = minScanDuration;
	}

	public void setMaxScanDuration(long maxScanDuration) {
		this.maxScanDuration = maxScanDuration;
	}

	public void setRoamingDurationTimout(long roamingDurationTimout) {
		this.roamingDurationTimout = roamingDurationTimout;
	}

	public void setBandControlPeriod(long bandControlPeriod) {
		this.bandControlPeriod = bandControlPeriod;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public WifiScanner(Context context) {

		// Both permissions are required; without either one the scanner stays inert and never
		// registers receivers.
		isWifiEnable = (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
				&& (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED);

		Log.d(lOGTAG, "init state: " + isWifiEnable);

		this.mContext = context;

		this.mMainHandler = new Handler(Looper.getMainLooper());

		if (isWifiEnable) {

			mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			mWifiBandControler = new WifiBandControler(mWifiManager);

			mWifiScanResultIntentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			mWifiScanAvailablityIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) mWifiScanAvailablityIntentFilter.addAction(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
			mWifiStateIntentFilter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			mWifiStateIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			mWifiStateIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

			mContext.registerReceiver(mWifiScanResultReceiver = new BroadcastReceiver(){

				@Override
				public void onReceive(Context context, Intent intent) {

					// Results from scans requested elsewhere also arrive while stopped, and they
					// are ignored here.
					if (isScanStarted) {

						long now = System.currentTimeMillis();
						long thisScanDuration = now - lastScanTime;
						lastScanTime = now;

						// Incremental mean: an average of 2000 over 3 scans plus a 4000 ms
						// interval gives (2000*3+4000)/4 = 2500.
						averageScanDuration = (averageScanDuration * scanTimes + thisScanDuration) / (scanTimes + 1);
						scanTimes ++;

						Log.v(lOGTAG, "scan result: " + mWifiManager.getScanResults().size() + " ap(s)");

						if (mOnWifiEventListener != null) mOnWifiEventListener.onWifiScanFinished(mWifiManager.getScanResults());

						// Keeps scans at least minScanDuration apart: a result 400 ms after the
						// request, with the default 1000, delays the next scan by 600 ms.
						if (thisScanDuration >= minScanDuration) {
							nextScan();
						} else {
							mMainHandler.postDelayed(new Runnable(){

								@Override
								public void run() {
									nextScan();
								}

							}, minScanDuration - thisScanDuration);
						}					
					}

				}				

			}, mWifiScanResultIntentFilter);

			mContext.registerReceiver(mWifiScanAvailablityReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					updateScanAvailablity();
				}

			}, mWifiScanAvailablityIntentFilter);

			mContext.registerReceiver(mWifiStateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					updateWifiScanState();
				}

			}, mWifiStateIntentFilter);

			// Reads the current state once, because the receivers only report later changes.
			updateScanAvailablity();
			updateWifiScanState();

		}

	}

	private void updateWifiScanState() {

		if (isWifiEnable) {

			SupplicantState sstate = mWifiManager.getConnectionInfo().getSupplicantState();
			boolean isWifiHandshakeMode = isHandShakeState(sstate);

			// Acts only on transitions; a broadcast that repeats the current handshake flag
			// changes nothing.
			if (isScanPaused && !isWifiHandshakeMode) {

				if (isScanStarted) {
					Log.v(lOGTAG, "Wifi connection is normal, wifi scan resume.");
					if (mOnWifiEventListener != null) mOnWifiEventListener.onWifiScanResume();
					// Cleared before nextScan, which refuses to scan while paused.
					isScanPaused = isWifiHandshakeMode;
					nextScan();
					runReassoicateTimeBomb(TimeBombState.CLEAR);
					problemTimestamps.clear();
				}


			} else if (!isScanPaused && isWifiHandshakeMode) {

				if (isScanStarted) {
					Log.v(lOGTAG, "Wifi connection is busy, wifi scan paused.");
					if (mOnWifiEventListener != null) mOnWifiEventListener.onWifiScanPaused();
					// If the handshake is still pending after roamingDurationTimout, the timer
					// forces a reassociate.
					runReassoicateTimeBomb(TimeBombState.CREATE);
				}
			}

			// Recorded even while stopped, so a later start respects the current pause state.
			isScanPaused = isWifiHandshakeMode;

		}
	}

	private void runReassoicateTimeBomb(TimeBombState state) {
		// The timestamp is used only by EXPLOSE, so 0 serves for CREATE and CLEAR.
		runReassoicateTimeBomb(state, 0);
	}

	// Reassociates if a handshake started at the given timestamp is still pending after roamingDurationTimout.
	private synchronized void runReassoicateTimeBomb(TimeBombState state, long timestamp) {

		if (isWifiEnable) {

			switch(state) {
			case CREATE:

				final long problemTimestamp = System.currentTimeMillis();
				problemTimestamps.add(problemTimestamp);

				mMainHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						runReassoicateTimeBomb(TimeBombState.EXPLOSE, problemTimestamp);
					}

				}, roamingDurationTimout);

				break;
			case CLEAR:
				problemTimestamps.clear();
				break;
			case EXPLOSE:
				// Acts only if no resume or CLEAR has removed this timer's timestamp since it was
				// armed.
				if (problemTimestamps.contains(timestamp)) {
					problemTimestamps.clear();
					this.mWifiManager.reassociate();
					// Re-arms the timer, so reassociation repeats every roamingDurationTimout
					// until the handshake ends.
					runReassoicateTimeBomb(TimeBombState.CREATE);					
				}
				break;
			default:
				break;
			}			
		}
	}

	private static boolean isHandShakeState(SupplicantState state) {

		Log.v(lOGTAG, "Wifi state now is " + state.name() + ".");

		switch (state) {
		case AUTHENTICATING:
		case ASSOCIATING:
		case ASSOCIATED:
		case FOUR_WAY_HANDSHAKE:
		case GROUP_HANDSHAKE:
			return true;
		case COMPLETED:
		case DISCONNECTED:
		case INTERFACE_DISABLED:
		case INACTIVE:
		case SCANNING:
		case DORMANT:
		case UNINITIALIZED:
		case INVALID:
			return false;
		default:
			// Any supplicant state not listed above throws.
			throw new IllegalArgumentException("Unknown supplicant state");
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void updateScanAvailablity() {

		if (isWifiEnable) {

			boolean isWifiScanAvailable = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// On API 18 and later, scanning can run with Wi-Fi off when the system's
				// scan-always mode is on.
				isWifiScanAvailable = mWifiManager.isScanAlwaysAvailable() || mWifiManager.isWifiEnabled();
			} else {
				isWifiScanAvailable = mWifiManager.isWifiEnabled();
			}

			// Losing availability only notifies the listener; nextScan then declines, so the loop
			// idles until availability returns.
			if (isScanAvailable && !isWifiScanAvailable) {

				if (isScanStarted) {
					Log.v(lOGTAG, "Wifi scan is not available.");
					if (mOnWifiEventListener != null) mOnWifiEventListener.onWifiScanChanged(isWifiScanAvailable);
				}

			} else if (!isScanAvailable && isWifiScanAvailable){

				if (isScanStarted) {
					Log.v(lOGTAG, "Wifi scan is available.");
					if (mOnWifiEventListener != null) mOnWifiEventListener.onWifiScanChanged(isWifiScanAvailable);
					// Set before nextScan, which requires isScanAvailable.
					isScanAvailable = isWifiScanAvailable;
					nextScan();
				}
			}

			isScanAvailable = isWifiScanAvailable;

		}

	}

	public boolean isScanAvailable() {
		return isScanAvailable;
	}

	public boolean isDualBandSupported() {
		// Boolean.TRUE.equals treats a null answer as unsupported.
		return isWifiEnable && Boolean.TRUE.equals(this.mWifiBandControler.isDualBandSupported());
	}

	public double getAverageScanDuration() {
		return averageScanDuration;
	}

	public int getScanTimes() {
		return scanTimes;
	}

	public void setOnWifiEventListener(OnWifiEventListener wifiEventListener) {
		this.mOnWifiEventListener = wifiEventListener;
	}

	private void nextScan() {

		if (isWifiEnable && isScanStarted && isScanAvailable && !isScanPaused) {
			// Stamped before startScan so that the result receiver measures the interval from the
			// request.
			final long currentTime = lastScanTime = System.currentTimeMillis();
			if (mWifiManager.startScan()) {
				// Watchdog: if no result arrives within maxScanDuration, lastScanTime still equals
				// currentTime and a new scan is issued; any result or newer request changes
				// lastScanTime and defuses it.
				this.mMainHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						if (lastScanTime == currentTime) {
							nextScan();
						}								
					}

				}, maxScanDuration);
			} else {
				// startScan refused the request, so it is retried after minScanDuration.
				this.mMainHandler.postDelayed(new Runnable(){

					@Override
					public void run() {						
						nextScan();
					}

				}, minScanDuration);
			}
		}
	}

	public synchronized void start(){		
		// A repeated start is ignored, so only one scan loop runs.
		if (isWifiEnable && !isScanStarted) {
			isScanStarted = true;
			Log.v(lOGTAG, "Wifi scan started.");
			if (mOnWifiEventListener != null) mOnWifiEventListener.onWifiScanStarted();
			nextScan();
		}
	}

	public synchronized void stop(){
		if (isWifiEnable && isScanStarted) {
			// Only clears the flag; pending posted runs still call nextScan, which then returns
			// without scanning.
			isScanStarted = false;
			Log.v(lOGTAG, "Wifi scan stopped.");
			if (mOnWifiEventListener != null) mOnWifiEventListener.onWifiScanStopped();
		}		
	}

	public synchronized void setBandControlEnabled(boolean isBandControlEnable) {
		// Does nothing without dual-band support, so the periodic task never starts on such
		// devices.
		if (isWifiEnable && isDualBandSupported()) {
			if (isBandControlEnable && !isBandControlEnabled) {				
				isBandControlEnabled = true;
				// The task reposts itself every bandControlPeriod while the flag stays set;
				// clearing the flag ends it at its next run.
				this.mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isBandControlEnabled) {
							if (!mWifiBandControler.isBand2GOnly()) {
								mWifiBandControler.setBand2GOnly();
							}
							mMainHandler.postDelayed(this, bandControlPeriod);
						}
					}
				});				
			} else if (!isBandControlEnable && isBandControlEnabled) {
				isBandControlEnabled = false;
				// Returns the controller to automatic band selection when control is switched off.
				mWifiBandControler.setBandAuto();
			}
		}
	}

	public void destory() {

		Log.v(lOGTAG, "Wifi scanner destroy.");

		if (isWifiEnable) {
			// Turns off band control so that the device is not left in 2G-only mode.
			setBandControlEnabled(false);

			if (mWifiScanResultReceiver != null) mContext.unregisterReceiver(mWifiScanResultReceiver);
			if (mWifiScanAvailablityReceiver != null) mContext.unregisterReceiver(mWifiScanAvailablityReceiver);
			if (mWifiStateReceiver != null) mContext.unregisterReceiver(mWifiStateReceiver);

			// Nulling the receivers lets a second call skip unregisterReceiver.
			mWifiScanResultReceiver = null;
			mWifiScanAvailablityReceiver = null;
			mWifiStateReceiver = null;
		}

	}

	@Override
	protected void finalize() throws Throwable {
		// Tears down the receivers if the object is collected without an explicit destory call.
		destory();
		super.finalize();
	}



}
