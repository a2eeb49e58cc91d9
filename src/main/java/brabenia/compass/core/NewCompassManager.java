/*
 * Computes a compass heading from accelerometer and magnetometer readings and pushes it to
 * registered CompassListener objects. The single instance is created lazily from the SensorManager
 * of a static Context, so setContext must be called before the first getInstance.
 * registerCompassListener subscribes one shared SensorEventListener to several sensors. On each
 * event it keeps the latest gravity and geomagnetic arrays and tracks magnetometer accuracy. Once
 * both arrays exist, it derives the yaw, rounds it toward zero to whole degrees and reports it
 * negated. If accuracy stays low for over 30 s, sendCommanToCalibrate pauses updates until
 * accuracy recovers, the dialog is dismissed or calibrate is called.
 */
package brabenia.compass.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import brabenia.wherami.dataapi.language.LanguageController;

/**
 * An utility class for using phone's magnetometer. <br>
 * This class provides listener based convenient use of the magnetic compass logic which actually is a head direction
 * detection.
 */
public class NewCompassManager
{
	private static final int refresh_time = 10 * 1000;
	/**
	 * Length of each axis's ring buffer in mDiffArr; every sample adds r/1500 to the running mean
	 * in mDiff and drops the evicted one.
	 */
	private static final int sliding_window_size = 1500;
	private static final float magnet_noise_threshold = 60.0f;
	private static final float angular_speed_threshold = 3.5f;

	public static float norhtPointCorrection;
	public static double angleCorrection;
	private ArrayList<CompassListener> mCompassListeners = new ArrayList<CompassListener>();

	/**
	 * Latest yaw in degrees, truncated toward zero to a whole number before it is reported.
	 */
	private float azimut;

	private SensorEventListener mSensorEventListener;

	private Sensor magnetSensor;

	private Sensor accelSensor;

	private Sensor gyroscopeSensor;

	private final SensorManager mSensorManager;

	private Sensor rotateSensor;
	private float low_pass_factor = 0.48f;
	/**
	 * Scales each normalized magnet-minus-reference difference before it enters the sliding
	 * average.
	 */
	private float high_pass_factor = 0.1f;

	private float[] magnetFieldValues = new float[3];
	private float[] accelerometerValues = new float[3];
	private float magnet_field_intensity = 0.0f;
	private float max_angular_speed = 0.0f;
	private boolean mDirectionStarted = false;
	/**
	 * Per-axis reference angles: seeded from the first magnet reading, then advanced by each
	 * rotation delta in calibrateMagnetDegree.
	 */
	public float mReferenceDegree[] = new float[3];
	public float magnetDegree[] = new float[3];
	private final float quatDegrees[] = new float[3];
	private final float rotateDegrees[] = new float[3];
	private float deltaAngular[] = new float[3];
	private float angularSpeed[] = new float[3];
	/**
	 * Running mean of the scaled differences over the last sliding_window_size samples, kept
	 * incrementally rather than re-summed.
	 */
	public float mDiff[] = new float[3];
	/**
	 * Ring buffer of past samples, so each one can be subtracted from mDiff when its slot is
	 * overwritten.
	 */
	private float[][] mDiffArr = new float[3][sliding_window_size];

	/**
	 * Shared write index into the ring buffers; it is reset to 0 when it reaches
	 * sliding_window_size.
	 */
	private int iter = 0;
	private long period = 0;

	private float[] Rmatrix = new float[9];
	private float[] deltaQuater = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	private float[] oldQuaternion = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	private float[] newQuaternion = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	/**
	 * Most recent accelerometer and magnetometer value arrays; a heading is computed only once
	 * both are non-null.
	 */
	private float mGravity[];
	private float mGeomagnetic[];
	/**
	 * Last magnetometer accuracy, passed to listeners as the reliability flag.
	 */
	private int accuracy;
	private int magneticFieldAccuracy = 0;
	/**
	 * While false, sensor events are dropped before any heading is computed.
	 */
	private boolean isCalibrated = true;
	/**
	 * Time of the last good reading or last prompt; it is used to measure 30 s of continuous poor
	 * accuracy.
	 */
	private long lastAccuracyCheck = System.currentTimeMillis();
	/**
	 * Stops repeated prompts until the dialog's button resets it.
	 */
	private boolean isCalibrationCommandSent = false;
	/**
	 * The calibration dialog is shown only if this was set within the last 3 s.
	 */
	private long positionTimeStamp = 0;
	double angle = 0;
	private HandlerThread mCalculationHandlerThread;
	private Handler mCalculationHandler;

