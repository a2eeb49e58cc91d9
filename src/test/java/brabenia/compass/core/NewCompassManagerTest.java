/*
 * Robolectric test that NewCompassManager turns one gravity sample and one magnetic sample into a
 * single heading for its listeners. It adds shadow accelerometer and magnetometer sensors and
 * clears the singleton. It then sets the context, registers the manager's sensor listener and adds
 * a listener that records each direction. Finally it pushes the gravity event and then the field
 * event to the registered listeners and checks the one heading that results.
 */
package brabenia.compass.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The plain Application: the test needs none of MyApplication's start work.
@Config(application = Application.class)
public class NewCompassManagerTest {

	@Test
	public void theHeadingFromGravityAndMagneticFieldReachesListeners() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The shadow lets the test add sensors and push events to the registered listeners.
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		// The singleton may hold another test's sensor manager.
		Field instance = NewCompassManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the static field null, the next getInstance builds a manager from this test's
		// context.
		instance.set(null, null);
		NewCompassManager.setContext(context);
		NewCompassManager.getInstance().registerCompassListener();
		// Final so the anonymous listener can append to it.
		final List<Float> directions = new ArrayList<Float>();
		NewCompassManager.getInstance().addCompassListener(new CompassListener() {
			public void onDirectionChanged(float direction, boolean accurate) {
				directions.add(direction);
			}
		});

		// Lying flat with its top to the east: magnetic north is along the device's -x.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 9.81f }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(new float[] { -30, 0, -40 }).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());

		// Two events but one callback: the gravity sample alone gives no direction.
		assertEquals(1, directions.size());
		// The expected heading for this pose is -90, and half a degree is allowed for float
		// rounding.
		assertEquals(-90, directions.get(0), 0.5);
	}
}
