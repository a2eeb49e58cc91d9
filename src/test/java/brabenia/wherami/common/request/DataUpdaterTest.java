/*
 * Tests DataUpdater against a stub site server. setUp downloads the site list into sites.json,
 * takes the first site, opens its databases and builds an updater whose listener appends a short
 * string per outcome to events. await takes those events one at a time, and siteRequests filters
 * the server's request log down to site traffic after a given count. The tests check three things.
 * A package already on disk is unpacked without being fetched again. A missing package is fetched,
 * unpacked and prepared. An update after a server-side edit requests only the stats, the id and
 * version list, and the changed rows. A zip with no folder entries still unpacks into folders.
 */
package brabenia.wherami.common.request;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.local.FacTypeLookup;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.uncategorized.StartFlow;
import stubserver.StubServerRule;
import stubserver.StubSiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataUpdaterTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized because listener callbacks may append to it from threads other than
     * the test thread that polls it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private SiteConfig site;
    private DataUpdater updater;

    @Before
    public void setUp() throws Exception {
        StartFlow.newProcess();
        File sites = new File(app.getFilesDir(), "sites.json");
        RequestFacade.updateSiteConfigFile("https://globals.example/globals/dc_hosts/1", sites);
        site = SiteConfig.parseFromJSON(Files.newInputStream(sites.toPath())).get(0);
        DBFacade.initDBs(app, Collections.singletonList(site));
        updater = new DataUpdater(app, new DataUpdater.DataUpdateListener() {
            public void onNoNeedToUpdate(SiteConfig s) { events.add("no update"); }
            public void onDownloadPkgBegin(SiteConfig s) { }
            public void onDownloadPkgFailed(Exception e, SiteConfig s) { events.add("download failed"); }
            public void onDownloadPkgProgress(float progress, SiteConfig s) { }
            public void onDownloadPkgFinished(SiteConfig s) { events.add("downloaded"); }
            public void onUpdateDataBegin(SiteConfig s) { }
            public void onUpdateProgress(float progress, SiteConfig s) { }
            public void onUpdateDataFailed(Exception e, SiteConfig s) { events.add("update failed " + e); }
            public void onUpdateDataFinished(SiteConfig s) { events.add("updated"); }
            public void onUpdateCancelListener(SiteConfig s) { events.add("cancelled"); }
        });
    }

    /**
     * It polls up to 1000 times, idling 20 ms each time, while the list is empty. It removes and
     * returns the oldest event, so repeated calls read events in the order they arrived, and it
     * returns null if none came.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            StartFlow.idleFor(20);
        }
        return events.isEmpty() ? null : events.remove(0);
    }

    /** The requests to the site server since the given count (the analytics traffic left out). */
    private List<String> siteRequests(int from) {
        List<String> out = new ArrayList<>();
        // The log is copied before taking a sublist from the caller's starting count, so requests
        // made later do not change what is examined.
        List<String> all = new ArrayList<>(stub.server.requests());
        for (String r : all.subList(from, all.size())) {
            // Only these path prefixes belong to the site server. Everything else in the log is
            // left out.
            if (r.startsWith("/oceanterminal") || r.startsWith("/pkgs/") || r.startsWith("/files/")) {
                out.add(r);
            }
        }
        return out;
    }

    /** How many (facility, type) pairs the server's facilities table holds. */
    private int typeLinks() throws Exception {
        int n = 0;
        for (com.google.gson.JsonElement row : stub.server.site("oceanterminal").query("facilities", null, null)) {
            // typeIds holds a JSON array as text. It is parsed and its length is added, so a row
            // with "[100002,100003]" counts 2.
            n += new com.google.gson.JsonParser().parse(row.getAsJsonObject().get("typeIds").getAsString()).getAsJsonArray().size();
        }
        return n;
    }

    @Test
    public void downloadedPackageIsUnpackedWithoutFetchingItAgain() throws Exception {
        // The package zip is placed at its local path first, so startDownloadPkg finds it already
        // present.
        HttpRequest.getInstance().downloadZipFile(site, new File(DataPath.getAppDirectory(), "wherami/oceanterminal.zip"), null);
        int before = stub.server.requests().size();
        updater.startDownloadPkg(site);
        assertEquals("downloaded", await());
        // The request list is the failure message, so a stray package fetch shows which requests
        // were made.
        assertFalse(siteRequests(before).toString(), siteRequests(before).toString().contains("/pkgs/"));
        // After unpacking, the local facility count must equal the number of rows the server's
        // table holds.
        assertEquals(stub.server.site("oceanterminal").query("facilities", null, null).size(),
                DBFacade.get(site.key).findAllByTable(Facility.class).size());
    }

    @Test
    public void missingPackageIsDownloadedAndPreparedThenAnUpdateFetchesOnlyTheChangedTable() throws Exception {
        updater.startDownloadPkg(site);
        assertEquals("downloaded", await());
        // The package is fetched under this path, and the checks that follow show its images, refs
        // and shared icons unpacked and the zip removed.
        assertTrue(stub.server.requests().contains("/pkgs/oceanterminal.an.zip"));
        assertTrue(new File(DataPath.getDataPath(site, "imgs/1/1")).isFile());
        assertTrue(new File(DataPath.getDataPath(site, "refs/-1/1/ids.txt")).isFile());
        assertTrue(new File(DataPath.getAppDirectory(), "icons2018/toilet.png").isFile());
        assertFalse(new File(DataPath.getAppDirectory(), "wherami/oceanterminal.zip").exists());
        // Preparation adds one lookup row per facility and type pair, which is the total that
        // typeLinks counts on the server.
        assertEquals(typeLinks(), DBFacade.get(site.key).findAllByTable(FacTypeLookup.class).size());

        updater.startUpdateData(site);
        // Nothing has changed on the server yet, so an update reports that none is needed.
        assertEquals("no update", await());

        File facilities = new File(stub.server.siteRoot(), "oceanterminal/tables/facilities.json");
        JsonObject table = StubSiteServer.readJson(facilities).getAsJsonObject();
        JsonArray rows = table.getAsJsonArray("rows");
        JsonObject cafe = null;
        JsonObject gone = null;
        // The loop keeps the rows with _id 2 and 12. Both are assumed present, since they are
        // dereferenced below without a check.
        for (com.google.gson.JsonElement row : rows) {
            int id = row.getAsJsonObject().get("_id").getAsInt();
            cafe = id == 2 ? row.getAsJsonObject() : cafe;
            gone = id == 12 ? row.getAsJsonObject() : gone;
        }
        // Raising ver to 2 marks row 2 as changed. The copy with _id 90 becomes a new row with two
        // type ids, and row 12 is removed.
        cafe.addProperty("ver", 2);
        cafe.getAsJsonObject("name").addProperty("en", "Sea Breeze Coffee");
        JsonObject added = cafe.deepCopy();
        added.addProperty("_id", 90);
        added.add("typeIds", new com.google.gson.JsonParser().parse("[100002,100003]"));
        rows.add(added);
        rows.remove(gone);
        Files.write(facilities.toPath(), table.toString().getBytes(StandardCharsets.UTF_8));
        // The edited table file is written back and the server reloads it, so the next requests
        // see the new rows.
        stub.server.reload();

        int before = stub.server.requests().size();
        updater.startUpdateData(site);
        assertEquals("updated", await());
        List<String> requests = siteRequests(before);
        // The update asks for stats, then for each row's _id and ver, and fetches in full only
        // rows 2 and 90. Row 12 is not fetched but must be gone locally.
        assertEquals("[/oceanterminal/stats, /oceanterminal/facilities?proj=_id,ver, /oceanterminal/facilities/2,90]",
                requests.toString());
        DBFacade db = DBFacade.get(site.key);
        assertTrue(db.findById(Facility.class, "2").getName().contains("Sea Breeze Coffee"));
        assertNull(db.findById(Facility.class, "12"));
        // The new facility 90 gets one lookup row for each of its two type ids.
        assertEquals(2, db.findByOneField(FacTypeLookup.class, "facId", "90").size());
    }

    /** Many zip tools write no entries for folders; the files still land in their folders. */
    @Test
    public void aPackageWithoutFolderEntriesIsUnpacked() throws Exception {
        File zip = new File(app.getCacheDir(), "nofolders.zip");
        // The archive holds a single file entry, "imgs/1/1", with no entries for "imgs/" or
        // "imgs/1/". unZip must therefore create the parent folders itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("imgs/1/1"));
            out.write("img".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dir = new File(app.getCacheDir(), "nofolders");
        DataUpdater.unZip(zip, dir);
        assertEquals("img", new String(Files.readAllBytes(new File(dir, "imgs/1/1").toPath()), StandardCharsets.UTF_8));
    }
}
