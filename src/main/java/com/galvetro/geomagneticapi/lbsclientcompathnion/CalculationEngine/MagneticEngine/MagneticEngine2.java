/*
 * Collects magnetometer and gravity samples and turns them into Earth-frame magnetic readings for
 * a CrfAlgo2 position search, reporting results to registered listeners. Sensor callbacks append
 * samples to two locked buffers, but only while the engine is started. A worker thread wakes about
 * every calculationPeriod ms, swaps the buffers out, and pairs each magnetic sample with gravity
 * interpolated at its timestamp. It converts each pair to magnitude, vertical and northward
 * components. While walking, each tick's batch is averaged and fed in; otherwise a running average
 * since the last reset is fed.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.StepCounter.StepCounterEngine;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.GravityData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagData2;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagneticData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.DebugTool;

import java.util.ArrayList;
import java.util.List;

public class MagneticEngine2 {
    private static final String tag = "MyMagneticEngine2";
    /**
     * The worker starts a tick at most once per period, and calculateMagneticData stops feeding
     * samples once 400 ms of the tick have passed.
     */
    private static final long calculationPeriod = 500; // 计算周期 (ms)

    /**
     * 50 Hz matches the 20000 µs sampling period the constructor requests for both sensors.
     */
    public static final int sensorFrequency = 50;

    private enum State {
        started, stopped
    }

    private CrfAlgo2 mCrfAlgo;
    private SensorManager mSensorManager;
    private MagneticEngineThread mMagneticEngineThread;
    private Context context;
    private MagSensorEventListener mMagSensorEventListener;
    private GravSensorEventListener mGravSensorEventListener;

    /**
     * Lock and monitor pairing start(), which notifies, with the worker, which waits while the
     * state is not started.
     */
    private final Object stateSynObj = new Object();

    // 输入数据缓冲区，使用同步处理多线程资源竟争
    private final Object magDataSynObj = new Object();
    /**
     * Filled by the magnetic listener and swapped for a new list by the worker each tick, so the
     * lock is held only for a reference swap.
     */
    private List<MagneticData> magRawBuffer = new ArrayList<>();

    // 存放传感器原始数据
    private List<MagneticData> allMagRawData = new ArrayList<>();

    private final Object gravDataSynObj = new Object();
    /**
     * Gravity counterpart of magRawBuffer, guarded by gravDataSynObj.
     */
    private List<GravityData> gravRawBuffer = new ArrayList<>();
    /**
     * Worker-only; keeps unmatched gravity samples across ticks so a magnetic sample near the end
     * of a batch can still be bracketed once later gravity arrives.
     */
    private List<GravityData> allGravRawData = new ArrayList<>();

    /**
     * Worker-only Earth-frame samples for the current tick; both branches of run() empty it each
     * tick, since avalibaleLength equals its size.
     */
    private List<MagneticData> allGeoMagneticData = new ArrayList<>();

    /**
     * Piecewise Aggregate Approximation
     * calculate the average value of data in a PAALength window
     * to smooth data.
     */
    private static int PAALength = 15;
    /**
     * Set by clearHistory() and stop(); consumed by the worker only when a calculation actually
     * has data, so a request can wait several ticks.
     */
    private boolean needCleanHistory = false;
    /**
     * Volatile because it is set on the caller's thread and read and reset on the worker thread.
     */
    private volatile boolean needInit = false;
    private State curState = State.stopped;

    /**
     * Callbacks run on the worker thread.
     */
    private List<MagneticDetectionListener> allMagneticDetectionListeners = new ArrayList<>();

    /**
     * Both sensors are registered at once and the worker thread is started, but listeners drop
     * events and the worker blocks until start() is called.
     */
    public MagneticEngine2(Context context) {
        this.context = context;
        this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor magSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mMagSensorEventListener = new MagSensorEventListener();
        // sampling period in microseconds
        mSensorManager.registerListener(mMagSensorEventListener, magSensor, 20000);

        Sensor gravSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mGravSensorEventListener = new GravSensorEventListener();
        mSensorManager.registerListener(mGravSensorEventListener, gravSensor, 20000);

        mMagneticEngineThread = new MagneticEngineThread();
        mMagneticEngineThread.start();

        mCrfAlgo = new CrfAlgo2();
    }

    /**
     * Buffers are cleared before the state flips, which drops samples left from before a stop(),
     * since stop() does not clear them; notify wakes the waiting worker.
     */
    public void start() {
        init();
        synchronized (stateSynObj) {
            curState = State.started;
            stateSynObj.notify();
        }
    }

    /**
     * No notify is needed: a tick already running finishes, then the worker sees the stopped state
     * at the top of its loop and waits.
     */
    public void stop() {
        curState = State.stopped;
        clearHistory();
    }

    /**
     * Interrupting ends the worker: the loop condition checks the flag, and a wait or sleep that
     * throws InterruptedException returns from run().
     */
    public void destroy() {
        curState = State.stopped;
        mSensorManager.unregisterListener(mMagSensorEventListener);
        mSensorManager.unregisterListener(mGravSensorEventListener);
        mMagneticEngineThread.interrupt();
        mMagneticEngineThread = null;
    }

    /**
     * Only the shared buffers are cleared here; the worker-only lists and idle sums are reset by
     * the worker itself via needInit.
     */
    private void init() {
        synchronized (magDataSynObj) {
            magRawBuffer.clear();
        }

        synchronized (gravDataSynObj) {
            gravRawBuffer.clear();
        }
        needInit = true;
    }

    public void addMagneticDetectionListener(MagneticDetectionListener l) {
        allMagneticDetectionListeners.add(l);
    }

    /**
     * Deferred: the algorithm history is cleared by the worker before its next calculation.
     */
    public void clearHistory() {
        needCleanHistory = true;
    }

    /**
     * Owns allMagRawData, allGravRawData, allGeoMagneticData and the idle sums; only this thread
     * touches them.
     */
    private class MagneticEngineThread extends Thread {

        /**
         * Time the current tick began; calculateMagneticData also measures its 400 ms budget from
         * it.
         */
        private long lastTime;
        /**
         * Running sum of Earth-frame samples while not walking, kept across ticks until a walking
         * tick or needInit resets it.
         */
        private  MagneticData idleMagneticDataSum = new MagneticData();
        private int idleMagneticDataNum = 0;

        MagneticEngineThread() {
            idleMagneticDataSum.magValues = new float[3];
        }

        private void idleDataInit() {
            idleMagneticDataNum = 0;
            idleMagneticDataSum.magValues[0] = idleMagneticDataSum.magValues[1] = idleMagneticDataSum.magValues[2] = 0;
        }

        @Override
        public void run() {
            lastTime = System.currentTimeMillis();

            while (!Thread.currentThread().isInterrupted()) {

                // Blocks under the lock until start() sets started; the inner loop guards against
                // spurious wakeups.
                if (!curState.equals(MagneticEngine2.State.started)) {
                    synchronized (stateSynObj) {
                        try {
                            while (!curState.equals(MagneticEngine2.State.started)) {
                                stateSynObj.wait();
                            }
                            // Restarting the clock means the first tick after resuming still waits
                            // a full period.
                            lastTime = System.currentTimeMillis();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }

                if (needInit) {
                    needInit = false;
                    allMagRawData.clear();
                    allGravRawData.clear();
                    idleDataInit();
                }

                long currentTime = System.currentTimeMillis();
                // Sleeps off the rest of the period, e.g. a tick begun at 1000 ms and now 1120 ms
                // sleeps 380 ms.
                if (currentTime - lastTime < calculationPeriod) {
                    try {
                        Thread.sleep(calculationPeriod - (currentTime - lastTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                lastTime = System.currentTimeMillis();

                // swap the buffer quickly to avoid locking too long
                List<MagneticData> magRawTempBuffer;
                synchronized (magDataSynObj) {
                    magRawTempBuffer = magRawBuffer;
                    magRawBuffer = new ArrayList<>();
                }

                // Samples left unmatched last tick stay at the front, so allMagRawData stays in
                // timestamp order.
                allMagRawData.addAll(magRawTempBuffer);

                List<GravityData> gravRawTempBuffer;
                synchronized (gravDataSynObj) {
                    gravRawTempBuffer = gravRawBuffer;
                    gravRawBuffer = new ArrayList<>();
                }
                allGravRawData.addAll(gravRawTempBuffer);
                // Converts every magnetic sample that has gravity on both sides; the rest wait in
                // the raw lists for the next tick.
                allGeoMagneticData.addAll(getGeoMagneticDataFromRawData());

                if (StepCounterEngine.isWalking) {
                    // PAALength becomes the batch size, so the whole batch becomes one averaged
                    // sample, e.g. 24 samples give PAALength 24 and avalibaleLength 24. An empty
                    // batch gives PAALength 1, length 0 and no calculation, but idle sums are
                    // still reset.
                    PAALength = Math.max(1, allGeoMagneticData.size());
                    int avalibaleLength = allGeoMagneticData.size() / PAALength * PAALength;
                    List<MagneticData> smoothedGeoMagneticDataList = smooth(
                            allGeoMagneticData.subList(0, avalibaleLength));
                    calculateMagneticData(smoothedGeoMagneticDataList);
                    allGeoMagneticData.subList(0, avalibaleLength).clear();
                    idleDataInit();
                } else {
                    // 将磁力计数据累加
                    for(MagneticData m : allGeoMagneticData) {
                        // Adds each axis to the running sum; the count keeps growing across idle
                        // ticks.
                        for (int i = 0; i < idleMagneticDataSum.magValues.length; i++) {
                            idleMagneticDataSum.magValues[i] += m.magValues[i];
                        }
                        idleMagneticDataNum++;
                    }

                    // Averages every sample since the last reset, not just this tick's, e.g. sums
                    // 30 and 40 over 4 samples give 7.5 and 10.
                    MagneticData m = new MagneticData();
                    m.magValues = new float[] {
                            idleMagneticDataSum.magValues[0]/idleMagneticDataNum,
                            idleMagneticDataSum.magValues[1]/idleMagneticDataNum,
                            idleMagneticDataSum.magValues[2]/idleMagneticDataNum
                    };

                    List<MagneticData> list = new ArrayList<>();
                    list.add(m);

                    // With no samples yet the 0/0 averages are never used, because nothing is fed.
                    if (idleMagneticDataNum > 0) {
                        calculateMagneticData(list);
                    }
                    allGeoMagneticData.clear();
                }
            }
        }

        /**
         * Walks the magnetic samples in time order with a gravity index that only moves forward,
         * interpolating gravity at each magnetic timestamp. It converts each pair and returns the
         * results, then trims consumed samples from both raw lists.
         */
        private List<MagneticData> getGeoMagneticDataFromRawData() {
            List<MagneticData> res = new ArrayList<>();
            if (allMagRawData.isEmpty() || allGravRawData.isEmpty()) {
                return res;
            }

            int pm = 0, pg = 0;
            while (pm < allMagRawData.size()) {
                MagneticData m = allMagRawData.get(pm);

                // first find the position of the smallest timestamp grav data larger than
                // the current mag data
                boolean found;
                long magNanoTimestamp = m.nanoTimestamp;

                // A magnetic sample older than the current gravity sample can never be bracketed,
                // so it is passed over and later dropped by the trim.
                if (magNanoTimestamp < allGravRawData.get(pg).nanoTimestamp) {
                    ++pm;
                    continue;
                }

                // Advances pg until g[pg] <= t < g[pg+1]; if the last gravity sample is reached
                // first, found stays false and the walk stops, leaving this and later magnetic
                // samples for the next tick.
                for (found = false; pg + 1 < allGravRawData.size(); ) {
                    if (allGravRawData.get(pg).nanoTimestamp <= magNanoTimestamp
                            && magNanoTimestamp < allGravRawData.get(pg + 1).nanoTimestamp) {
                        // found the corresponding grav data
                        found = true;
                        break;
                    }

                    ++pg;
                }

                // cannot find grav data with larger timestamp, need more grav data
                if (!found)
                    break;

                GravityData g1 = allGravRawData.get(pg);
                GravityData g2 = allGravRawData.get(pg + 1);
                // Linear interpolation weight, e.g. gravity at 1000 and 1020 ns with magnetic at
                // 1005 ns gives 0.25, one quarter of the way from g1 to g2.
                float factor = (magNanoTimestamp - g1.nanoTimestamp) * 1.0f / (g2.nanoTimestamp - g1.nanoTimestamp);
                float[] gravValues = new float[3];

                for (int i = 0; i < g1.gravValues.length; i++) {
                    gravValues[i] = g1.gravValues[i] + (g2.gravValues[i] - g1.gravValues[i]) * factor;
                }

                GravityData gravityData = new GravityData();
                gravityData.gravValues = gravValues;
                gravityData.nanoTimestamp = m.nanoTimestamp;
                // Listeners get each raw pair before conversion, so they see it even when the
                // rotation matrix cannot be built.
                for (MagneticDetectionListener l : allMagneticDetectionListeners) {
                    l.onGotMagneticAndGravityData(m, gravityData);
                }

                MagneticData geoMagneticData = transferGeoMagneticData(m, gravityData);
                if (geoMagneticData != null) {
                    res.add(geoMagneticData);
                }
                ++pm;
            }

            // Gravity from pg on is kept so g[pg] can still bracket the next magnetic sample;
            // every magnetic sample before pm was used or skipped.
            allGravRawData.subList(0, pg).clear();
            allMagRawData.subList(0, pm).clear();
            return res;
        }

        /**
         * Piecewise average: each full window of PAALength samples gives one sample with the mean
         * axes and mean timestamp. A trailing partial window is dropped, e.g. 7 samples with
         * PAALength 3 give 2 outputs.
         */
        private List<MagneticData> smooth(List<MagneticData> list) {
            // smooth data using PAA Algorithm
            List<MagneticData> smoothedGeoMagneticDataList = new ArrayList<>();
            float mx = 0, my = 0, mz = 0; // mx, my, mz are the sums of X / Y / Z axis in the current window
            long timeStamp = 0;
            for (int i = 0; i < list.size();) {
                MagneticData m = list.get(i);
                mx += m.magValues[0];
                my += m.magValues[1];
                mz += m.magValues[2];
                timeStamp += m.nanoTimestamp;

                ++i;
                if (i % PAALength == 0) {
                    MagneticData ap = new MagneticData();
                    ap.magValues = new float[]{mx / PAALength, my / PAALength, mz / PAALength};
                    ap.nanoTimestamp = timeStamp / PAALength;
                    smoothedGeoMagneticDataList.add(ap);
                    mx = my = mz = 0;
                    timeStamp = 0;
                }
            }

            return smoothedGeoMagneticDataList;
        }

        private MagneticData transferGeoMagneticData(MagneticData m, GravityData g) {

            MagneticData res = new MagneticData();

            float[] r = new float[9];
            float[] i = new float[9];

            // getRotationMatrix returns false when no valid rotation can be computed from the
            // gravity and magnetic vectors; the sample is then discarded.
            if (!SensorManager.getRotationMatrix(r, i, g.gravValues, m.magValues))
                return null;

            float ax = m.magValues[0], ay = m.magValues[1], az = m.magValues[2];

            // Output is magnitude, then the projections on rotation rows 2 and 1, the world up and
            // north axes of the Android rotation matrix.
            float magnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            res.magValues = new float[]{
                    magnitude,
                    ax * r[6] + ay * r[7] + az * r[8],
                    ax * r[3] + ay * r[4] + az * r[5]
            };
            res.nanoTimestamp = m.nanoTimestamp;
            return res;
        }

        /**
         * Feeds the samples to the algorithm, runs it once and sends its top positions, tagged
         * with the last input's timestamp, to every listener. Returns early on an empty list,
         * leaving any pending history clear for later.
         */
        private void calculateMagneticData(List<MagneticData> geoMagneticDataList) {
            if (geoMagneticDataList.isEmpty()) {
                return; // no data to calculate
            }

            DebugTool.printLog(tag, "***********calculateMagneticData************");
            DebugTool.printLog(tag, "geoMagneticDataList.size(): " + geoMagneticDataList.size());

            if (needCleanHistory) {
                needCleanHistory = false;
                mCrfAlgo.clearHistory();
            }

            // calculate
            for (int i = 0; i < geoMagneticDataList.size(); ++i) {

                long currentTime = System.currentTimeMillis();
                // Input stops once 400 ms of the tick have gone, keeping 100 ms of the period for
                // run(); samples not yet fed are not retried.
                if (currentTime - lastTime >= calculationPeriod - 100) {
                    DebugTool.printLog(tag,
                            "Warning: Calculation time may be not enough for {@code run()}, we need to break here. "
                                    + "You can also give more time for calculation, or change the PAA value.");
                    break;
                }

                MagneticData smoothedAp = geoMagneticDataList.get(i);
                // Takes magnitude, vertical and northward components; the last three arguments are
                // always zero here.
                MagData2 mc = new MagData2(smoothedAp.magValues[0], smoothedAp.magValues[1],
                        smoothedAp.magValues[2], 0, 0, 0);
                long start = System.currentTimeMillis();
                mCrfAlgo.inputMagData(mc);
                DebugTool.printLog(tag,
                        "inputMagData" + i + " used time: " + (System.currentTimeMillis() - start));
            }

            long start = System.currentTimeMillis();
            mCrfAlgo.run();
            DebugTool.printLog(tag, "run() uses time: " + (System.currentTimeMillis() - start));
            // The result list is passed through as returned; a null list is only logged.
            List topTotalPotentialPos = mCrfAlgo.getResult().topTotalPotentialPos;
            long lastNanoTimestamp = geoMagneticDataList.get(geoMagneticDataList.size() - 1).nanoTimestamp;
            if (topTotalPotentialPos != null) {
                DebugTool.printLog(tag, "topTotalPotentialPos.size(): " + topTotalPotentialPos.size());
                for (MagneticDetectionListener l : allMagneticDetectionListeners) {
                    l.onTopTotalPotentialPos(topTotalPotentialPos, lastNanoTimestamp);
                }
            } else {
                DebugTool.printLog(tag, "topTotalPotentialPos == null");
            }

        }
    }


    /**
     * Runs on the sensor callback thread; events that arrive while not started are dropped, not
     * buffered.
     */
    private class MagSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!curState.equals(State.started)) {
                return;
            }

            // Only the first three axes are copied, into a fresh array, so the stored sample does
            // not share the event's array.
            float[] values = {event.values[0], event.values[1], event.values[2]};
            long nanoTimestamp = event.timestamp;

            MagneticData magneticData = new MagneticData();
            magneticData.magValues = values;
            magneticData.nanoTimestamp = nanoTimestamp;

            synchronized (magDataSynObj) {
                magRawBuffer.add(magneticData);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Mirrors MagSensorEventListener for gravity samples, which getGeoMagneticDataFromRawData
     * interpolates at magnetic timestamps.
     */
    private class GravSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!curState.equals(State.started)) {
                return;
            }

            float[] values = {event.values[0], event.values[1], event.values[2]};
            long nanoTimestamp = event.timestamp;

            GravityData g = new GravityData();
            g.gravValues = values;
            g.nanoTimestamp = nanoTimestamp;

            // Held only for the append, so it contends briefly with the worker's buffer swap.
            synchronized (gravDataSynObj) {
                gravRawBuffer.add(g);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
