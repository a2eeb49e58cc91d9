/*
 * A graph vertex identified by area id and coordinates. equals and hashCode use the same three
 * fields, so equal nodes hash alike in sets and maps.
 */
package brabenia.wherami.lbs.utils.pathfinder.model;

import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;

public class Node implements Serializable{
	private static final long serialVersionUID = 1L;
	public int areaId;
	public Float x;
	public Float y;
	/**
	 * Marked transient, so Java serialization skips the adjacency list and it is null on a
	 * deserialized node.
	 */
	public transient ArrayList<Pair<Node, EdgeProperty>> neighbors;
	
	public Node(int areaId, float x, float y) {
		this.areaId = areaId;
		this.x = x;
		this.y = y;
		this.neighbors = new ArrayList<Pair<Node, EdgeProperty>>();
	}
	
	public Node() {}
	
	@Override
	public boolean equals(Object obj) {
		Node node = (Node)obj;
		if(node.x.equals(x) && node.y.equals(y) && node.areaId == areaId) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int hashCode = 17;	
		hashCode = hashCode*31 + areaId;
		// floatToIntBits auto-unboxes x and y. For example, areaId 1, x 0f and y 0f give
		// ((17*31+1)*31+0)*31+0 = 507408.
		hashCode = hashCode*31 + Float.floatToIntBits(x);
		hashCode = hashCode*31 + Float.floatToIntBits(y);		
		return hashCode;
	}	
}
