/*
 * Draws every data object of a MapLayerData onto the canvas, unit by unit in priority order, using
 * the matrix, area id and visible bounds last passed to updateDrawParams. Each unit pairs a list
 * of objects with one controller and one reusable map item. For each object, the controller
 * supplies its location, and the item is updated from that object before it is checked and drawn.
 * Objects outside the bounds or in another area are skipped unless the item asks to be drawn off
 * screen.
 */
package brabenia.mapviewapi.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.DrawMapUnit;
import brabenia.mapviewapi.model.IMapItemConroller;

/**
 * 地图元素图层，用于绘制实际的图层元素
 */
public class MapItemLayer extends Layer {
	/**
	 * 图层数据
	 */
	private MapLayerData mMapLayerData = null;
	/**
	 * 地图绘制时采用的矩阵，和MapView使用同一个矩阵
	 */
	private Matrix mMatrix;
	/**
	 * 地图绘制矩阵的缩放比例系数
	 */
	private float mMatrixScale;
	/**
	 * 唯一的特定区域关键字
	 */
	private int mAreaId;
	/**
	 * 特定区域最左边距离地图左边界的矩离
	 */
	private float mLeft;
	/**
	 * 特定区域最右边距离地图左边界的矩离
	 */
	private float mRight;
	/**
	 * 特定区域最上侧距离地图上边界的矩离
	 */
	private float mTop;
	/**
	 * 特定区域最下侧距离地图上边界的矩离
	 */
	private float mBottom;

	public MapItemLayer(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Lets Layer keep requesting redraws while its animation mode is on.
		super.onDraw(canvas);
		try{
		// 循环绘制图层中的每一个物体
		for (String key : mMapLayerData.getmPriority()) {
			DrawMapUnit drawMapUnit = mMapLayerData.getmDrawUnits().get(key);
			if (drawMapUnit == null)
				continue;

			for (int index = 0; index < drawMapUnit.getDatas().size(); index++) {
				Object object = drawMapUnit.getDatas().get(index);
				BaseMapItem mapItem = drawMapUnit.getMapItem();
				IMapItemConroller controller = drawMapUnit.getController();
				// A unit missing its item or controller is skipped, and the units after
				// it are still drawn this frame.
				if (mapItem == null || controller==null )
					break;
				MapLocation mapLocation = controller.getLocation(object);
				// 不画视图范围外的点，提高性能
				if (mapItem.isDrawnWhenOusideScreen()  || !isOutsideScreen(mapLocation)) {
					// One item instance serves every object of the unit, so it must be refreshed
					// from this object before isDraw and draw read it.
					drawMapUnit.getController().updateMapItem(mapItem, object);	
					/* 控制判断是否在区域内显示点 */
					if (mapItem.isDisplay() && mapItem.isDraw(canvas, mMatrix, mMatrixScale, mAreaId, mLeft, mRight, mTop, mBottom)) {
						mapItem.draw(canvas, mMatrix, mMatrixScale, mAreaId);
					}
				}
			}
		}
		}catch(IndexOutOfBoundsException e){
			// The rest of this frame's drawing is abandoned, and the trace is printed.
			e.printStackTrace();
		}
	}
	
	

	/**
	 * 当前位置是否在视图之外
	 * 
	 * @param mapLocation
	 * @return
	 */
	private boolean isOutsideScreen(MapLocation mapLocation) {
		if (mapLocation == null)
			return true;
		if (mapLocation.areaId != mAreaId)
			return true;
		// Bounds are inclusive: with mLeft 0 and mRight 100, x = 100 still counts as visible.
		if (mapLocation.x < mLeft || mapLocation.x > mRight || mapLocation.y < mTop || mapLocation.y > mBottom)
			return true;

		return false;
	}

	@Override
	public void updateDrawParams(Matrix matrix, float matrixScale, int areaId, float left, float right, float top,
			float bottom) {
		this.mMatrix =matrix;
		this.mMatrixScale = matrixScale;
		this.mAreaId = areaId;
		this.mLeft = left;
		this.mRight = right;
		this.mTop = top;
		this.mBottom = bottom;
	}

	/**
	 * 设置图层数据
	 * 
	 * @param data
	 */
	public void setData(MapLayerData data) {
		this.mMapLayerData = data;
	}

	/**
	 * 得到图层数据
	 * 
	 * @return
	 */
	public MapLayerData getLayerData() {
		return this.mMapLayerData;
	}
}
