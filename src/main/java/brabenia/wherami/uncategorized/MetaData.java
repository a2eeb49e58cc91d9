/*
 * Reads the site_id and clear_time entries from the application's manifest meta-data once, in
 * init, and serves them through static getters. Until init runs, getSiteId returns 0 and
 * getClearTime returns null.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaData {

    private static int siteId;
    private static String clearTime;

    private MetaData() {
    }

    public static void init(Context context) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // site_id is cast to String and parsed, so it must be stored as a string of digits.
            siteId = Integer.parseInt((String) appInfo.metaData.get("site_id"));
            clearTime = (String) appInfo.metaData.get("clear_time");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException();
        }
    }

    public static int getSiteId() {
        return siteId;
    }

    public static String getClearTime() {
        return clearTime;
    }

}
