/*
 * Keeps the user's favourite facility ids in a static set, mirrored to a comma-separated
 * preference string. setContext must run before init, and init before any other method, since they
 * read applicationContext and facIds. Every public method is synchronized on the class, and each
 * add or actual removal is saved at once.
 */
package garnenia;

import android.content.Context;

import java.util.HashSet;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.utils.PreferenceUtils;

public class FavouriteUtil {

    private static HashSet<Integer> facIds;
    private static Context applicationContext;

    private FavouriteUtil() { }

    public static synchronized void setContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void init() {
        facIds = new HashSet<>();
        String s = PreferenceUtils.getStringValue(applicationContext, PreferenceUtils.FAVORITE_FACILITIES, "");
        // An empty stored string means no favourites; otherwise every piece must parse as an int,
        // or parseInt throws.
        if (s.length() > 0) {
            for (String id : s.split(",")) {
                facIds.add(Integer.parseInt(id));
            }
        }
    }

    private static synchronized void save() {
        StringBuilder builder = new StringBuilder();
        // The order follows HashSet iteration, so {3, 17} may be stored as "3,17" or "17,3".
        for (Integer id : facIds) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        PreferenceUtils.saveStringValue(applicationContext, PreferenceUtils.FAVORITE_FACILITIES, builder.toString());
    }

    private static final int MAX_FACS = 20;

    public static synchronized boolean addFavorite(Facility fac) {
        // An id that is already present still saves and returns true below the limit, but once 20
        // ids are stored even a present id returns false.
        if (facIds.size() < MAX_FACS) {
            facIds.add(fac.getId());
            save();
            return true;
        } else return false;
    }

    public static synchronized boolean isFull() {
        return facIds.size() >= MAX_FACS;
    }

    public static synchronized void removeFavorite(Facility fac) {
        if (facIds.size() > 0) {
            if (facIds.remove(fac.getId())) {
                save();
            }
        }
    }

    public static synchronized int[] getFavoriteList() {
        int[] list = new int[facIds.size()];
        int i = 0;
        for (int id : facIds) {
            list[i++] = id;
        }
        return list;
    }

    public static synchronized boolean isFavorite(Facility fac) {
        return facIds.contains(fac.getId());
    }
}
