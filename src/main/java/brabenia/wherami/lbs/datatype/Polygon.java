/*
 * Parses a comma-separated coordinate list into a polygon and answers point queries against it.
 * The constructor sets the vertices, their mean (centerX, centerY) and a bounding box once, and
 * the queries only read them. contains and contains2 use an even-odd ray crossing test, and
 * contains2 also gives the distance to the nearest edge. getNearestPointInPolygon finds the edge
 * whose angle around the mean holds the point, then keeps the point or clamps it onto that edge.
 * When no edge is found it falls back to contains and findNearestPoint.
 */
package brabenia.wherami.lbs.datatype;

import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;

import brabenia.wherami.lbs.utils.Log;

public class Polygon implements Serializable {
	private static final long serialVersionUID = -7594593909607734105L;
	private float maxX = 0, maxY = 0;
	private float minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
	/**
	 * Mean of the vertices, not the area centroid; binarySearch measures angles around it.
	 */
	public float centerX;
	public float centerY;
	/**
	 * Cross products smaller than this count as zero in sign.
	 */
	private final float ZERO_THRES = 1e-9f;

	/**
	 * Kept in input order; neighbours form edges, and the last vertex closes back to the first.
	 */
	private ArrayList<PointF> vertexs = new ArrayList<PointF>();

	// parses "x0,y0,x1,y1,..." into vertices
	public Polygon(String polygonStr) {
		// Values pair as x,y, so an odd count overruns s[i + 1]. For "0,0,4,0,4,4" this gives
		// three vertices and a center of (8/3, 4/3).
		String[] s = polygonStr.split(",");
		float cx = 0;
		float cy = 0;
		for (int i = 0; i < s.length; i += 2) {
			vertexs.add(new PointF(Float.parseFloat(s[i]), Float.parseFloat(s[i + 1])));
			cx += Float.parseFloat(s[i]);
			cy += Float.parseFloat(s[i + 1]);
		}
		centerX = cx / vertexs.size();
		centerY = cy / vertexs.size();

		for (PointF p : vertexs) {
			if (p.x > maxX) {
				maxX = p.x;
			}
			if (p.x < minX) {
				minX = p.x;
			}
			if (p.y > maxY) {
				maxY = p.y;
			}
			if (p.y < minY) {
				minY = p.y;
			}
		}
	}

	// find nearest point between line and point
	private PointF findNearestPointFromEdge(PointF point, PointF ptStart, PointF ptEnd) {
		// seg
		PointF segment = getVector(ptStart, ptEnd);
		// v1
		PointF vectorPStart = getVector(ptStart, point);
		// length of segment
		float r = getNorm(segment);
		// r = projection of v1 onto the segment
		r = getDotProduct(segment, vectorPStart) / (r);
		// r is how far along the edge the point projects; outside [0, length] a copy of the nearer
		// endpoint is returned.
		if (r <= 0) {
			return new PointF(ptStart.x, ptStart.y);
		} else if (r >= getNorm(segment)) {
			return new PointF(ptEnd.x, ptEnd.y);
		} else {
			// direction of point to startPointF
			PointF vectorPTS = getVector(point, ptStart);
			// direction of point to endPointF
			PointF vectorPTE = getVector(point, ptEnd);
			// (vectorPTS, vectorPTE) divide the segment into 2 parts, return
			// vectorToP is the vector between p and one particular point on the
			// segment
			float ratio1 = getNorm(segment) - r;
			float ratio2 = r;
			// Blending the vectors to both ends by (L - r)/L and r/L, then adding point, lands on
			// the projection. Start (0,0), end (4,0) and point (1,3) give L 4, r 1, blend (0,-3)
			// and result (1,0).
			PointF vectorPToP = new PointF((vectorPTS.x * ratio1 + vectorPTE.x * ratio2) / (getNorm(segment)),
					(vectorPTS.y * ratio1 + vectorPTE.y * ratio2) / (getNorm(segment)));

			vectorPToP.x = point.x + vectorPToP.x;
			vectorPToP.y = point.y + vectorPToP.y;

			return vectorPToP;
		}
	}

