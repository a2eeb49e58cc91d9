/*
 * Declares what a place detail view offers: filling it from a facility or a location with site
 * config, and wiring share, save and navigation clicks. It can also be shown or dismissed, refresh
 * its save state, and report what it displays.
 */
package brabenia.wherami.common.ui.widget;

import android.view.View;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.lbs.datatype.Location;

public interface IPlaceDetailView {

	void setFacility(Facility facility, SiteConfig siteConfig);

	void setShareClickListener(View.OnClickListener shareListener);

	void setSaveBtClickListener(View.OnClickListener saveListener);
	
	void setNavigationBtClickListener(View.OnClickListener navigationListener);

	void setLocation(Location location, SiteConfig siteConfig);

	void show();

	void dismiss();

	void invalidate();

	boolean isShowing();

	void updateSaveState();

	Location getLocation();

	Facility getFacility();

}
