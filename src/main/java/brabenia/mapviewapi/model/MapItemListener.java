package brabenia.mapviewapi.model;

import android.graphics.Matrix;

/**
 * 表示地图要素点击控制器
 * 
 * @see brabenia.mapviewapi.model.BaseMapItem
 * @see brabenia.mapviewapi.model.DrawMapUnit
 */
public interface MapItemListener {
	/**
	 * 对地图要素的点击事件进行处理
	 * 
	 * @param mmi
	 *            被点中的要素
	 * @param data
	 *            渲染mmi的数据，未必所有的数据
	 * @param matrix
	 *            地图当前的缩放参数的矩阵
	 * @param areaId
	 *            楼层
	 * @param x
	 *            屏幕点的x坐标
	 * @param y
	 *            屏幕点的y坐标
	 * @return true 表示对事件进行处理，false 表示不处理
	 */
	boolean onClick(BaseMapItem mmi, Object data, Matrix matrix,
			int areaId, float x, float y);

	/**
	 * 对地图要素的长点击事件进行处理
	 * 
	 * @param mmi
	 *            被点中的要素
	 * @param data
	 *            渲染mmi的数据，未必所有的数据
	 * @param matrix
	 *            地图当前的缩放参数的矩阵
	 * @param areaId
	 *            楼层
	 * @param x
	 *            屏幕点的x坐标
	 * @param y
	 *            屏幕点的y坐标
	 * @return 是否处理该事件
	 */
	boolean onLongClick(BaseMapItem mmi, Object data, Matrix matrix,
			int areaId, float x, float y);
}
