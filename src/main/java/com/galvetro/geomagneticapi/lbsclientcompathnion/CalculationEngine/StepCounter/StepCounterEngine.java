/*
 * Publishes walking state in a static volatile flag that any thread can read, fed by an
 * accelerometer listener registered at game rate. Each event's timestamp is stored before the
 * event is passed on, so if the detector reports a movement while handling it, lastMoveTime gets
 * that event's time. The check after it then clears the flag once events arrive more than
 * stillPeriod after the last movement. start registers the listener, stop unregisters it and
 * clears the flag, and destroy only calls stop.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.StepCounter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import brabenia.wherami.ins.stepdetect.PrimaryMomentListener;

/**
 * Tells the other engines whether the user is walking: the accelerometer's movement detector marks
 * walking on each movement, and walking ends after stillPeriod without one.
 */
public class StepCounterEngine {
    public static volatile boolean isWalking = false;

    /**
     * 1.5 s on the event clock: with the last movement at time t, an event at t + 1.6e9 ns clears
     * walking and one at t + 1.4e9 ns keeps it.
     */
    private static final long stillPeriod = 1500000000L; // ns

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private long curEventTime;
    private long lastMoveTime;

    private final PrimaryMomentListener mMomentListener = new PrimaryMomentListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Stored before the call below, so onMoved, if called from inside it, stamps this
            // event's time.
            curEventTime = event.timestamp;
            super.onSensorChanged(event);
            // A movement found in this same event makes the difference 0, so the flag stays set.
            if (curEventTime - lastMoveTime > stillPeriod) {
                isWalking = false;
            }
        }

        @Override
        public void onMoved() {
            lastMoveTime = curEventTime;
            isWalking = true;
        }
    };

    public StepCounterEngine(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start() {
        // Without an accelerometer nothing is registered and isWalking stays false.
        if (mAccelerometer != null) {
            mSensorManager.registerListener(mMomentListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        mSensorManager.unregisterListener(mMomentListener);
        // No events follow the unregister, so the flag would otherwise keep its last value.
        isWalking = false;
    }

    public void destroy() {
        stop();
    }
}
