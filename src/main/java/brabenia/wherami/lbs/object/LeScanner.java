/*
 * Runs a repeating Bluetooth LE scan and reports beacon advertisements to a
 * BluetoothEventListener. start sets isScanStarted and calls nextScan, which starts a scan and
 * posts timers on the main handler that restart it; stopScan clears every pending timer, so each
 * restart schedules a fresh set. Whether the stack reports one device more than once per scan is
 * tracked in canScanOnSameDevice: null while unknown, true once a repeat is seen, and false if
 * none appears within firstScanTimeCheck, after which scans restart every rescanPeriod. Adapter
 * state broadcasts stop or resume scanning.
 */
package brabenia.wherami.lbs.object;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeScanner
{
	/**
	 * False below API 18 or without the BLUETOOTH and BLUETOOTH_ADMIN permissions; then start,
	 * stop and destory do nothing and the Bluetooth fields stay null.
	 */
	private final boolean isLeEnable;
	private Context mContext = null;
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	private BroadcastReceiver EventBroadcastReceiver = null;
	private BluetoothEventListener mBluetoothEventListener = null;
	private long startScanTime = 0;
	private long lastReceivedTime = 0;
	/**
	 * Milliseconds: time allowed to see a repeated device, then the stall-check delay, then the
	 * restart period used when repeats are not reported.
	 */
	private long firstScanTimeCheck = 5000;
	private long stableCheckTimeout = 6000;
	private long rescanPeriod = 2000;
	private boolean isScanStarted = false;
	private Boolean canScanOnSameDevice = null;

	/**
	 * Relative path, rebuilt against the app's data directory in the constructor; its existence
	 * records that this device reports repeats.
	 */
	private File canScanOnSameDeviceIdentifier = new File("system/log/ble/can_scan_on_same_device");
	private HashSet<String> leDevicesInThisScan = new HashSet<String>();
	private final Handler mMainHandler;

	public LeScanner(Context context)
	{
		isLeEnable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
		mMainHandler = new Handler(Looper.getMainLooper());
		if (isLeEnable)
		{
			mContext = context.getApplicationContext();
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mBluetoothManager.getAdapter();

			mContext.registerReceiver(new BroadcastReceiver()
			{
				{
					// Instance initializer captures the anonymous receiver so destory can
					// unregister it.
					EventBroadcastReceiver = this;
				}

				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Reads the adapter's current state rather than the intent extra; nextScan
					// only scans if start was called.
					switch (mBluetoothAdapter.getState())
					{
						case BluetoothAdapter.STATE_TURNING_ON:
						case BluetoothAdapter.STATE_TURNING_OFF:
						case BluetoothAdapter.STATE_OFF:
							stopScan();
							if (mBluetoothEventListener != null)
								mBluetoothEventListener.onScanAvailable(false);
							break;
						case BluetoothAdapter.STATE_ON:
							nextScan();
							if (mBluetoothEventListener != null)
								mBluetoothEventListener.onScanAvailable(true);
							break;
					}
				}
			}, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

			canScanOnSameDeviceIdentifier = new File(mContext.getFilesDir().getParentFile(),
					canScanOnSameDeviceIdentifier.getPath());
			// From API 21 the repeat test is skipped and treated as passed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					|| canScanOnSameDeviceIdentifier.exists())
				canScanOnSameDevice = true;

			mLeScanCallback = new BluetoothAdapter.LeScanCallback()
			{
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
				{
					final long receivedTime = System.currentTimeMillis();
					lastReceivedTime = receivedTime;
					// Only while unknown, and under the set's lock since callbacks may arrive off
					// the main thread: a second sighting of one address in a scan proves repeats
					// are reported, and the marker file is created so later runs skip the test;
					// creation errors are ignored.
					if (canScanOnSameDevice == null)
						synchronized (leDevicesInThisScan)
						{
							if (leDevicesInThisScan.contains(device.getAddress()))
							{
								canScanOnSameDevice = true;
								canScanOnSameDeviceIdentifier.getParentFile().mkdirs();
								try
								{
									canScanOnSameDeviceIdentifier.createNewFile();
								}catch (IOException e){
								}
								leDevicesInThisScan.clear();
							} else
								leDevicesInThisScan.add(device.getAddress());
						}
					// Needs at least 29 bytes: bytes 9 to 24 become a 128-bit UUID, zero-padded to
					// 32 hex digits and formatted 8-4-4-4-12, and bytes 25–26 and 27–28 are read
					// as unsigned big-endian major and minor.
					if (scanRecord != null && scanRecord.length >= 29)
					{

						String uuid = new BigInteger(1, Arrays.copyOfRange(scanRecord, 9, 25))
								.toString(16);
						while (uuid.length() < 32)
							uuid = "0" + uuid;
						uuid = uuid.toUpperCase(Locale.US);
						uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-"
								+ uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-"
								+ uuid.substring(20, 32);
						int major = new BigInteger(1, Arrays.copyOfRange(scanRecord, 25, 27))
								.intValue();
						int minor = new BigInteger(1, Arrays.copyOfRange(scanRecord, 27, 29))
								.intValue();
						// Reported only while started, since the callback can still fire after
						// stop.
						if (isScanStarted && mBluetoothEventListener != null)
							mBluetoothEventListener.onLeFound(device.getAddress(), rssi, uuid,
									major, minor, receivedTime);
					}
				}
			};
		}
	}

	public void start()
	{
		if (isLeEnable && !isScanStarted)
		{
			isScanStarted = true;
			nextScan();
		}
	}

	public void stop()
	{
		if (isLeEnable && isScanStarted)
		{
			isScanStarted = false;
			stopScan();
		}
	}

	private void nextScan()
	{
		// Does nothing unless started and the adapter is in STATE_ON; the state broadcast calls it
		// again when the adapter comes on.
		if (isLeEnable && isScanStarted && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
		{
			if (mBluetoothAdapter.startLeScan(mLeScanCallback))
			{
				if (canScanOnSameDevice == null || canScanOnSameDevice)
				{
					startScanTime = System.currentTimeMillis();
					// Stall check: after stableCheckTimeout, if results have arrived but the
					// latest is no later than startScanTime + 3000, the scan restarts; e.g. a
					// start at 0 and a last result at 2500 restart at 6000.
					mMainHandler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							if (isScanStarted && lastReceivedTime != 0
									&& startScanTime + stableCheckTimeout / 2 >= lastReceivedTime)
							{
								stopScan();
								nextScan();
							}
						}
					}, stableCheckTimeout);
				}
				if (canScanOnSameDevice == null)
				{
					// If no repeat was seen within firstScanTimeCheck, the device is marked as not
					// repeating and the scan restarts under the rescanPeriod cycle.
					mMainHandler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							if (isScanStarted && canScanOnSameDevice == null)
							{
								canScanOnSameDevice = false;
								stopScan();
								nextScan();
							}
						}
					}, firstScanTimeCheck);
				} else if (!canScanOnSameDevice)
				{
					// Restarting every rescanPeriod lets devices that are reported once per scan
					// appear again each cycle.
					mMainHandler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							stopScan();
							nextScan();
						}
					}, rescanPeriod);
				}
			} else
			{
				// If the scan fails to start, the adapter is turned off and on and the listener is
				// told via onProblemed; the later STATE_ON broadcast calls nextScan again.
				mBluetoothAdapter.disable();
				mBluetoothAdapter.enable();
				if (mBluetoothEventListener != null)
					mBluetoothEventListener.onProblemed();
			}
		}
	}

	private void stopScan()
	{
		if (isLeEnable)
		{
			// Removing all callbacks also cancels the timers posted by nextScan, so stale restarts
			// cannot fire.
			mMainHandler.removeCallbacksAndMessages(null);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Stops scanning and unregisters the state receiver; the null check lets it run twice, e.g.
	 * again from finalize.
	 */
	public void destory()
	{
		if (isLeEnable)
		{
			stop();
			if (EventBroadcastReceiver != null)
			{
				mContext.unregisterReceiver(EventBroadcastReceiver);
				EventBroadcastReceiver = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		destory();
		super.finalize();
	}

	public void setBluetoothEventListener(BluetoothEventListener mBluetoothEventListener)
	{
		this.mBluetoothEventListener = mBluetoothEventListener;
	}

	/**
	 * this class's methods may be called in thread. You should return them quickly and process
	 * datas asynchronously
	 */
	public interface BluetoothEventListener
	{
		public void onLeFound(String macAddress, int rssi, String uuid, int major,
				int minor, long at_time);

		public void onScanAvailable(boolean isAvailable);

		public void onProblemed();
	}
}
