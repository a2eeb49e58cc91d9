package brabenia.wherami.lbs;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.DataPath;
import stubserver.Fingerprints;
import stubserver.SiteDatabase;

/**
 * Test helper: puts the stub site (stubs/site/oceanterminal) on the app's storage as the start job
 * leaves it: the site database at its data path and each Ref folder at refs/ID/VER, in the binary
 * form the site server ships.
 */
public final class InstalledSite {
    public static final String KEY = "oceanterminal";

    private InstalledSite() {
    }

    public static void install(Context context) throws Exception {
        // a new app process: no database opened on an earlier test's storage
        Field instances = DBFacade.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        DataPath.initAppDirectory(context);
        SiteConfig site = new SiteConfig();
        site.key = KEY;
        File root = new File("stubs/site/" + KEY);
        File db = new File(DataPath.getDBPath(site));
        db.getParentFile().mkdirs();
        Files.copy(new SiteDatabase(KEY, new File(root, "tables")).file.toPath(), db.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File refs = new File(root, "files/refs");
        Fingerprints encoder = new Fingerprints(read(new File(refs, "-1/ids.txt")));
        for (File ref : refs.listFiles()) {
            // every Ref row of the stub site has ver 1
            File dir = new File(DataPath.getDataPath(KEY, "refs/" + ref.getName() + "/1"));
            dir.mkdirs();
            for (File f : ref.listFiles()) {
                Files.write(new File(dir, f.getName()).toPath(), encoder.encode(f.getName(), read(f)));
            }
        }
        DBFacade.initDBs(context, Collections.singletonList(site));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
