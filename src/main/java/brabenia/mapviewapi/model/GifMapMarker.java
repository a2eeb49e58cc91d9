/*
 * Shows a still or animated image marker whose frames are fetched on a worker thread and shared by
 * URL through two static synchronized maps: one holds frame bitmaps and the other holds cumulative
 * frame end times. The first draw for a URL stores a null placeholder and starts the fetch. Later
 * draws read the maps, choose a frame from elapsed uptime, set it with setmIcon and hand drawing
 * to MapMarker. A failed fetch removes the placeholder after one second, so a later draw can start
 * a new one.
 */
package brabenia.mapviewapi.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.wherami.common.http.HttpHelper;
import brabenia.wherami.common.image.GifDecoder;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.utils.Size;

public class GifMapMarker extends MapMarker {
	/**
	 * Keyed by URL; a key whose value is null means a fetch is running or has produced nothing. It
	 * is synchronized because drawing, worker and timer threads all use it.
	 */
	public static Map<String, ArrayList<Bitmap>> sGifCache = Collections.synchronizedMap(new HashMap<String, ArrayList<Bitmap>>());
	public static Map<String, ArrayList<Integer>> sDelay = Collections.synchronizedMap(new HashMap<String, ArrayList<Integer>>());
	private ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
	private ArrayList<Integer> mDelays = new ArrayList<Integer>();
	private int mCurrentFrame = 0;
	private long mStartTime = -1;
	private Context mContext;
	private String gifUrl = null;
	private static Timer sTimer= new Timer(true);
	private boolean notValid;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param location
	 *            地图要素的地偶位置(x,y,areaId)<br>
	 * @param gifUrl
	 *            地图要素的资源路径
	 * @param size
	 *            地图要素的宽和高
	 * @param isScaleWithMap
	 *            地图要素是否随着地图的放大缩小而进行绘制
	 */
	public GifMapMarker(Context context, MapLocation location, String gifUrl,
			float size, boolean isScaleWithMap) {
		super(context, location, size, isScaleWithMap);
		mContext = context;
		this.gifUrl = gifUrl;
		if (gifUrl == null || gifUrl.equals("")) {
			notValid = true;
			return;
		} else {
			if (sGifCache.get(gifUrl) != null) {
				mFrames = sGifCache.get(gifUrl);
				mDelays = sDelay.get(gifUrl);
			}
		}
	}

	private class GetGifRunnable implements Runnable {
		private String url;

		public GetGifRunnable(String url) {
			this.url = url;
		}

		public void run() {
			// On failure the null placeholder stays for one second, so draws in that time start no
			// new fetch. Removing it lets the next draw start one.
			if (!decodeGifs(url)) {
				Log.v("gif", "request gif failed:  " + url);
				// allow a retry after one second
				sTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						sGifCache.remove(url);
						
					}
				}, 1000);
			}
		}
	}

	private boolean decodeGifs(String url) {
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		ArrayList<Integer> delay = new ArrayList<Integer>();
		// The text after the last dot decides the path: anything other than gif is fetched as one
		// still image.
		String[] strs = url.split("\\.");
		if (strs != null && strs.length > 0
				&& !strs[strs.length - 1].equals("gif")) {
			// not a gif
			Bitmap bitmap;
			try {
				bitmap = new HttpHelper().getImageByGet(url, null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (bitmap == null)
				return false;
			frames.add(Global.scaleBitmapFitToSize(bitmap, new Size((int) mSize,
					(int) mSize)));
			// A single delay of 1 makes the total time 1, so updateFrame's modulo is 0 and frame 0
			// is shown.
			delay.add(1);
			sGifCache.put(url, frames);
			sDelay.put(url, delay);
			Log.v("gif", "not a gif");
			
		} else {
			GifDecoder gd;
			try {
				gd = new HttpHelper().getGifByGet(url, null);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if (gd != null) {
				int nextDelay = 0;
				for (int i = 0; i < gd.getFrameCount(); i++) {
					gd.advance();
					frames.add(Global.scaleBitmapFitToSize(
							gd.getNextFrame(), new Size((int) mSize,
									(int) mSize)));
					// Delays are summed, so frame delays of 100, 100 and 200 are stored as 100,
					// 200 and 400.
					nextDelay += gd.getNextDelay();
					delay.add(nextDelay);
				}
				// With zero frames nothing is stored and true is still returned, so the null
				// placeholder remains and no retry is scheduled.
				if (url != null && frames.size() > 0) {
					sGifCache.put(url, frames);
					sDelay.put(url, delay);
				}
			}
		}
		return true;
		
	}


	@Override
	public void draw(Canvas canvas, Matrix matrix, float scale, int areaId) {
		if(notValid)
			return;
		// Fields are reloaded from the cache on every draw. Clearing them first means a missing
		// entry leaves nothing to draw instead of earlier frames.
		mFrames = null;
		mDelays = null;
		mIcon = null;
		if (gifUrl != null)
			if (!sGifCache.containsKey(gifUrl)) {
				// The placeholder makes containsKey true, so later draws do not start a second
				// thread for the same URL.
				sGifCache.put(gifUrl, null);
				new Thread(new GetGifRunnable(gifUrl)).start();
			} else {
				mFrames = sGifCache.get(gifUrl);
				mDelays = sDelay.get(gifUrl);
			}
		if(mFrames==null || mFrames.size()==0){
			mIcon = null;
			return;
		}
		
		updateFrame();
		super.draw(canvas, matrix, scale, areaId);
	}

	public void updateFrame() {
		long now = SystemClock.uptimeMillis();

		long newDt;
		if (mStartTime == -1) {
			mStartTime = now;
			newDt = 0;
		} else {
			// Elapsed time wraps at the last cumulative delay. With 100, 200 and 400, an elapsed
			// 450 gives 450 % 400 = 50, which lies in [0, 100) and selects frame 0; an elapsed 250
			// lies in [200, 400) and selects frame 2.
			long totalTime = mDelays.get(mDelays.size() - 1);
			// With all frame delays zero the first frame stays.
			newDt = totalTime > 0 ? (now - mStartTime) % totalTime : 0;
		}

		// mDelays holds cumulative end times of each frame
		int previousDelay = 0;
		for (int i = 0; i < mDelays.size(); i++) {
			int nextDelay = mDelays.get(i);
			if (newDt >= previousDelay && newDt < nextDelay) {
				mCurrentFrame = i;
				break;
			}
			previousDelay = nextDelay;
		}
		setmIcon(mFrames.get(mCurrentFrame));

	}

	/**
	 * Only the URL changes; notValid is not cleared.
	 */
	public void setGifUrl(String gifUrl) {
		this.gifUrl = gifUrl;
	}
}
