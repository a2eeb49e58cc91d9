package brabenia.mapviewapi.model;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * MapItem，表示地图上的要素，例如marker，poi等<br>
 * 
 * @see brabenia.mapviewapi.model.DrawMapUnit
 * @see brabenia.mapviewapi.model.MapItem
 * 
 */
public abstract class BaseMapItem {
	
	/** 设置要素是否在屏幕外可见（超出范围内仍调用draw方法）*/
	private boolean mIsDrawnWhenOusideScreen = false;
	
	/**地图要素的状态，是否显示，是否可见，true为可见状态，false为不可见状态 */
	private boolean mIsDisplay;

	/** 要素是否允许响应点击事件 */
	private boolean mIsClickable;
	/** 点击时，要素对应的监听器 */
	public MapItemListener mMapItemListener;

	/**
	 * 设置地图要素的监听器,传入一个MapItemListener
	 * 
	 * @param listener 地图要素的监听器
	 */
	public void setMapItemListener(MapItemListener listener) {
		// Only one listener is kept; each call replaces the previous one. The field is public, so
		// callers can also assign it directly.
		mMapItemListener = listener;
	}

	/**
	 * @param isDrawnWhenOusideScreen
	 *            表示地图要素在屏幕外时是否仍然绘制
	 */
	public void setIsDrawnWhenOusideScreen(boolean isDrawnWhenOusideScreen) {
		// Defaults to false.
		this.mIsDrawnWhenOusideScreen = isDrawnWhenOusideScreen;
	}

	public boolean isDrawnWhenOusideScreen() {
		return mIsDrawnWhenOusideScreen;
	}

	/**
	 * @param isDisplay
	 *            表示地图要素是否为可见的；true为可见状态，false为不可见状态
	 */
	public void setDisplayState(boolean isDisplay) {
		// Defaults to false in this class. MapItem's constructor sets it to true, so only
		// subclasses that bypass MapItem start hidden.
		this.mIsDisplay = isDisplay;
	}

	/**
	 * 获取地图要素是否为可见状态
	 * 
	 * @return true or flase 表示地图要素是否为可见的；true为可见状态，false为不可见状态
	 */
	public boolean isDisplay() {
		return mIsDisplay;
	}

	/**
	 * 判断要素是否允许响应点击事件
	 * @return true or flase 表示地图要素是否允许响应点击事件；true表示允许点击，false表示不允许点击
	 */
	public boolean isClickable() {
		return mIsClickable;
	}

	/**
	 * 设置要素是否允许响应点击事件
	 * @param isClickable true or flase 表示地图要素是否允许响应点击事件；true表示允许点击，false表示不允许点击
	 */
	public void setClickable(boolean isClickable) {
		// Defaults to false, and neither this class nor MapItem changes it, so isClickable reports
		// false until this is called with true.
		this.mIsClickable = isClickable;
	}
	/**
	 * 地图要素有可能根据地图的缩放比例对要素进行缩放
	 * 例如marker等
	 * @param canvas  画布
	 * @param matrix 地图矩阵
	 * @param scale 地图缩放比例
	 * @param areaId 楼层
	 */
	public abstract void draw(Canvas canvas, Matrix matrix,float scale,int areaId);

	/**
	 * 地图判断是否点中地图要素
	 * 例如判断marker是否点中
	 * @param areaId 楼层
	 * @param x 屏幕点的x坐标
	 * @param y 屏幕点的y坐标
	 * @param matrix 地图矩阵
	 * @param scale 地图缩放比例
	 */
	public abstract boolean isClickValid(int areaId,float x, float y,Matrix matrix, float scale);
	

	/**
	 * 判断地图要素是否需要绘制
	 * @param canvas  画布
	 * @param matrix 地图矩阵
	 * @param scale 地图缩放比例
	 * @param areaId 楼层
	 * @param left 左边界
	 * @param right 右边界
	 * @param top 上边界
	 * @param bottom 下边界
	 */
	public abstract boolean isDraw(Canvas canvas, Matrix matrix, float scale,
			int areaId, float left, float right, float top, float bottom);
}
