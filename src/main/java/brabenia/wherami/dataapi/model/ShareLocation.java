/*
 * Serializable, read-only point in an area: an area id plus x and y floats, fixed at construction
 * with no setters.
 */
package brabenia.wherami.dataapi.model;

import java.io.Serializable;

public class ShareLocation implements Serializable {
	private int areaId;
	private float x, y;
	

	public ShareLocation(int areaId, float x, float y) {
		super();
		this.areaId = areaId;
		this.x = x;
		this.y = y;
	}

	public int getAreaId() {
		return areaId;
	}
	
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}

}
