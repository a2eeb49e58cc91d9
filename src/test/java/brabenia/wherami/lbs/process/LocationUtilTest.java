/*
 * Checks that LocationUtil reports an area's boundary regions from the ids listed in that area's
 * region file. The test installs the stub site, writes region.txt for area 9000 and builds
 * LocationUtil. It then polls getBoundaryRegionsByAreaId until the result is no longer null or 20
 * s pass.
 */
package brabenia.wherami.lbs.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.lbs.InstalledSite;
import brabenia.wherami.lbs.datatype.LBSRegion;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationUtilTest {

    @Test
    public void boundaryRegionsAreTheAreasRegionsNamedInItsRegionFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InstalledSite.install(app);
        // The file is written before LocationUtil is constructed, since loading starts then and
        // may finish early.
        File regionFile = new File(DataPath.getDataPath(InstalledSite.KEY, "9000/region.txt"));
        regionFile.getParentFile().mkdirs();
        // Region ids 1 and 3, comma separated on one line; the assertions expect them back in this
        // order.
        Files.write(regionFile.toPath(), "1,3\n".getBytes(StandardCharsets.UTF_8));

        LocationUtil util = new LocationUtil(app, InstalledSite.KEY, DataPath.getAppDirectory() + "/wherami");
        // The loader may finish before a listener set after construction, so the test waits for
        // the boundary regions themselves.
        long deadline = System.currentTimeMillis() + 20000;
        List<LBSRegion> boundary = util.getBoundaryRegionsByAreaId(9000);
        while (boundary == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            boundary = util.getBoundaryRegionsByAreaId(9000);
        }
        // A null result at this point means the regions were not loaded within the 20 s deadline.
        assertTrue(boundary != null);
        util.destroy();
        assertEquals(2, boundary.size());
        assertEquals(1, boundary.get(0).id);
        assertEquals(3, boundary.get(1).id);
        // Region 3 belongs to area 9000, the area whose region file named it.
        assertEquals(9000, boundary.get(1).areaId);
    }
}
