/*
 * Serializable holder for a facility id; getFacilityId boxes the stored int, so it never returns
 * null.
 */
package brabenia.wherami.dataapi.model;

import java.io.Serializable;

public class ShareFacility implements Serializable {
	
	private int facilityId;

	public ShareFacility(int facilityId) {
		super();
		this.facilityId = facilityId;
	}
	
	public Integer getFacilityId() {
		return facilityId;
	}
	
}
