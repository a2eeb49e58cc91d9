/*
 * Draws, for the area being shown, each region polygon outline in red with its id near the middle
 * of its vertices. When the graph flag is set, it also draws blue lines for the path-finding node
 * links. Regions come from a SparseArray keyed by area id, which setAllRegions must supply before
 * draw shows anything. The polygon pass always runs before the graph pass, and both share one
 * Paint and one Rect. The item is never clickable and is drawn whatever the viewport.
 */
package brabenia.mapviewapi.model.pathFinderTest;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;

import brabenia.mapviewapi.model.MapItem;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.utils.pathfinder.model.Node;

public class GraphAndPolygon extends MapItem {

	private SparseArray<ArrayList<LBSRegion>> allRegions = null;
	private Paint paint;
	private Rect rect;
	private boolean isShowGraph = false;
	public GraphAndPolygon() {
		paint = new Paint();
		rect = new Rect();
		// Together with isDraw returning true, this keeps the item drawn whatever part of the area
		// is on screen.
		setIsDrawnWhenOusideScreen(true);
	}


	@Override
	public boolean isClickValid(int areaId, float screenX, float screenY, Matrix matrix, float scale) {
		return false;
	}

	@Override
	public boolean isDraw(Canvas canvas, Matrix matrix, float scale, int areaId, float left, float right, float top, float bottom) {
		return true;
	}

	@Override
	public void draw(Canvas canvas, Matrix matrix, float scale, int areaId) {
		if (allRegions != null) {
			drawPolygon(canvas, matrix, scale, areaId);
			if (isShowGraph) {
				drawGraph(canvas, matrix, scale, areaId);
			}
		}
	}
	
	public void setAllRegions(SparseArray<ArrayList<LBSRegion>> allRegions) {
		this.allRegions = allRegions;
	}

	private void drawPolygon(Canvas canvas, Matrix matrix, float scale, int areaId) {
		paint.setColor(Color.RED);
		paint.setStrokeWidth(1);
		ArrayList<LBSRegion> regions = allRegions.get(areaId);
		if (regions != null) {
			LBSRegion region = null;
			for (int i = 0; i < regions.size(); i++) {
				region = regions.get(i);
				ArrayList<PointF> vertices = region.getPolygon().getVertices();
				int size = vertices.size();
				PointF point1 = null, point2 = null;
				float[] pt1 = new float[2], pt2 = new float[2];
				float[] middle = {0, 0};
				for (int j = 0; j < size; j++) {
					// The modulo on j + 1 wraps the last vertex back to the first, closing the
					// outline; for a triangle the segments are 0-1, 1-2 and 2-0.
					point1 = vertices.get(j % size);
					point2 = vertices.get((j + 1) % size);
					matrix.mapPoints(pt1,new float[]{point1.x, point1.y});
					matrix.mapPoints(pt2, new float[]{point2.x, point2.y});
					canvas.drawLine(pt1[0], pt1[1], pt2[0], pt2[1], paint);
					// middle sums the screen-space vertex positions; divided by the vertex count
					// below, it gives the mean point used to place the id label.
					middle[0] += pt1[0];
					middle[1] += pt1[1];
				}
				// A region with no vertices skips the loop and divides 0 by 0 here, so its label
				// coordinates become NaN.
				middle[0] /= vertices.size();
				middle[1] /= vertices.size();
				String idString = "" + region.id;
				// Labels shrink with the map when zoomed out but never grow past normal size:
				// scale 0.5 gives 0.5, scale 2 gives 1.
				float textScale = Math.min(1, scale);
				paint.getTextBounds(idString, 0, idString.length(), rect);
				// save and restore keep the label scaling, pivoted near the label position, from
				// affecting any later drawing.
				canvas.save();
				canvas.scale(textScale, textScale,middle[0] , middle[1] + rect.height() / 2 * textScale);
				canvas.drawText(idString, middle[0] - rect.width() / 2, middle[1] + rect.height() * textScale, paint);
				canvas.restore();
			}
			paint.setColor(Color.BLUE);
		}
	}
	
	private void drawGraph(Canvas canvas, Matrix matrix, float scale, int areaId) {
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(1);
		ArrayList<LBSRegion> regions = allRegions.get(areaId);
		if (regions != null) {
			LBSRegion region = null;
			Node currNode = null, neighNode = null;
			float[] pt1 = new float[2], pt2 = new float[2];
			for (int i = 0; i < regions.size(); i++) {
				region = regions.get(i);
				for (int j = 0; j < region.nodes.size(); j++) {
					currNode = region.nodes.get(j);
					matrix.mapPoints(pt1, new float[]{currNode.x, currNode.y});
					// pt1 holds the current node's screen position and is reused as the start of
					// every neighbor line.
					for (Pair<Node, ?> neighbor : currNode.neighbors) {
						// only edges inside the current area are drawn
						if (neighbor.first.areaId != areaId) {
							continue;
						}
						neighNode = neighbor.first;
						matrix.mapPoints(pt2,new float[]{neighNode.x, neighNode.y});
						canvas.drawLine(pt1[0], pt1[1], pt2[0], pt2[1], paint);
					}
				}
			}
		}
	}


	public void setIsShowGraph(boolean isShowGraph) {
		this.isShowGraph = isShowGraph;
	}

}
