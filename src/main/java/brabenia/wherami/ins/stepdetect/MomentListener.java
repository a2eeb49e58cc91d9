/*
 * Fires onMoved when the squared magnitude of a sensor sample differs from the previous sample's
 * by more than 0.1; subclasses supply the reaction.
 */
package brabenia.wherami.ins.stepdetect;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public abstract class MomentListener implements SensorEventListener {

	private double pre_norm;
	
	public MomentListener() {
		pre_norm = 0;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		double norm = 0;
		
		for (float v : event.values)
			norm += v * v;
		
		// norm holds the squared magnitude; the first sample is compared with 0, so any reading
		// whose squared magnitude exceeds 0.1 fires.
		if (Math.abs(norm - pre_norm) > 0.1)
			onMoved();
		
		pre_norm = norm;
	}
	
	public abstract void onMoved();

}
