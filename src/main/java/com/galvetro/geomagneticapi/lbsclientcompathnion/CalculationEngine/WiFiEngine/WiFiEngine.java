/*
 * Turns periodic WiFi scans into position candidates for registered listeners. A background thread
 * started in the constructor asks WifiManager to scan every getWifiPeriod ms. While the engine is
 * running, the broadcast receiver turns each finished scan into a WiFiVector and queues it under
 * allUserVectorCacheSynObj. process drains that queue, feeds WiFiSmooth, runs WiFiAlgo.detect on
 * the smoothed vector and passes the per-area positions to every listener. The scan thread and the
 * receiver live from construction until destroy, independent of start and stop.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.AbstractEngine;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.ApSignal;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.WiFiVector;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends AbstractEngine {

    /**
     * Broadcast to get scanResults every x period
     */
    private static final int getWifiPeriod = 100;
    /**
     * Calculate with WiFi every x period
     * Equal to or could multiple of getWifiPeriod
     */
    private static final long calculationPeriod = getWifiPeriod * 1L;

    private static final String tag = "MyWiFiEngine";

    private Context context;
    private WifiManager mWiFiManager;
    private WiFiBroadcastReceiver mWiFiBroadcastReceiver;
    private GetWifiVectorThread mGetWifiVectorThread = null;

    private WiFiAlgo mWiFiAlgo;

    private List<WiFiVector> allUserVectorCache = new ArrayList<>();
    private final Object allUserVectorCacheSynObj = new Object();

    private WiFiSmooth wiFiSmooth = new WiFiSmooth();

    private List<WiFiDetectionListener> mWiFiDetectionListeners = new ArrayList<>();

    public WiFiEngine(Context _context) {
        super(calculationPeriod);

        context = _context;
        // WiFiAlgo loads every fingerprint file in its constructor, so that file work runs on the
        // thread constructing this engine.
        mWiFiAlgo = new WiFiAlgo();
        mWiFiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWiFiBroadcastReceiver = new WiFiBroadcastReceiver();
        context.registerReceiver(mWiFiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        mGetWifiVectorThread = new GetWifiVectorThread();
        mGetWifiVectorThread.start();
    }

    private void init() {
        synchronized (allUserVectorCacheSynObj) {
            allUserVectorCache.clear();
        }
    }

    @Override
    public void start() {
        // Clears scans queued but not processed before a restart, so stale vectors are not
        // smoothed into the new run.
        init();
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void destroy() {
        // The receiver is unregistered first so no scan is queued after shutdown; the interrupt
        // ends the scan thread's loop at its next check or sleep.
        context.unregisterReceiver(mWiFiBroadcastReceiver);
        super.destroy();
        mGetWifiVectorThread.interrupt();
        mGetWifiVectorThread = null;
    }

    public void addDetectionListener(WiFiDetectionListener _wiFiDetectionListener) {
        mWiFiDetectionListeners.add(_wiFiDetectionListener);
    }

    @Override
    protected void process() {

        List<WiFiVector> queuedVectors;
        synchronized (allUserVectorCacheSynObj) {
            // Swapping in a fresh list keeps the lock short: the receiver can keep queuing while
            // this batch is smoothed and matched outside the lock.
            queuedVectors = allUserVectorCache;
            allUserVectorCache = new ArrayList<>();
        }
        if (queuedVectors == null || queuedVectors.isEmpty()) {
            return;
        }
        for (WiFiVector wiFiVector : queuedVectors) {
            wiFiSmooth.addWiFiVector(wiFiVector);
        }

        WiFiVector curWiFiVector = wiFiSmooth.getCurWiFiVector();
        // no signal has been received yet
        if (curWiFiVector == null) {
            return;
        }
        Map<String, List<Position>> top = mWiFiAlgo.detect(curWiFiVector);

        for (WiFiDetectionListener wiFiDetectionListener : mWiFiDetectionListeners) {
            wiFiDetectionListener.onTopPositionsDetected(top);
        }
    }

    private class GetWifiVectorThread extends Thread {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    mWiFiManager.startScan();
                    Thread.sleep(getWifiPeriod);
                } catch (Exception e) {
                    // Any exception, including the InterruptedException raised when an interrupt
                    // arrives during sleep, ends the scan loop for good.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    private class WiFiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Scans that complete while the engine is stopped are discarded.
            if (!isRunning()) {
                return;
            }
            WiFiVector userVector = new WiFiVector();
            List<ScanResult> scanResults = mWiFiManager.getScanResults();
            for (ScanResult result : scanResults) {
                String bssid = WiFiUtils.uniformApAddress(result.BSSID);
                // ScanResult.timestamp is in microseconds since boot, matching the microsecond
                // windows used by WiFiSmooth.
                ApSignal apSignal = new ApSignal(bssid, result.level, result.timestamp);
                userVector.addApSignal(apSignal);
            }
            synchronized (allUserVectorCacheSynObj) {
                allUserVectorCache.add(userVector);
            }
        }
    }
}