	// find nearest point between polygon and point
	public PointF findNearestPoint(PointF point) {
		// return value
		PointF nearestPoint;
		double minDistance;

		// Seeds with the closing edge, and the strict < below keeps the earlier edge on ties.
		nearestPoint = findNearestPointFromEdge(point, vertexs.get(vertexs.size() - 1), vertexs.get(0));
		minDistance = nearestPoint.distance(point);

		for (int i = 1; i < vertexs.size(); i++) {
			PointF currentPoint = findNearestPointFromEdge(point, vertexs.get(i - 1), vertexs.get(i));
			double currentDistance = currentPoint.distance(point);
			if (currentDistance < minDistance) {
				nearestPoint = currentPoint;
				minDistance = currentDistance;
			}
		}
		return nearestPoint;

	}

	public boolean contains(PointF p) {
		boolean result = false;
		// ensure inside the bounding box
		if (intersect1D(p.x, minX, maxX) && this.intersect1D(p.y, minY, maxY)) {
			for (int i = 0, j = this.vertexs.size() - 1; i < this.vertexs.size(); j = i++) {
				PointF cur = this.vertexs.get(i);
				PointF pre = this.vertexs.get(j);
				// Points within distance 1 of a vertex, or lying on an edge between its ends,
				// count as outside.
				if (matches(p, cur) || matches(p, pre)) {
					return false;
				}
				// we have a linear area, reject the point
				if (sign(cross(p, cur, pre)) == 0 && dot(p, cur, pre) < 0) {
					return false;
				}
				// The half-open span counts a shared vertex once and skips horizontal edges, so
				// pre.y - cur.y is nonzero. Each edge crossed left of p flips result. In the
				// square (0,0),(4,0),(4,4),(0,4), p (2,2) crosses only the edge at x = 0, so it is
				// inside.
				if (this.intersect1D(p.y, cur.y, pre.y) && (cur.x <= p.x || pre.x <= p.x)) {
					// check if ray intersects with any edge
					result = result
							^ (p.x > (cur.x + (pre.x - cur.x) * (p.y - cur.y) / (pre.y - cur.y)));
				}
			}
		}
		return result;
	}

	// =================================================
	private PointF getVector(PointF p1, PointF p2) {
		return new PointF(p2.x - p1.x, p2.y - p1.y);
	}

	private float getNorm(PointF v1) {
		return (float) Math.sqrt(v1.x * v1.x + v1.y * v1.y);
	}

	private float getDotProduct(PointF v1, PointF v2) {
		return (v1.x * v2.x + v1.y * v2.y);
	}

	private float getCrossProduct(PointF v1, PointF v2) {
		return (v1.x * v2.y - v1.y * v2.x);
	}

	/**
	 * Returns the live list; edits change the edges but not the bounding box or the center.
	 */
	public ArrayList<PointF> getVertices() {
		return vertexs;
	}

	@Override
	public String toString() {
		String s = "";
		for (int i = 0; i < vertexs.size(); i++) {
			s += vertexs.get(i).x + "," + vertexs.get(i).y;
			if (i != vertexs.size() - 1) {
				s += ",";
			}
		}
		return s;
	}

	private float distToSegment(PointF p, PointF v0, PointF v1) {
		PointF seg = new PointF(v1.x - v0.x, v1.y - v0.y);
		PointF s2p1 = new PointF(p.x - v0.x, p.y - v0.y);
		PointF s2p2 = new PointF(p.x - v1.x, p.y - v1.y);
		// Clamps to the nearer endpoint when the projection falls outside the segment; otherwise
		// the distance is |cross| / |seg|. For v0 (0,0), v1 (4,0) and p (1,3) this gives 12 / 4 =
		// 3.
		if (getDotProduct(seg, s2p1) <= 0) {
			return length(s2p1);
		} else if (getDotProduct(seg, s2p2) >= 0) {
			return length(s2p2);
		} else {
			return (float) Math.abs(1.0 * getCrossProduct(seg, s2p1) / length(seg));
		}
	}

