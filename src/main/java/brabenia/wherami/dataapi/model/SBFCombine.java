/*
 * Groups a site configuration with one building and one area so the three can be passed as a
 * single value. The fields are public and can be reassigned after construction.
 */
package brabenia.wherami.dataapi.model;

import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;

public class SBFCombine {
	public SiteConfig site;
	public Building building;
	public Area area;
	public SBFCombine(SiteConfig site, Building building, Area area) {
		super();
		this.site = site;
		this.building = building;
		this.area = area;
	}
	
	
}
