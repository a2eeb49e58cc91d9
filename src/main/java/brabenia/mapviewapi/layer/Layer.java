package brabenia.mapviewapi.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * 图层基类
 */
public abstract class Layer extends View {
	/**
	 * 图层编号
	 */
	private int mLayerIndex = 0;
	/**
	 * 是否处于动画模式下，如果是，则不停调用invalidate()
	 */
	private boolean mIsAnimation = false;
	
	public Layer(Context context) {
		super(context);
	}
	
	public void setLayerIndex(int mLayerIndex){
		this.mLayerIndex = mLayerIndex;
	}
	
	public int getLayerIndex(){
		return mLayerIndex;
	}

	/**
	 * Subclasses must call super.onDraw to keep animation mode looping.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		// Invalidating from onDraw schedules another draw, so the layer redraws every frame until
		// disableAnimationMode is called.
		if(mIsAnimation){
			invalidate();
		}
	}
	/***
	 * 打开动画模式
	 */
	public void enableAnimationMode(){
		mIsAnimation = true;
	}
	
	/**
	 * 关闭动画模式
	 */
	public void disableAnimationMode(){
		mIsAnimation = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Never handles touches; every event is passed back to the parent.
		return false;
	}
	/**
	 * 更新参数
	 * @param matrix 矩阵
	 * @param matrixScale 矩阵缩放系数
	 * @param areaId 地图区域id
	 * @param left 地图显示区域最左边距离地图左边界的宽度
	 * @param right 地图显示区域最右边距离地图左边界的宽度
	 * @param top 地图显示区域最上侧距离地图上边界的高度
	 * @param bottom 地图显示区域最下侧距离地图上边界的高度
	 */
	abstract public void updateDrawParams(Matrix matrix, float matrixScale, int areaId, float left, float right, float top, float bottom);

}
