/*
 * Turns the device's magnetometer and gravity sensor streams into a smoothed series of
 * magnetic-field features and reports the positions a CrfAlgo derives from them. Sensor callbacks
 * append samples to two locked buffers, and a worker thread wakes about every 500 ms to take those
 * buffers and pair each magnetic sample with a gravity value interpolated at its timestamp. Each
 * pair becomes a field intensity, vertical and horizontal value, which are averaged in groups of
 * ten and fed to CrfAlgo. Listeners get every raw pair and each batch of top positions. The
 * constructor starts sensing at once, start() and stop() gate processing, and destroy() ends it.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.GravityData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagneticData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.DebugTool;

import java.util.ArrayList;
import java.util.List;

public class MagneticEngine {

    private static final String tag = "MyMagneticEngine";

    private Context context = null;

    private enum State {
        started, stopped
    }

    /**
     * The worker waits on stateSynObj while curState is stopped, and start() notifies it after
     * setting started.
     */
    private final Object stateSynObj = new Object();
    private State curState = State.stopped;

    private SensorManager mSensorManager = null;
    private CrfAlgo mCrfAlgo = null;

    private MagSensorEventListener mMagSensorEventListener = null;
    private GravSensorEventListener mGravSensorEventListener = null;

    /**
     * magRawBuffer is filled by the sensor callback and swapped out by the worker, both under
     * magDataSynObj. allMagRawData is touched only by the worker and keeps samples not yet matched
     * with gravity from one cycle to the next.
     */
    private final Object magDataSynObj = new Object();
    private List<MagneticData> magRawBuffer = new ArrayList<>();
    private List<MagneticData> allMagRawData = new ArrayList<>();

    private final Object gravDataSynObj = new Object();
    private List<GravityData> gravRawBuffer = new ArrayList<>();
    private List<GravityData> allGravRawData = new ArrayList<>();

    /**
     * Keeps converted samples left over when their count is not a multiple of PAALength, e.g. 23
     * samples give 20 for smoothing and 3 that wait for the next cycle.
     */
    private List<MagneticData> allGeoMagneticData = new ArrayList<>();
    /**
     * Set by start() on the caller's thread and consumed by the worker, so it is volatile.
     */
    private volatile boolean needInit = false;

    /**
     * Passed to registerListener as 1000000 / 50 = 20000 microseconds between samples, a requested
     * rate.
     */
    public static final int sensorFrequency = 50;

    private MagneticEngineThread mMagneticEngineThread = null;
    private static final long calculationPeriod = 500L;

    /**
     * Number of consecutive converted samples averaged into one smoothed sample.
     */
    private static final int PAALength = 10;

    private List<MagneticDetectionListener> allMagneticDetectionListeners = new ArrayList<>();

    private class MagSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Samples arriving while stopped are dropped, so nothing from a paused period reaches
            // the buffers.
            if (!curState.equals(State.started)) {
                return;
            }

            // The values are copied into a new array so the stored sample does not share the
            // event's array.
            float[] geoMagneticValues = new float[]{event.values[0], event.values[1], event.values[2]};
            long nanoTimestamp = event.timestamp;

            MagneticData mData = new MagneticData();
            mData.magValues = geoMagneticValues;
            mData.nanoTimestamp = nanoTimestamp;

            // Locked because the worker replaces magRawBuffer with a new list under the same lock.
            synchronized (magDataSynObj) {
                magRawBuffer.add(mData);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    private class GravSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Same gating as the magnetic listener, so both streams stop and resume together.
            if (!curState.equals(State.started)) {
                return;
            }

            float[] gravityValues = new float[]{event.values[0], event.values[1], event.values[2]};
            long nanoTimestamp = event.timestamp;

            GravityData gData = new GravityData();
            gData.gravValues = gravityValues;
            gData.nanoTimestamp = nanoTimestamp;

            synchronized (gravDataSynObj) {
                gravRawBuffer.add(gData);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    // 算法主逻辑
    private class MagneticEngineThread extends Thread {

        /**
         * Wall-clock start of the current cycle in milliseconds, also read by
         * calculateMagneticData for its time budget.
         */
        private long lastTime = 0L;

        @Override
        public void run() {
            lastTime = System.currentTimeMillis();

            // destroy() interrupts this thread, and the interrupt ends the loop through the catch
            // blocks of wait() or sleep().
            while (!Thread.currentThread().isInterrupted()) {
                if (!curState.equals(MagneticEngine.State.started)) {
                    synchronized (stateSynObj) {
                        try {
                            // Checked again under the lock, so a start() between the check above
                            // and this wait is not missed.
                            while (!curState.equals(MagneticEngine.State.started)) {
                                stateSynObj.wait();
                            }
                            // Resetting here makes the first cycle after resuming wait a full
                            // period.
                            lastTime = System.currentTimeMillis();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // 1. 以一定的时间周期执行下面语句
                long curTime = System.currentTimeMillis();
                // Only the rest of the period is slept, e.g. lastTime 1000 and curTime 1120 give a
                // 380 ms sleep. A cycle that ran past 500 ms starts the next one at once.
                if (curTime - lastTime < calculationPeriod) {
                    long restTime = calculationPeriod - (curTime - lastTime);
                    try {
                        sleep(restTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                lastTime = System.currentTimeMillis();

                // The lists below belong to this thread, so start() only asks for them to be
                // cleared.
                if (needInit) {
                    needInit = false;
                    allMagRawData.clear();
                    allGravRawData.clear();
                }

                // 2. 获得某一时期的原始 mag 数据
                List<MagneticData> curMagRawData;
                // Swapping in a fresh list keeps the lock short, and later callbacks fill the new
                // list while this one is processed.
                synchronized (magDataSynObj) {
                    curMagRawData = magRawBuffer;
                    magRawBuffer = new ArrayList<>();
                }

                allMagRawData.addAll(curMagRawData);

                // 3. 获得某一时期的原始 grav 数据
                List<GravityData> curGravRawData;
                synchronized (gravDataSynObj) {
                    curGravRawData = gravRawBuffer;
                    gravRawBuffer = new ArrayList<>();
                }

                allGravRawData.addAll(curGravRawData);

                // 4. 获取下该时期的 geoMagneticData
                List<MagneticData> curGeoMagneticData = getGeoMagneticDataFromRawData();

                allGeoMagneticData.addAll(curGeoMagneticData);

                // For 23 pending samples this gives PAACount 2 and sublistLength 20.
                int PAACount = allGeoMagneticData.size() / PAALength;
                int sublistLength = PAACount * PAALength;

                // 5. smooth 算法
                List<MagneticData> allGeoMagneticDataAfterSmooth = smooth(allGeoMagneticData.subList(0, sublistLength));

                calculateMagneticData(allGeoMagneticDataAfterSmooth);

                // Removes the consumed prefix from the backing list, so the remainder moves to the
                // front for the next cycle.
                allGeoMagneticData.subList(0, sublistLength).clear();
            }

        }

        /**
         * Walks magnetic samples in order with one gravity cursor and stops at the first sample
         * that no two gravity samples bracket. With gravity at 0, 20 and 40 and magnetic at 10, 30
         * and 50, the first two are used and 50 waits. Magnetic samples older than the gravity at
         * the cursor are skipped and then discarded.
         */
        private List<MagneticData> getGeoMagneticDataFromRawData() {
            List<MagneticData> curGeoMagneticData = new ArrayList<>();

            if (allMagRawData.isEmpty() || allGravRawData.isEmpty())
                return curGeoMagneticData;

            int magCurIndex = 0;
            int gravCurIndex = 0;

            while (magCurIndex < allMagRawData.size()) {
                MagneticData curMagData = allMagRawData.get(magCurIndex);
                long magDataNanoTimestamp = curMagData.nanoTimestamp;

                if (magDataNanoTimestamp >= allGravRawData.get(gravCurIndex).nanoTimestamp) {
                    boolean findFlag = false;

                    while (gravCurIndex + 1 < allGravRawData.size()) {
                        // The bracket needs a strictly later second gravity timestamp, so the
                        // ratio's denominator below is always positive.
                        if (allGravRawData.get(gravCurIndex).nanoTimestamp <= magDataNanoTimestamp && magDataNanoTimestamp < allGravRawData.get(gravCurIndex + 1).nanoTimestamp) {
                            findFlag = true;
                            break;
                        }
                        gravCurIndex++;
                    }

                    // The magnetic sample is newer than the last gravity sample, so it and all
                    // later ones stay for the next cycle.
                    if (!findFlag)
                        break;

                    GravityData gravDataAtFront = allGravRawData.get(gravCurIndex);
                    GravityData gravDataAtBack = allGravRawData.get(gravCurIndex + 1);

                    // The ratio is in [0, 1), e.g. front 100, back 120 and magnetic 105 give 0.25.
                    float ratio = 1.0f * (magDataNanoTimestamp - gravDataAtFront.nanoTimestamp)
                            / (gravDataAtBack.nanoTimestamp - gravDataAtFront.nanoTimestamp);

                    float[] tmpArray = new float[3];
                    for (int i = 0; i < gravDataAtFront.gravValues.length; i++) {
                        tmpArray[i] = gravDataAtFront.gravValues[i]
                                + ratio * (gravDataAtBack.gravValues[i] - gravDataAtFront.gravValues[i]);
                    }

                    GravityData curGravData = new GravityData();
                    curGravData.gravValues = tmpArray;
                    curGravData.nanoTimestamp = magDataNanoTimestamp;

                    // Listeners run on this worker thread and get the raw sample before
                    // conversion.
                    for (MagneticDetectionListener listener : allMagneticDetectionListeners) {
                        listener.onGotMagneticAndGravityData(curMagData, curGravData);
                    }

                    // 1. 首先第一个线性插值旋转矩阵，再进行相应计算
                    MagneticData curGeoMagneticData_i = transferGeoMagneticData(curMagData, curGravData);

                    // A null result means no rotation matrix could be built. The sample is still
                    // counted as consumed.
                    if (curGeoMagneticData_i != null) {
                        curGeoMagneticData.add(curGeoMagneticData_i);
                    }
                }
                magCurIndex++;
            }

            // 清空无用数据
            allGravRawData.subList(0, gravCurIndex).clear();
            allMagRawData.subList(0, magCurIndex).clear();

            return curGeoMagneticData;
        }

        // Piecewise Aggregate Approximation (PAA) 算法用于数据的滑动平均
        private List<MagneticData> smooth(List<MagneticData> curGeoMagneticData) {
            List<MagneticData> newGeoMagneticData = new ArrayList<>();
            int count = 0;

            double X = 0.0, Y = 0.0, Z = 0.0;
            long timeStamp = 0;

            for (int i = 0; i < curGeoMagneticData.size(); i++) {
                count++;

                MagneticData data = curGeoMagneticData.get(i);
                X += data.magValues[0];
                Y += data.magValues[1];
                Z += data.magValues[2];

                timeStamp += data.nanoTimestamp;

                if (count % PAALength == 0) {
                    MagneticData avgGeoMagneticData = new MagneticData();

                    avgGeoMagneticData.magValues = new float[]{(float) (X / PAALength),
                            (float) (Y / PAALength), (float) (Z / PAALength)};
                    avgGeoMagneticData.nanoTimestamp = timeStamp / PAALength;

                    newGeoMagneticData.add(avgGeoMagneticData);

                    X = Y = Z = 0.0;
                    timeStamp = 0;
                }
            }

            return newGeoMagneticData;
        }

        /**
         * getRotationMatrix returns false when it cannot build a matrix, e.g. in free fall.
         * Otherwise R is a row-major 3x3 matrix whose rows are the world East, North and Up axes
         * in device coordinates.
         */
        private MagneticData transferGeoMagneticData(MagneticData curGeoMagneticData,
                                                     GravityData curGravData) {

            MagneticData newGeoMagneticData = new MagneticData();

            float[] R = new float[9];        // 旋转矩阵
            float[] I = new float[9];        // 倾角矩阵

            float[] iGravity = curGravData.gravValues;
            float[] iGeoMagnetic = curGeoMagneticData.magValues;

            // 2. 计算旋转矩阵 R, 三方磁力仪数据到地磁（东北天）坐标系数据的转换（1）
            boolean flag = SensorManager.getRotationMatrix(R, I, iGravity, iGeoMagnetic);

            // 3. 计算向量在 z 轴上的投影，地磁（东北天）坐标系数据到地磁（东北天）坐标系数据的转换（2）
            if (flag) {
                // Field magnitude, e.g. (30, 0, -40) gives 50.
                float intensity = (float) Math.sqrt(
                        iGeoMagnetic[0] * iGeoMagnetic[0] +
                                iGeoMagnetic[1] * iGeoMagnetic[1] +
                                iGeoMagnetic[2] * iGeoMagnetic[2]);

                // Dot product with the Up row (R[6..8]) gives the field's vertical component.
                float vertical = iGeoMagnetic[0] * R[6 + 0] +
                        iGeoMagnetic[1] * R[6 + 1] + iGeoMagnetic[2] * R[6 + 2];

                // Dot product with the North row. The East axis is built perpendicular to the
                // field, so this is the whole horizontal part.
                float horizontal = iGeoMagnetic[0] * R[3 + 0] +
                        iGeoMagnetic[1] * R[3 + 1] + iGeoMagnetic[2] * R[3 + 2];

                // 4. 放入 newGeoMagneticData 中返回
                newGeoMagneticData.magValues = new float[]{intensity, vertical, horizontal};
                newGeoMagneticData.nanoTimestamp = curGeoMagneticData.nanoTimestamp;

                return newGeoMagneticData;
            } else
                return null;
        }

        /**
         * Feeds each smoothed sample to mCrfAlgo as intensity, vertical and horizontal, runs it
         * once and passes the top positions to listeners. Samples not fed before the time budget
         * runs out are lost, because the caller clears its input afterwards.
         */
        private void calculateMagneticData(List<MagneticData> geoMagneticDataList) {
            if(geoMagneticDataList.isEmpty())
                return;

            DebugTool.printLog(tag, "***********calculateMagneticData************");
            DebugTool.printLog(tag, "geoMagneticDataList.size(): " + geoMagneticDataList.size());

            // 5. 计算下该时期的 potentialInfo
            for (int i = 0; i < geoMagneticDataList.size(); i++) {

                // 500 * 0.8 = 400 ms since the cycle began, which leaves room for mCrfAlgo.run()
                // within the period.
                if (System.currentTimeMillis() - lastTime >= calculationPeriod * 0.8) {
                    DebugTool.printLog(tag, "Warning: Calculation time may be not enough for {@code run()}, we need to break here. You can also give more time for calculation, or change the PAA value.");
                    break;
                }

                MagneticData data = geoMagneticDataList.get(i);
                MagData mData = new MagData(data.magValues[0], data.magValues[1], data.magValues[2], 0.0, 0L, 0);

                long curTime = System.currentTimeMillis();
                mCrfAlgo.inputMagData(mData);

                DebugTool.printLog(tag, "inputMagData" + i + " used time: " + (System.currentTimeMillis() - curTime));

            }

            long curTime = System.currentTimeMillis();
            mCrfAlgo.run();
            DebugTool.printLog(tag, "run() uses time: " + (System.currentTimeMillis() - curTime));

            List topTotalPotentialPos = mCrfAlgo.getResult().topTotalPotentialPos;
            // Timestamp of the last smoothed sample in nanoseconds, taken even when feeding
            // stopped early.
            long timeStamp = geoMagneticDataList.get(geoMagneticDataList.size() - 1).nanoTimestamp;

            if (topTotalPotentialPos != null) {
                DebugTool.printLog(tag, "topTotalPotentialPos.size(): " + topTotalPotentialPos.size());
                for (MagneticDetectionListener listener : allMagneticDetectionListeners) {
                    listener.onTopTotalPotentialPos(topTotalPotentialPos, timeStamp);
                }
            } else {
                DebugTool.printLog(tag, "topTotalPotentialPos == null");
            }
        }

    }

    /**
     * Sensor listeners and the worker start here, but samples are dropped and the worker waits
     * until start() is called.
     */
    public MagneticEngine(Context context) {
        this.context = context;

        // 1. 获取传感器信息
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // 2. 注册 Magnetic 传感器
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mMagSensorEventListener = new MagSensorEventListener();
        mSensorManager.registerListener(mMagSensorEventListener, sensor, 1000000 / sensorFrequency);

        // 3. 注册 Gravity 传感器
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mGravSensorEventListener = new GravSensorEventListener();
        mSensorManager.registerListener(mGravSensorEventListener, sensor, 1000000 / sensorFrequency);

        // 4. 启动主逻辑线程
        mMagneticEngineThread = new MagneticEngineThread();
        mMagneticEngineThread.start();

        mCrfAlgo = new CrfAlgo();
    }

    /**
     * Pending buffers are emptied before state becomes started. needInit asks the worker to clear
     * its own lists, which only that thread touches.
     */
    public void start() {
        init();

        curState = State.started;
        synchronized (stateSynObj) {
            stateSynObj.notify();
        }
    }

    /**
     * Callbacks drop samples from now on, and the worker finishes its current cycle before
     * waiting.
     */
    public void stop() {
        curState = State.stopped;
    }

    /**
     * Unregistering stops callbacks, and interrupting ends the worker at its next wait or sleep.
     */
    public void destroy() {
        curState = State.stopped;

        mSensorManager.unregisterListener(mMagSensorEventListener);
        mSensorManager.unregisterListener(mGravSensorEventListener);

        mMagneticEngineThread.interrupt();
        mMagneticEngineThread = null;
    }

    private void init() {
        synchronized (magDataSynObj) {
            magRawBuffer.clear();
        }

        synchronized (gravDataSynObj) {
            gravRawBuffer.clear();
        }
        needInit = true;
    }

    /**
     * Listeners are called from the worker thread, not from the caller's thread.
     */
    public void addMagneticDetectionListener(MagneticDetectionListener listener) {
        allMagneticDetectionListeners.add(listener);
    }

    public void clearHistory() {
        mCrfAlgo.clearHistory();
    }
}
