/*
 * Keeps a static registry of site settings keyed by site name and exposes one entry as the current
 * site. The static block builds each SiteInfo with its area ids and starting area, then fills a
 * map scale for each area. Static initializers run in textual order, so curSite is read from the
 * map only after the block has filled it. SiteInfo tracks the current area and accepts only ids
 * from its own list.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProjectSettings {

    /**
     * Holds the site name constants that serve as keys into siteInfoMap.
     */
    private static class AllSiteNames {
        // Please add site name below
        private static final String PCCW4 = "PCCW4";
    }

    private static final Map<String, SiteInfo> siteInfoMap;

    static {
        siteInfoMap = new HashMap<>();
        // Wrapping the list in a new ArrayList makes it a growable list rather than the fixed-size
        // one Arrays.asList returns. The start area "1F" is one of the listed ids.
        SiteInfo info = new SiteInfo(AllSiteNames.PCCW4, new ArrayList<>(Arrays.asList("1F", "2F")), "1F");
        siteInfoMap.put(AllSiteNames.PCCW4, info);

        // Please add scale info below for each floor
        siteInfoMap.get(AllSiteNames.PCCW4).getMapScale().put("2F", 19.754480033864823);
        siteInfoMap.get(AllSiteNames.PCCW4).getMapScale().put("1F", 7.386124139227035);
    }

    // Currently used site, please switch the value for different sites
    private static SiteInfo curSite = siteInfoMap.get(AllSiteNames.PCCW4);

    public static class SiteInfo {
        private String siteName;
        private ArrayList<String> allAreaIds;
        private String startAreaId;
        private String curAreaId;
        /**
         * Scale for each area, in map units per meter; ResultSmooth multiplies it by a speed in
         * meters per second.
         */
        private Map<String, Double> mapScale;

        public SiteInfo(String siteName, ArrayList<String> allAreaIds, String startAreaId) {
            this.siteName = siteName;
            this.allAreaIds = allAreaIds;
            this.startAreaId = startAreaId;
            this.curAreaId = startAreaId;
            mapScale = new HashMap<>();
        }

        public Map<String, Double> getMapScale() {
            return mapScale;
        }

        public String getSiteName(){
            return siteName;
        }
        public ArrayList<String> getAllAreaIds(){
            return allAreaIds;
        }
        public String getStartAreaId(){
            return startAreaId;
        }
        public String getCurAreaId(){
            return curAreaId;
        }
        public void setCurAreaId(String curAreaId){
            try{
                // An unknown id leaves curAreaId unchanged, and the only trace of the failure is a
                // printed stack trace, so the caller is not told.
                if(!allAreaIds.contains(curAreaId)){
                    throw new Exception("the current area id is invalid");
                }
                this.curAreaId = curAreaId;
            } catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    public static SiteInfo getCurSite(){
        return curSite;
    }

}
