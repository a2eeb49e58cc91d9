/*
 * Tests PathFinder's shortest-path search over the stub site's regions. Before each test the site
 * is installed, cached area info is cleared, and the PathFinder singleton is released, fetched
 * again and initialised with every region read from the site database.
 */
package brabenia.wherami.lbs.utils.pathfinder;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Pair;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import brabenia.wherami.lbs.InstalledSite;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.process.dataaccess.ReadDataFile;

/** Routes over the stub site's regions, connectors and edges (G/F is area 9000, 1/F area 9001). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PathFinderTest {
    private PathFinder finder;

    @Before
    public void site() throws Exception {
        InstalledSite.install(RuntimeEnvironment.getApplication());
        // Cleared before regions are read, so area data from an earlier test's installation is not
        // reused.
        ReadDataFile.clearAreaInfos();
        // The singleton is shared with other tests, so it is released before getInstance and init.
        PathFinder.getInstance().release();
        finder = PathFinder.getInstance();
        finder.init(ReadDataFile.readAllRegionsFromDB(InstalledSite.KEY), InstalledSite.KEY);
    }

    @Test
    public void endsOutsideEveryRegionAreMovedOntoTheNearestRegionsEdge() {
        // below the lower shops (y 350..550) and above the upper shops (y 50..250)
        Pair<Pair<ArrayList<Location>, Float>, LBSRegion> found = finder.findShortestPathAndSrcNearestRegion(
                new Location(9000, new float[]{500, 600}), new Location(9000, new float[]{500, 20}), null,
                true, true, true, false, true);
        // The path runs destination first: index 0 is the end point and the last element is the
        // start.
        ArrayList<Location> path = found.first.first;
        Location dest = path.get(0);
        Location src = path.get(path.size() - 1);
        // The start (500,600) lies below the lower shops, whose bottom edge is y 550, so it moves
        // straight up to (500,550); the destination (500,20) moves down to the upper shops' top
        // edge at y 50.
        assertEquals(500, src.pts[0], 0.01);
        assertEquals(550, src.pts[1], 0.01);
        assertEquals(500, dest.pts[0], 0.01);
        assertEquals(50, dest.pts[1], 0.01);
    }

    @Test
    public void theNearestRegionReturnedIsTheSourcesRegion() {
        // from below the lower shops (region 3) to above the upper shops (region 2)
        Pair<Pair<ArrayList<Location>, Float>, LBSRegion> found = finder.findShortestPathAndSrcNearestRegion(
                new Location(9000, new float[]{500, 600}), new Location(9000, new float[]{500, 20}), null,
                true, true, true, false, true);
        // found.second is the region nearest the source: region 3, the lower shops.
        assertEquals(3, found.second.id);
    }
}
