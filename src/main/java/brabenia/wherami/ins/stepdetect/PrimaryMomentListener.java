/*
 * Signals motion when any of the first three sensor axes keeps changing in one direction for a
 * cumulative amount above 1, calling onMoved at most once per sample.
 */
package brabenia.wherami.ins.stepdetect;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public abstract class PrimaryMomentListener implements SensorEventListener {

	private double a[];
	private boolean isUp[];
	private double preNorm[];
	
	public PrimaryMomentListener() {
		a = new double[3];
		isUp = new boolean[3];
		preNorm = new double[3];
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		boolean isMoved = false;
		for (int i = 0; i < 3; i++) {
			
			// A sample that continues the current run adds its step to preNorm[i], while a
			// reversal restarts the total with this step alone. For example, starting from zero,
			// samples 0.5 then 1.2 accumulate 0.5 and then 1.2, which fires.
			if ((isUp[i] && a[i] - event.values[i] >= 0) || (!isUp[i] && event.values[i] - a[i] > 0)) {
				
				preNorm[i] += Math.abs(event.values[i] - a[i]);
				if (preNorm[i] > 1)
					isMoved = true;
			} else preNorm[i] = Math.abs(event.values[i] - a[i]);
			
			isUp[i] = a[i] - event.values[i] >= 0;
			a[i] = event.values[i];
		}
		
		if (isMoved)
			onMoved();
	}
	
	public abstract void onMoved();
	
}