	public Pair<Boolean, Float> contains2(PointF p) {
		// Unlike contains, this skips the bounding box test and pairs the inside flag with the
		// least edge distance; an empty polygon gives (false, Float.MAX_VALUE).
		float dist = Float.MAX_VALUE;
		boolean result = false;
		for (int i = 0, j = this.vertexs.size() - 1; i < this.vertexs.size(); j = i++) {
			PointF cur = this.vertexs.get(i);
			PointF pre = this.vertexs.get(j);
			dist = Math.min(dist, distToSegment(p, cur, pre));
			if (matches(p, cur) || matches(p, pre)) {
				return new Pair<Boolean, Float>(false, 0f);
			}
			// we have a linear area, reject the point
			if (sign(cross(p, cur, pre)) == 0 && dot(p, cur, pre) < 0) {
				return new Pair<Boolean, Float>(false, 0f);
			}
			if (this.intersect1D(p.y, cur.y, pre.y) && (cur.x <= p.x || pre.x <= p.x)) {
				// check if ray intersects with any edge
				result = result ^ (p.x > (cur.x + (pre.x - cur.x) * (p.y - cur.y) / (pre.y - cur.y)));

			}
		}
		return new Pair<Boolean, Float>(result, dist);
	}
	
	private float distancePointToSegment(PointF p, Pair<PointF, PointF> segment) {
		PointF seg = getVector(segment.first, segment.second);
		PointF s2p1 = getVector(segment.first, p);
		PointF s2p2 = getVector(segment.second, p);
		if (getDotProduct(seg, s2p1) <= 0) {
			return length(s2p1);
		} else if (getDotProduct(seg, s2p2) >= 0) {
			return length(s2p2);
		} else {
			return Math.abs(getCrossProduct(s2p1, seg) / length(seg));
		}
	}
	
	private PointF getNearestPointInSegment(PointF p, Pair<PointF, PointF> segment) {
		PointF seg = getVector(segment.first, segment.second);
		PointF s2p1 = getVector(segment.first, p);
		PointF s2p2 = getVector(segment.second, p);
		// The clamped endpoints returned here are the pair's own objects, not copies.
		if (getDotProduct(seg, s2p1) <= 0) {
			return segment.first;
		} else if (getDotProduct(seg, s2p2) >= 0) {
			return segment.second;
		} else {
			return getFootPoint(p, segment.first, segment.second);
		}
	}

	private float length(PointF p) {
		return (float) Math.sqrt(p.x * p.x + p.y * p.y);
	}

	private float cross(PointF p1, PointF p2, PointF p3) {
		return ((p2.x - p1.x) * (p3.y - p1.y) - (p2.y - p1.y) * (p3.x - p1.x));
	}

	private float dot(PointF p1, PointF p2, PointF p3) {
		return ((p2.x - p1.x) * (p3.x - p1.x) + (p2.y - p1.y) * (p3.y - p1.y));
	}

	private boolean intersect1D(float p, float a, float b) {
		// Tests the range (min, max], so it is false whenever a equals b.
		return (p > Math.min(a, b)) && (p <= Math.max(a, b));
	}

	private int sign(float z) {
		return (Math.abs(z) < ZERO_THRES ? 0 : z > 0 ? 1 : -1);
	}

	private boolean matches(PointF a, PointF b) {
		if (Math.hypot(a.x - b.x, a.y - b.y) <= 1) {
			return true;
		} else {
			return false;
		}
	}

	private float dist(PointF a, PointF b) {
		return (float) Math.hypot(a.x - b.x, a.y - b.y);
	}

