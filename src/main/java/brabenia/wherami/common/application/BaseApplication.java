package brabenia.wherami.common.application;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

/**
 * Application base of the apps built on this library. It keeps the application context for code
 * that has no context of its own (Global).
 */
public class BaseApplication extends MultiDexApplication {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
