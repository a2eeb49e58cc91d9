/*
 * Immutable holder pairing a route, given as a list of locations with a float, with a polygon
 * region; neither field is checked for null.
 */
package brabenia.wherami.uncategorized;

import android.support.v4.util.Pair;

import java.util.List;

import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.datatype.Polygon;

public class Path {
    public final Pair<List<Location>, Float> path;
    public final Polygon region;

    public Path(Pair<List<Location>, Float> path, Polygon region) {
        this.path = path;
        this.region = region;
    }
}
