/*
 * Wraps android.util.Log so that every level passes through one isLog switch. While the switch is
 * true, each call forwards the tag and text unchanged.
 */
package brabenia.wherami.lbs.utils;

public class Log {
	private static boolean isLog = true;
	/**
	 * Set once, when the class is initialized, to the current time in milliseconds.
	 */
	public static long code = System.currentTimeMillis();
	
	public static void v(String tag , String text) {
		if(isLog) {
			android.util.Log.v(tag, text);
		}
	}
	
	public static void e(String tag , String text) {
		if(isLog) {
			android.util.Log.e(tag, text);
		}
	}
	
	public static void i(String tag , String text) {
		if(isLog) {
			android.util.Log.i(tag, text);
		}
	}
	
	public static void d(String tag , String text) {
		if(isLog) {
			android.util.Log.d(tag, text);
		}
	}
	
	public static void w(String tag , String text) {
		if(isLog) {
			android.util.Log.w(tag, text);
		}
	}
}
