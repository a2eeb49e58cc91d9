/*
 * Wraps android.util.Log so every message gets a "Message: " prefix and, when no throwable is
 * passed, is followed by the stack trace of whoever called the logger. The one-argument overloads
 * fill in the "wherami" tag. The two-argument overloads pass a null throwable. Both delegate to
 * the three-argument forms, which build the text through formatMsg.
 */
package brabenia.wherami.dataapi.utils;

import android.util.Log;

public class CustomLog {
	
	private static String defaultTag = "wherami";
	
	// Stack trace of the caller, starting at the first frame outside CustomLog
	private static String getInvoationTrace(){
		StringBuilder sb = new StringBuilder();
		
		StackTraceElement[] streleArray = Thread.currentThread().getStackTrace();
		boolean projectTracked = false;
		// Skips the first two frames, then skips leading CustomLog frames. Once the first outside
		// frame is found, projectTracked makes every later frame appear, even later CustomLog
		// ones.
		for(int i=2; i<streleArray.length; i++){
			StackTraceElement traceEle = streleArray[i]; 
			String traceClassName = traceEle.getClassName();
			if(projectTracked || !traceClassName.equals(CustomLog.class.getName())){
				sb.append("at " + traceEle.toString());
				// Frames are newline-separated with none after the array's last element; if no
				// frame lies outside CustomLog the result is empty.
				if(i<streleArray.length-1) sb.append('\n');
				projectTracked = true;
			}
		}
		return sb.toString();
	}
	
	// Without a throwable, the caller's stack trace is appended to the message
	private static String formatMsg(String msg, Throwable tr){
		// With a throwable, Log prints its trace itself, so only "Message: x" is built. With null,
		// formatMsg("x", null) gives "Message: x", a newline, then one "at ..." line per caller
		// frame.
		return "Message: " + msg + (tr==null?("\n" + getInvoationTrace()):"");
		
	}
	
	public static void v(String msg) { v(defaultTag, msg, null); }
	public static void d(String msg) { d(defaultTag, msg, null); }
	public static void i(String msg) { i(defaultTag, msg, null); }
	public static void w(String msg) { w(defaultTag, msg, null); }
	public static void e(String msg) { e(defaultTag, msg, null); }
	public static void wtf(String msg) { wtf(defaultTag, msg, null); }
	
	public static void v(String tag, String msg) { v(tag, msg, null); }
	public static void d(String tag, String msg) { d(tag, msg, null); }
	public static void i(String tag, String msg) { i(tag, msg, null); }
	public static void w(String tag, String msg) { w(tag, msg, null); }
	public static void e(String tag, String msg) { e(tag, msg, null); }
	public static void wtf(String tag, String msg) { wtf(tag, msg, null); }
	
	public static void v(String tag, String msg, Throwable e) {
		Log.v(tag, formatMsg(msg, e), e);
	}
	
	public static void d(String tag, String msg, Throwable e) {
		Log.d(tag, formatMsg(msg, e), e);
	}
	
	public static void i(String tag, String msg, Throwable e) {
		Log.i(tag, formatMsg(msg, e), e);
	}
	
	public static void w(String tag, String msg, Throwable e) {
		Log.w(tag, formatMsg(msg, e), e);
	}
	
	public static void e(String tag, String msg, Throwable e) {
		Log.e(tag, formatMsg(msg, e), e);
	}

	public static void wtf(String tag, String msg, Throwable e) {
		Log.wtf(tag, formatMsg(msg, e), e);
	}
	

}