	// ==========================================
	// finds the edge whose angular sector around the center contains src
	private Pair<PointF, PointF> binarySearch(PointF src) {
		// Scans the edges in order. An edge matches when the direction to src lies between the
		// center's rays to the edge's two ends. That holds when the two cross products do not
		// share a sign and the turn to src agrees with the turn between the rays, which excludes
		// the opposite sector.
		int endIndex = this.vertexs.size() - 1;
		PointF centerPointF = new PointF(this.centerX, this.centerY);
		PointF direc = this.getVector(centerPointF, src);
		PointF direc1 = this.getVector(centerPointF, this.vertexs.get(0));
		PointF direc2 = this.getVector(centerPointF, this.vertexs.get(endIndex));
	
		float signDir1 = Math.signum(this.getCrossProduct(direc1, direc));
		float signDir2 = Math.signum(this.getCrossProduct(direc2, direc));
		float signDirDir = Math.signum(this.getCrossProduct(direc1, direc2));
		if (signDir1 * signDir2 <= 0F && Float.compare(signDir1, signDirDir) == 0) {
			return new Pair<PointF, PointF>(new PointF(
					this.vertexs.get(endIndex).x, this.vertexs.get(endIndex).y),
					new PointF(this.vertexs.get(0).x,
							this.vertexs.get(0).y));
		}
		for (int i = 0; i < this.vertexs.size() - 1; i++) {
			PointF direc3 = this.getVector(centerPointF, this.vertexs.get(i + 1));
			PointF direc4 = this.getVector(centerPointF, this.vertexs.get(i));
			float signDir3 = Math.signum(this.getCrossProduct(direc3, direc));
			float signDir4 = Math.signum(this.getCrossProduct(direc4, direc));
			float signDir34 = Math.signum(this.getCrossProduct(direc3, direc4));
			// Take the square (0,0),(4,0),(4,4),(0,4) and src (2,-1). The closing edge gives signs
			// +1 and +1, so it fails. Edge 0 gives -1, +1 and -1, so it returns ((0,0),(4,0)).
			if (signDir4 * signDir3 <= 0F
					&& Float.compare(signDir3, signDir34) == 0) {
				return new Pair<PointF, PointF>(new PointF(
						this.vertexs.get(i).x, this.vertexs.get(i).y),
						new PointF(this.vertexs.get(i + 1).x, this.vertexs
								.get(i + 1).y));
			}
		}
		return null;
	}
	
	private float getCrossProduct(PointF p1, PointF p2, PointF p3) {
		PointF v1 = getVector(p1, p2);
		PointF v2 = getVector(p1, p3);
		return (v1.x * v2.y - v1.y * v2.x);
	}

	public PointF getNearestPointInPolygon(PointF src) {
		Pair<PointF, PointF> faceBinSearch = this.binarySearch(src);
		if (faceBinSearch == null) {
			return contains(src) ? src : findNearestPoint(src);
		}
		float distPointToSeg = this.distancePointToSegment(src, faceBinSearch);
		float crossResult = getCrossProduct(faceBinSearch.first,
				faceBinSearch.second, src);
		// A negative cross puts src to the right of the edge from first to second, and that is
		// read as inside. This fits vertices listed clockwise in a y-up frame. For the edge (4,0)
		// to (0,0) and src (2,1) the cross is -4, so src is kept.
		boolean isInner = Float.compare(crossResult, 0F) < 0;
		 
		if (isInner) {
			return src;
		} else {
			return getNearestPointInSegment(src, faceBinSearch);
		}
	}
	
	// projects point onto the line through p1 and p2
	private PointF getFootPoint(PointF point, PointF p1, PointF p2) { 
        float dx = point.x - p1.x;
        float dy = point.y - p1.y;
        float segX = p2.x - p1.x;
        float segY = p2.y - p1.y;

        // Unclamped projection parameter: p1 (0,0), p2 (4,0) and point (1,3) give 4/16 = 0.25, so
        // the result is (1,0).
        float ratio = (dx * segX + dy * segY) / (segX * segX + segY * segY);
        Log.v("ratio", "" + ratio);
        return new PointF(p1.x + segX * ratio, p1.y + segY * ratio); 
    } 
}
