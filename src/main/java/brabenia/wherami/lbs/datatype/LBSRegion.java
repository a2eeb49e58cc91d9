/*
 * A navigable region with a fixed id, its polygon, area id, nodes and links to neighbouring
 * regions.
 */
package brabenia.wherami.lbs.datatype;

import java.io.Serializable;
import java.util.ArrayList;

import brabenia.wherami.lbs.utils.pathfinder.model.Node;

public class LBSRegion implements Serializable{
	private static final long serialVersionUID = -428401175932225972L;
	
	public Polygon	polygon		= null;
	public int	   areaId;
	public ArrayList<Node> nodes = new ArrayList<Node>();
	/**
	 * Being transient, the list is not serialized, and a deserialized region holds null here.
	 */
	public transient ArrayList<LBSRegionLink> lbsRegionLinks = new ArrayList<>();
	public final int id;
	public LBSRegion(int id) {
		this.id = id;
	}
	public Polygon getPolygon() {
		return polygon;
	}
}
