package brabenia.mapviewapi.model;

import brabenia.mapviewapi.datatype.MapLocation;

/**
 * 基本Marker类
 * 
 * @see brabenia.mapviewapi.model.BaseMapItem
 * @see brabenia.mapviewapi.model.DrawMapUnit
 * @see brabenia.mapviewapi.model.GifMapMarker
 */
public abstract class MapItem extends BaseMapItem {
	/**
	 * 要素的宽度
	 */
	protected float mWidth;

	/**
	 * 要素的高度
	 */
	protected float mHeight;

	/**
	 * 地图的位置
	 */
	protected MapLocation mLocation;

	/**
	 * 地图要素是否随着地图的放大缩小而进行绘制
	 */
	protected boolean mIsScaleWithMap;

	/**
	 * 构造函数
	 * 
	 */
	public MapItem() {
		// Items start visible, unlike BaseMapItem's default of false.
		setDisplayState(true);
	}

	/**
	 * 地图要素是否随着地图的放大缩小而进行绘制
	 * 
	 * @return true 代表要随着地图缩放， false代表不随着地图缩放（一直为原始大小）
	 */
	public boolean isScaleWithMap() {
		return mIsScaleWithMap;
	}

	/**
	 * 设置地图要素是否随着地图的放大缩小而进行绘制
	 * 
	 * @param isScaleWithMap
	 *            true 代表要随着地图缩放， false代表不随着地图缩放（一直为原始大小）
	 */
	public void setmIsScaleWithMap(boolean isScaleWithMap) {
		// Defaults to false.
		this.mIsScaleWithMap = isScaleWithMap;
	}

	/**
	 * 获取地图的偶位置
	 * 
	 * @return 地图的偶位置（x坐标，y坐标，楼层id）
	 */
	public MapLocation getmLocation() {
		return mLocation;
	}

	/**
	 * 设置地图的偶位置
	 * 
	 * @param location
	 *            MapLocation对象，（x,y,areaId)
	 */
	public void setmLocation(MapLocation location) {
		mLocation = location;
	}

	/**
	 * 获取要素的宽
	 * 
	 * @return 要素的宽
	 */
	public float getmWidth() {
		// Width and height have no setters here. Subclasses assign mWidth and mHeight directly,
		// and MapCircleP's click test reads them.
		return mWidth;
	}

	/**
	 * 获取要素的高
	 * 
	 * @return 要素的高
	 */
	public float getmHeight() {
		return mHeight;
	}

}
