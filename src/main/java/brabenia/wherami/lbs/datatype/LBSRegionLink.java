/*
 * Link to a neighbouring region, with the point where a route crosses into it.
 */
package brabenia.wherami.lbs.datatype;

import java.io.Serializable;

public class LBSRegionLink implements Serializable{
	private static final long serialVersionUID = 8944541003522588869L;
	public final LBSRegion region;
	public final PointF linkedPoint;
	
	public LBSRegionLink(LBSRegion r, float x, float y) {
		region = r;
		linkedPoint = new PointF(x, y);
	}
	
}
