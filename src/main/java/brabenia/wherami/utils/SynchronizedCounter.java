package brabenia.wherami.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The route's panorama points for the 360 view. The map counts each point it samples along the
 * route as the id of the panorama point (TestUtils' tables) nearest to it on its floor, each id
 * once, in route order; the panorama screen reads the ids. Both sides go through the class lock.
 */
public class SynchronizedCounter {
    private static final List<Long> ids = new ArrayList<Long>();

    public static synchronized void clearList() {
        ids.clear();
    }

    /**
     * Counts the panorama point nearest xy on floor areaId unless it is counted already; a floor
     * without panorama points counts nothing. Returns how many ids there are.
     */
    public static synchronized int addItemAndGet(int areaId, float[] xy) {
        ArrayList<POI> points = TestUtils.getPopulatedPoiList(areaId);
        if (!points.isEmpty()) {
            long id = TestUtils.nearestPoint(points, xy).getId();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids.size();
    }

    /** A copy of the ids, in route order. */
    public static synchronized List<Long> valueID() {
        return new ArrayList<Long>(ids);
    }
}
