/*
 * Indexes regions in a two-dimensional k-d tree keyed by each polygon's center, so that a point
 * can be mapped to its nearest region or to its k nearest regions.
 */
package brabenia.wherami.lbs.utils.pathfinder.model;

import java.util.List;

import brabenia.wherami.lbs.datatype.LBSRegion;

import net.sf.javaml.core.kdtree.KDTree;

public class KDTreeNode{
	private KDTree kdt;

	public KDTreeNode(List<LBSRegion> regionList, int planId){
		kdt = new KDTree(2);
		for(LBSRegion region : regionList){
			kdt.insert(new double[]{region.polygon.centerX, region.polygon.centerY}, region);
		}
	}

	/**
	 * The cast relies on every stored value being an LBSRegion, which the constructor ensures.
	 */
	public LBSRegion nearest(float x, float y){
		return (LBSRegion) kdt.nearest(new double[]{x, y});
	}

	public Object[] nearest(float x, float y, int k){
		try{
			// Returns the stored region objects closest to the point; the caller must cast each
			// element.
			return kdt.nearest(new double[]{x, y}, k);
		}catch(NullPointerException e){
			return null;
		}
	}
}
