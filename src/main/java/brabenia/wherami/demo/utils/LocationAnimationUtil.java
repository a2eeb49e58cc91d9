/*
 * Moves the user's shown locations smoothly toward new targets. The caller's list of current
 * locations is changed in place on a private HandlerThread. Each frame moves every point and
 * radius a quarter of the way toward its target and snaps it once the gap is under a threshold,
 * then redraws again after a delay. Map redraws and camera moves are posted to the main thread. A
 * timestamp taken on each setTarget lets a newer target end an older loop. The constructor starts
 * the thread, setTarget may be called any number of times, and release quits the thread.
 */
package brabenia.wherami.demo.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import brabenia.mapviewapi.MapView;
import brabenia.mapviewapi.MyMapViewAdapter;
import brabenia.wherami.dataapi.model.UserLocation;

/**    
 * Description: 用来移动当前位置的工具函数   
 */
@SuppressWarnings("FieldCanBeLocal")
public class LocationAnimationUtil {
	public final static String TAG = "LocationAnimationUtil";
	/**
	 * Started in the constructor and quit in release; once it has quit, frames posted to
	 * animationHandler are not run.
	 */
	private HandlerThread handlerThread = new HandlerThread("animation");
	private Handler animationHandler;
	private MapView mapView;
	private Handler mainThreadHandler;
	/**
	 * Timestamp of the latest animate call; each loop compares it with the value it captured, so a
	 * newer setTarget ends the older loop at its next frame.
	 */
	private long estimatedTime;
	/**
	 * Each frame covers a quarter of the remaining gap: x moving from 0 to 100 goes 25, 43.75,
	 * 57.8, and so on, until it is within the threshold and snaps.
	 */
	private final float FRAME=(float) 4.;
	/**
	 * Delay in milliseconds between frames.
	 */
	private final int TIME_GAP=60;
	/**
	 * Held by reference and changed in place on the animation thread, while runnables on the main
	 * thread read it.
	 */
	List<UserLocation> currentLocatons;
	List<UserLocation> targetLocations;

	/**
	 * animation执行完毕回调，通过mapview来移动当前位置
	 */
	protected void onAnimationFinished(){
        if(((MyMapViewAdapter) mapView.getMapViewAdapter()).getMapViewData().isLocationFollowing()){
			mainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					// Checked again on the main thread because the list may be empty by the time
					// the runnable runs.
					if(currentLocatons.size()>0){
						mapView.moveTowardsMyLocation();
                    }
				}
			});
        }
	}

	/**
	 * 刷新组件
	 */
	protected void refresh() {
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only the user-location layer is told its data changed, not the whole map.
				mapView.getMapViewAdapter().notifyLayerDataChanged(ConstantValue.LAYER_USER_LOCATION);					
				
			}
		});
		// When the map follows, it recenters on the first location after each frame.
		if(((MyMapViewAdapter) mapView.getMapViewAdapter()).getMapViewData().isMapFolow()){
			mainThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					if(currentLocatons.size()>0){
						mapView.moveTowardsSpecificPoint(currentLocatons.get(0).getAreaId(),currentLocatons.get(0).getPoint().x, currentLocatons.get(0).getPoint().y, false);	
					}						
									
				}
			});			
		}
	}

	public LocationAnimationUtil(MapView mapView,List<UserLocation> currentLocatons) {
		handlerThread.start();
		animationHandler = new Handler(handlerThread.getLooper());
		this.mapView = mapView;
		this.mainThreadHandler = new Handler(Looper.getMainLooper());
		this.currentLocatons = currentLocatons;
	}
	
	/**
	 * Used both for point distance and for radius difference.
	 */
	private final float ANIMATION_THRETHOLD=10f;//动画阀值
	/**
	 * 设置目标
	 * @param targetLocations
	 */
	public void setTarget(List<UserLocation> targetLocations) {
		this.targetLocations = targetLocations;
		// Each call starts a new loop; an older loop still queued ends at its next frame because
		// of the timestamp check.
		animate();
	}

	/**
	 * 停止所有线程
	 */
	public void release() {
        Log.d(TAG, "stop all thread!");
		handlerThread.quit();
	}
	
	/**   
	 * animate:执行动画.  
	 */   
	private void animate() {
		this.estimatedTime=System.currentTimeMillis();
		animationHandler.post(new Runnable() {
			// Captured when the runnable is built and kept across reposts, because postDelayed
			// below reposts this same object.
			private long targetTime=estimatedTime;

			@Override
			public void run() {
				try {
					boolean isChanged = false;
					// With an empty current list nothing is resized or moved, and the radius loop
					// then throws IndexOutOfBoundsException for any target; the catch below ends
					// the loop.
					if(currentLocatons.size()>0){
						if(currentLocatons.size()!=targetLocations.size()){
							if(currentLocatons.size()<targetLocations.size()){
								// New entries are copies of their targets, so they appear at the
								// target at once; extra entries are removed from the end so lower
								// indexes stay valid.
								for(int i = currentLocatons.size();i<targetLocations.size();i++){
									currentLocatons.add(new UserLocation(targetLocations.get(i)));
								}
							}else if(currentLocatons.size()>targetLocations.size()){
								for(int i=currentLocatons.size()-1;i>=targetLocations.size();i--){
									currentLocatons.remove(i);
								}
							}
						}
						for(int i = 0;i<targetLocations.size();i++){
							// Straight-line distance between current and target point at the same
							// index.
							double distance = Math.sqrt(Math.pow(currentLocatons.get(i).getPoint().x-targetLocations.get(i).getPoint().x,2)+ Math.pow(currentLocatons.get(i).getPoint().y-targetLocations.get(i).getPoint().y, 2));							
		                    if(distance<ANIMATION_THRETHOLD){//one step is OK
		                    	// Within the threshold the point snaps to the target, so the loop
		                    	// ends after a finite number of frames.
		                    	currentLocatons.get(i).getPoint().set(targetLocations.get(i).getPoint());
		                    }else{
		                    	isChanged=true;
		                    	currentLocatons.get(i).getPoint().set(currentLocatons.get(i).getPoint().x+(targetLocations.get(i).getPoint().x-currentLocatons.get(i).getPoint().x)/FRAME,
		                                currentLocatons.get(i).getPoint().y+(targetLocations.get(i).getPoint().y-currentLocatons.get(i).getPoint().y)/FRAME);
		                    }
						}
					}
					for(int i = 0;i<targetLocations.size();i++){
						// Radius is eased the same way: 40 toward 0 goes 30, 22.5, 16.9, 12.7,
						// 9.5, then snaps to 0 because 9.5 is under 10.
						float value = Math.abs(currentLocatons.get(i).getRadius()-targetLocations.get(i).getRadius());
						if(value<ANIMATION_THRETHOLD){
							currentLocatons.get(i).setRadius(targetLocations.get(i).getRadius());
                        }else{
                            isChanged=true;
                            currentLocatons.get(i).setRadius(currentLocatons.get(i).getRadius() + (targetLocations.get(i).getRadius()-currentLocatons.get(i).getRadius())/FRAME);
						}						
					}
					// keep animating only while something moved and no newer target was set
					if(isChanged&&(targetTime==estimatedTime)){
						animationHandler.postDelayed(this,TIME_GAP);
					}else{
						// Also reached by a loop that a newer target has taken over, not only when
						// everything has settled.
						onAnimationFinished();
					}
                    // Runs on every frame, including the last, so the final snapped values are
                    // drawn.
                    refresh();
				} catch (NullPointerException e){
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		});
		
	}



}
