/*
 * Process-wide holder of the site list, read from the app's private files, and of the selected
 * site with its data object. getAvailableConfigs must run before setCurrentSite, which searches
 * that list.
 */
package garnenia;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import brabenia.wherami.dataapi.model.SiteConfig;

public class SiteManager {
    private static SiteManager instance = new SiteManager();

    private List<SiteConfig> sites;

    private SiteManager() {
    }

    public static SiteManager getInstance() {
        return instance;
    }

    public void getAvailableConfigs(Context context) {
        // Reads sites.json from the app's private files directory; on an IOException the stack
        // trace is printed and sites keeps its previous value.
        try (InputStream in = context.openFileInput("sites.json")) {
            sites = SiteConfig.parseFromJSON(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private SiteData currentSiteData;

    private SiteConfig currentSiteInfo;

    /**
     * Each matching id builds a fresh SiteData, and when several configs share an id the last one
     * wins. An unknown id leaves the current selection unchanged.
     */
    public synchronized void setCurrentSite(int siteId) {
        for (SiteConfig siteConfig : sites) {
            if (siteConfig.id == siteId) {
                currentSiteInfo = siteConfig;
                currentSiteData = new SiteData(siteConfig);
            }
        }
    }

    public synchronized SiteConfig getCurrentSiteInfo() {
        return currentSiteInfo;
    }

    public synchronized SiteData getCurrentSiteData() {
        return currentSiteData;
    }

    public List<SiteConfig> getSites() {
        return sites;
    }


}
