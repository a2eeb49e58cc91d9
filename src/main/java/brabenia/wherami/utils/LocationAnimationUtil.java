/*
 * Animates a shared list of user locations towards target positions and radii on its own
 * HandlerThread, then posts map redraws and camera moves to the main thread. setTarget stores new
 * targets and queues a run that moves every value a quarter of the way, rescheduling itself every
 * 60 ms until all values snap. The caller's current list is changed in place and also serves as
 * the lock. A generation counter lets a newer setTarget stop the older loop; release ends the
 * thread.
 */
package brabenia.wherami.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import brabenia.mapviewapi.MapView;
import brabenia.mapviewapi.MyMapViewAdapter;
import brabenia.wherami.dataapi.model.UserLocation;

public class LocationAnimationUtil {
	public static final String TAG="LocationAnimationUtil";
	List<UserLocation> currentLocatons;
	List<UserLocation> targetLocations;
	private MapView mapView;
	private Handler animationHandler;
	private HandlerThread handlerThread=new HandlerThread("animation");
	private Handler mainThreadHandler;
	/**
	 * Volatile so a run on the animation thread sees the increment made on the thread calling
	 * setTarget.
	 */
	private volatile long targetGeneration;
	protected void refresh() {
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				mapView.getMapViewAdapter().notifyLayerDataChanged(ConstantValue.LAYER_USER_LOCATION);
			}
		});

		// The move reads the first location under the list lock because the animation thread may
		// be resizing or changing the list at the same time.
		if(((MyMapViewAdapter)mapView.getMapViewAdapter()).getMapViewData().isMapFolow()) {
			mainThreadHandler.post(new Runnable() {
				@Override
                public void run() {
					synchronized (currentLocatons) {
					if(currentLocatons.size()>0){
					mapView.moveTowardsSpecificPoint(currentLocatons.get(0).getAreaId(),
							currentLocatons.get(0).getPoint().x, currentLocatons.get(0).getPoint().y,false);}
					}
				}
			});
		}
	}

	protected void onAnimationFinished() {
		if(((MyMapViewAdapter)mapView.getMapViewAdapter()).getMapViewData().isLocationFollowing())
		{
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (currentLocatons.size() > 0) {
						mapView.moveTowardsMyLocation();
					}
				}
			});
		}

	}
	/**
	 * The passed list is kept, not copied, and is the lock every run takes; other readers of it
	 * should synchronize on it as well.
	 */
	public LocationAnimationUtil(MapView mapView,List<UserLocation> currentLocations){
		handlerThread.start();;
		animationHandler=new Handler(handlerThread.getLooper());
		this.mapView=mapView;
		mainThreadHandler = new Handler(Looper.getMainLooper());
		this.currentLocatons = currentLocations;
	}
	public void setTarget(List<UserLocation> targetLocations){
		this.targetLocations=targetLocations;
		animate();
	}
	public void release(){
        Log.d(LocationAnimationUtil.TAG, "stop all thread!");
		// quit drops queued steps, so a running animation stops without onAnimationFinished, and
		// later posts to animationHandler are ignored.
		handlerThread.quit();
	}
	/**
	 * Each run captures this stamp. A newer setTarget() advances it, so the older loop stops
	 * rescheduling.
	 */
	private void animate() {
		targetGeneration++;
		animationHandler.post(new Runnable() {
			private long generation = targetGeneration;

			@Override
			public void run() {
				try {
					synchronized (currentLocatons) {
					boolean notFinished = false;
				if (currentLocatons.size() > 0 || targetLocations.size() > 0) {

					// Resizes the current list to the target length: new entries are copies of
					// their targets, so they start in place, and extras are removed from the end
					// backwards so the indices stay valid.
					if (currentLocatons.size() != targetLocations.size()) {
						if (currentLocatons.size() < targetLocations.size()) {
							for (int i = currentLocatons.size(); i < targetLocations.size(); i++) {
								currentLocatons.add(new UserLocation(targetLocations.get(i)));
							}
						} else if (currentLocatons.size() > targetLocations.size()) {
							for (int i = currentLocatons.size() - 1; i >= targetLocations.size(); i--) {
								currentLocatons.remove(i);
							}
						}
					}
						for (int i = 0; i < targetLocations.size(); i++) {

							double distance = Math.sqrt((Math.pow(
									(currentLocatons.get(i).getPoint().x - targetLocations.get(i).getPoint().x), 2)) +
									(Math.pow((currentLocatons.get(i).getPoint().y - targetLocations.get(i).getPoint().y), 2)));

							// Under the threshold the point snaps; otherwise it moves a quarter of
							// the gap. A gap of 100 becomes 75, then 56.25 and so on, drops under
							// 10 after nine steps and snaps on the tenth run.
							if (distance < ConstantValue.ARRIVE_TARGET_THRETHOLD) {
								currentLocatons.get(i).getPoint().set(targetLocations.get(i).getPoint());
							} else {
								currentLocatons.get(i).getPoint()
										.set(currentLocatons.get(i).getPoint().x + (targetLocations.get(i).getPoint().x -
														currentLocatons.get(i).getPoint().x)/4,
												currentLocatons.get(i).getPoint().y + (targetLocations.get(i).getPoint().y -
														currentLocatons.get(i).getPoint().y)/4);
										notFinished = true;

							}
						}
					}
					// Radii ease the same way with the same threshold; with both lists empty
					// neither loop runs and the run finishes at once.
					for (int i = 0; i < targetLocations.size(); i++) {

						if (Math.abs(currentLocatons.get(i).getRadius() - targetLocations.get(i).getRadius()) < ConstantValue.ARRIVE_TARGET_THRETHOLD) {
							currentLocatons.get(i).setRadius(targetLocations.get(i).getRadius());
						} else {
							currentLocatons.get(i).setRadius(currentLocatons.get(i).getRadius() +
									(targetLocations.get(i).getRadius() - currentLocatons.get(i).getRadius()) / 4);
							notFinished = true;
						}
					}

					// A superseded run has still applied one step; it ends here and also calls
					// onAnimationFinished.
					if (notFinished && (generation == targetGeneration))
						animationHandler.postDelayed(this, 60);
					else
						onAnimationFinished();

					refresh();
					}
					}catch(NullPointerException e)
					{
						// An exception ends the loop with no reschedule, no onAnimationFinished
						// and no refresh.
						e.printStackTrace();
					}
					catch(IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
			}
		});

	}


}
