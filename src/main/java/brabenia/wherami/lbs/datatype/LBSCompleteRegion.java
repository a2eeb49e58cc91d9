/*
 * Holds the navigable regions keyed by id, each with a polygon and links to neighbouring regions.
 * findNearestPoint snaps a point onto region area, and findShortestPath grows candidate routes
 * region by region along the links, then picks the shortest by straight-line length.
 */
package brabenia.wherami.lbs.datatype;

import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class LBSCompleteRegion extends HashMap<Integer, LBSRegion> implements Serializable{
	private static final long serialVersionUID = 3765754578793469722L;
	/**
	 * Cumulative offsets: from the start they test it, then its eight ring neighbours in turn,
	 * ending at (1,-1) times stepLength.
	 */
	private static int[][] steps= new int[][]{
		{0, 0},
		{1, 0},
		{0, 1},
		{-1, 0},
		{-1, 0},
		{0, -1},
		{0, -1},
		{1, 0},
		{1, 0},
	};
	private int stepLength = 1; 
	
	/**
	 * Searches the regions containing originPos if there are any, otherwise all regions (also when
	 * originPos is null), for the polygon point nearest point; returns null if the map is empty.
	 */
	public PointF findNearestPoint(PointF originPos, PointF point) {
		PointF res = null;
		ArrayList<LBSRegion> containingRegions = new ArrayList<>();
		if (originPos != null)
			containingRegions = findRegionBelongTo(originPos);
		
		if (containingRegions.size() == 0) {
			double smallestDeltaD = 0;
			for (LBSRegion r : values()) {
				PointF pt = r.polygon.findNearestPoint(point);
				double distance = pt.distance(point);
				if (res == null || distance < smallestDeltaD) {
					res = pt;
					smallestDeltaD = distance;
				}
			}
		} else {
			double smallestDeltaD = 0;
			for (int i = 0; i < containingRegions.size(); i++) {
				PointF pt = containingRegions.get(i).polygon.findNearestPoint(point);
				double distance = pt.distance(point);
				if (res == null || distance < smallestDeltaD) {
					res = pt;
					smallestDeltaD = distance;
				}
			}
		}
		
		if (res != null) {
			// spiral outwards until the point lies inside some region
			int i = 0;
			stepLength = 1;
			while (!contains(res)) {
				res.x += steps[i][0] * stepLength;
				res.y += steps[i][1] * stepLength;
				i++;
				if (i >=  steps.length) {
					// Moves from the ring's last point, (1,-1) times stepLength, back to the start
					// before widening; the second pass then tests (2,0), (2,2), (0,2) and so on.
					res.x -= stepLength;
					res.y += stepLength;
					stepLength++;
					i = 0;
				}
			}
		}
		return res;
	}
	public boolean contains(PointF point) {
		for (LBSRegion r : values()) {
			if (r.polygon.contains(point)) 
				return true;
		}
		return false;
	}
	

	
	/**
	 * Returns region-tagged points from from to to, or an empty list if either point lies in no
	 * region or the links never reach to's region.
	 */
	public ArrayList<PointF> findShortestPath(PointF from, PointF to) {
		SparseArray<String> toRegionsID = new SparseArray<>();
		for (LBSRegion r :findRegionBelongTo(to)) {
			toRegionsID.append(r.id, "");
		}
		if (toRegionsID.size() == 0)
			return new ArrayList<>();
		ArrayList<ArrayList<PointF>> paths  = new ArrayList<>();
		boolean isLinked = false;
		SparseArray<String> visited = new SparseArray<>();
		for (LBSRegion r : findRegionBelongTo(from)) {
			ArrayList<PointF> p = new ArrayList<>();
			p.add(new PointF(r.id, from.x, from.y));
			markVisited(visited, r.id);
			if (toRegionsID.get(r.id) != null)
				isLinked = true;
			paths.add(p);
		}
		if (paths.size() == 0)
			return new ArrayList<>();
		while (!isLinked) {
			boolean grew = false;
			// size is fixed so paths added this round wait for the next; link 0 extends each path
			// in place, while links 1 onward fork copies taken before that extension.
			for (int i = 0, size = paths.size(); i < size; i++) {
				ArrayList<PointF> p = paths.get(i);
				LBSRegion currR = get(p.get(p.size() - 1).regionId);
				if (currR.lbsRegionLinks.size() == 0)
					continue;
				for (int j = 1; j < currR.lbsRegionLinks.size(); j++) {
					ArrayList<PointF> np = (ArrayList<PointF>) p.clone();
					np.add(new PointF(currR.lbsRegionLinks.get(j).region.id, currR.lbsRegionLinks.get(j).linkedPoint));
					if (toRegionsID.get(currR.lbsRegionLinks.get(j).region.id) != null)
						isLinked = true;
					grew |= markVisited(visited, currR.lbsRegionLinks.get(j).region.id);
					paths.add(np);
				}
				if (toRegionsID.get(currR.lbsRegionLinks.get(0).region.id) != null)
					isLinked = true;
				p.add(new PointF(currR.lbsRegionLinks.get(0).region.id, currR.lbsRegionLinks.get(0).linkedPoint));
				grew |= markVisited(visited, currR.lbsRegionLinks.get(0).region.id);
			}
			// grew is true only when a round reached a region not seen before, so the search ends
			// once no new region appears.
			if (!isLinked && !grew)
				return new ArrayList<>();
		}
		double minDistance = 0;
		ArrayList<PointF> minPath = null;
		// Length sums the segments between consecutive points plus the last leg to to.
		for (ArrayList<PointF> p : paths) {
			if (toRegionsID.get(p.get(p.size() - 1).regionId ) != null) {
				double d = 0;
				for (int i = 1; i < p.size(); i++) {
					d += p.get(i - 1).distance(p.get(i));
				}
				d += p.get(p.size() - 1).distance(to);
				if (minPath == null || d < minDistance) {
					minPath = p;
					minDistance = d;
				}
			}
		}
		minPath.add(to);
		return minPath;
	}
	

	private static boolean markVisited(SparseArray<String> visited, int id) {
		if (visited.get(id) != null)
			return false;
		visited.put(id, "");
		return true;
	}

	public ArrayList<LBSRegion> findRegionBelongTo(PointF p) {
		ArrayList<LBSRegion> res = new ArrayList<>();
		for (LBSRegion r : values()) {
			if (r.polygon.contains(p)) {
				res.add(r);
			}
		}
		
		return res;
	}

}
