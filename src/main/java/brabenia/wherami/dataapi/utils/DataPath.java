package brabenia.wherami.dataapi.utils;

import android.content.Context;

import java.io.File;

import brabenia.wherami.dataapi.model.SiteConfig;

public class DataPath {
	
	/**
	 * For example, appDirectory "/data/x", site key "abc" and sub path "map.png" give
	 * "/data/x/wherami/abc/map.png".
	 */
	public static final String DATA_PATH = "%s/wherami/%s/%s";
	/**
	 * The site key is used twice, so the example above gives "/data/x/wherami/abc/abc.db".
	 */
	public static final String DB_PATH = "%1$s/wherami/%2$s/%2$s.db";
	
	/**
	 * Whenever the first process is about to run get the application directory with
	 * {@link DataPath#initAppDirectory(Context)}, and use : {@link DataPath#getAppDirectory()} afterwards.
	 */
	public static volatile String appDirectory = null;
	
	
	/**
	 * Call this method when the first process is about to run.<br>
	 * It takes the application directory from the given {@link Context}, call this method before using
	 * other classes' services.<br> 
	 * You can further use method: {@link DataPath#getAppDirectory()} when needed.
	 * @param context A {@link Context} to query the application directory.
	 */
	public static void initAppDirectory(Context context) {
		// getDir returns a directory inside the app's data directory. Its parent is kept as the
		// base for every path built here.
		File file = context.getDir("",0);
		appDirectory = file.getParent();
	}
	
	public static String getAppDirectory() {
		// initAppDirectory must have run before any path getter is called.
		if (appDirectory == null) throw new IllegalStateException("appDirectory should be set");
		return appDirectory;
	}
	
	public static String getDBPath(SiteConfig site) {
		if (appDirectory == null) throw new IllegalStateException("appDirectory should be set");
		return String.format(DB_PATH, appDirectory, site.key);
	}
	
	public static String getDataPath(SiteConfig site, String subPath) {
		return getDataPath(site.key, subPath);
	}
	
	public static String getDataPath(String siteKey, String subPath) {
		if (appDirectory == null) throw new IllegalStateException("appDirectory should be set");
		return String.format(DATA_PATH, appDirectory, siteKey, subPath);
	}
}