	private NewCompassManager(SensorManager sensorManager)
	{

		mSensorManager = sensorManager;
		magnetSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		gyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		rotateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// Resets the filter state before the listener exists, so the first events see zeroed
		// buffers.
		this.initValues();
		mCalculationHandlerThread = new HandlerThread("Compass Calculation Thread");
		mCalculationHandlerThread.start();
		mCalculationHandler = new Handler(mCalculationHandlerThread.getLooper());

		this.mSensorEventListener = new SensorEventListener()
		{
			private long startTime = 0;

			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}

			public void onSensorChanged(SensorEvent event)
			{
				// Events from the rotation-vector, gyroscope and orientation sensors match neither
				// branch but still reach the heading computation with the stored arrays.
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
					mGravity = event.values;

				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				{
					mGeomagnetic = event.values;
					// Medium or high accuracy counts as good: it restarts the 30 s timer and
					// re-enables headings.
					if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE && event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW)
					{
						lastAccuracyCheck = System.currentTimeMillis();
						isCalibrated = true;
					}
					else
					{
						// Example: if accuracy is low from t=0 to t=31 s, one prompt is sent and
						// the timer restarts, so the next check comes 30 s later.
						if (System.currentTimeMillis() - lastAccuracyCheck > 30 * 1000)
						{
							if (!isCalibrationCommandSent)
							{
								sendCommanToCalibrate();
							}
							lastAccuracyCheck = System.currentTimeMillis();
						}
					}
					accuracy = event.accuracy;
				}

				if (!isCalibrated) return;
				if (mGravity != null && mGeomagnetic != null)
				{
					float R[] = new float[9];
					float I[] = new float[9];
					// getRotationMatrix returns false for degenerate input, such as near free
					// fall; such an event is skipped.
					boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

					if (success)
					{
						float orientation[] = new float[3];
						// orientation[0] is the azimuth in radians, between -π and π.
						SensorManager.getOrientation(R, orientation);
						azimut = orientation[0]; // yaw
						
						// Example: -0.5 rad becomes -28.65° and is truncated to -28.
						azimut = (int) Math.toDegrees(azimut);

						for (CompassListener listener : mCompassListeners)
						{
							// A yaw of 90 is reported as -90; the flag is true only for medium or
							// high accuracy.
							listener.onDirectionChanged(-azimut, accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE && accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW);
						}

					}
				}

			}
		};

	}

	private static String mLangPref;

	/**
	 * Language key used to look up the calibration dialog's title and message.
	 */
	public static void setLangPref(String LangPref)
	{
		mLangPref = LangPref;
	}

	/**
	 * volatile so that the double-checked locking in getInstance sees a fully built instance.
	 */
	private volatile static NewCompassManager instance;

	/**
	 * Precondition: setContext has been called, since the SensorManager is taken from the static
	 * context.
	 */
	public static NewCompassManager getInstance()
	{
		if (instance == null)
		{
			synchronized (NewCompassManager.class)
			{
				if (instance == null)
				{
					instance = new NewCompassManager((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
				}
			}
		}
		return instance;
	}

	private static Context context;

	/**
	 * The same context is also used to build the calibration dialog.
	 */
	public static void setContext(Context c)
	{
		synchronized (NewCompassManager.class)
		{
			context = c;
		}
	}

	/**
	 * Re-enables heading updates and restarts the 30 s timer; it leaves isCalibrationCommandSent
	 * unchanged.
	 */
	public void calibrate()
	{
		isCalibrated = true;
		lastAccuracyCheck = System.currentTimeMillis();
	}

	public int getAccuracy()
	{
		return accuracy;
	}

	public void setDrawPositionTimeStamp(long time)
	{
		positionTimeStamp = time;
	}

	/**
	 * The flags are set first, so updates pause even when the 3 s window below suppresses the
	 * dialog.
	 */
	public void sendCommanToCalibrate()
	{
		isCalibrated = false;
		isCalibrationCommandSent = true;
		System.out.println("sendCommanToCalibrate()");
		String alertTitle = LanguageController.getString("calibrate_title", mLangPref);
		String aletMsg = LanguageController.getString("calibrate_msg", mLangPref);
		if (System.currentTimeMillis() - positionTimeStamp < 3 * 1000)
		{

			new AlertDialog.Builder(context)
					.setTitle(alertTitle)
					.setMessage(aletMsg)
					.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						// Dismissing the dialog allows future prompts and resumes heading updates.
						public void onClick(DialogInterface dialog, int which)
						{
							isCalibrationCommandSent = false;
							lastAccuracyCheck = System.currentTimeMillis();
							isCalibrated = true;
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	/**
	 * Subscribes the one shared listener to all five sensors at UI rate; unregisterCompassListener
	 * removes it from all of them.
	 */
	public void registerCompassListener()
	{
		mSensorManager.registerListener(mSensorEventListener, rotateSensor, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mSensorEventListener, accelSensor, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mSensorEventListener, magnetSensor, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mSensorEventListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mSensorEventListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterCompassListener()
	{
		mSensorManager.unregisterListener(mSensorEventListener);
	}

	/**
	 * This list is iterated on every heading update.
	 */
	public void addCompassListener(CompassListener compassListener)
	{
		this.mCompassListeners.add(compassListener);
	}

	public void removeCompassListener(CompassListener compassListener)
	{
		this.mCompassListeners.remove(compassListener);
	}

	@Override
	protected void finalize() throws Throwable
	{
		mCalculationHandlerThread.interrupt();
		mSensorManager.unregisterListener(mSensorEventListener);
		super.finalize();
	}

	/**
	 * Two modes. A magnet reading records the angles and seeds the reference on first use. A
	 * rotation adds a delta to the reference. Each sample computes r = normalize(magnet −
	 * reference) × 0.1 and updates the mean. Example: magnet 10, reference 350 gives -340,
	 * normalized to 20, so r is 2 and mDiff gains 2/1500.
	 */
	private synchronized void calibrateMagnetDegree(float[] degree, boolean isRotateEvent)
	{

		if (!isRotateEvent)
		{
			for (int i = 0; i < degree.length; i++)
			{
				this.magnetDegree[i] = degree[i];
			}

			if (!mDirectionStarted)
			{
				for (int i = 0; i < degree.length; i++)
				{
					this.mReferenceDegree[i] = degree[i];
				}

				mDirectionStarted = true;
			}
			else
			{
				for (int j = 0; j < this.magnetDegree.length; j++)
				{
					float r = normalize(this.magnetDegree[j] - this.mReferenceDegree[j]);
					r = r * high_pass_factor;

					if (iter >= sliding_window_size) iter = 0;

					// The evicted sample is removed before the new one is added, so mDiff stays
					// the window sum divided by its size.
					this.mDiff[j] -= this.mDiffArr[j][iter] / sliding_window_size;
					this.mDiff[j] += r / sliding_window_size;

					this.mDiffArr[j][iter++] = r;

				}
			}
		}
		else if (this.mDirectionStarted)
		{

			for (int i = 0; i < this.magnetDegree.length; i++)
			{
				this.mReferenceDegree[i] = this.mReferenceDegree[i] + degree[i];

				this.mReferenceDegree[i] = normalize(this.mReferenceDegree[i]);

				float r = normalize(this.magnetDegree[i] - this.mReferenceDegree[i]);
				r = r * high_pass_factor;

				if (iter >= sliding_window_size) iter = 0;

				this.mDiff[i] -= this.mDiffArr[i][iter] / sliding_window_size;
				this.mDiff[i] += r / sliding_window_size;

				this.mDiffArr[i][iter++] = r;

			}

		}
	}

	public boolean init = true;

	/**
	 * Re-anchors the reference and quatDegrees to the current magnetDegree and clears all
	 * averages; calling it again restarts the filter.
	 */
	public void initValues()
	{

		this.mDirectionStarted = false;
		this.max_angular_speed = 0.0f;
		this.iter = 0;
		for (int i = 0; i < this.magnetDegree.length; i++)
		{

			this.mReferenceDegree[i] = this.magnetDegree[i];
			this.quatDegrees[i] = this.magnetDegree[i];
			this.mDiff[i] = 0.0f;
			this.rotateDegrees[i] = 0.0f;

			for (int j = 0; j < sliding_window_size; j++)
			{
				this.mDiffArr[i][j] = 0.f;
			}

		}

		for (int i = 0; i < this.oldQuaternion.length; i++)
		{
			this.oldQuaternion[i] = this.newQuaternion[i] = this.deltaQuater[i] = 0.0f;
		}

	}

	/**
	 * Wraps an angle into [-180, 180): 190 becomes -170, -180 stays, and 540 becomes 180 and then
	 * -180.
	 */
	public float normalize(float direction)
	{

		while (direction >= 180f)
			direction -= 360f;

		while (direction < -180f)
			direction += 360f;

		return direction;
	}

	public boolean isConverged = false;
	public double current = 0;

	public double savedCurrent;
	private Sensor orientationSensor;
	public boolean enabled = false;
	public int rotationUnit = 30;
	public boolean isRotationEnabled = true;
	double lastRotTime = 90;
	double lastRotDegree = 0;

}
