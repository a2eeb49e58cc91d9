package brabenia.mapviewapi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.caverock.androidsvg.SVG;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import brabenia.mapviewapi.datatype.MapAreaInfo;
import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.mapviewapi.layer.MapItemLayer;
import brabenia.mapviewapi.model.DrawMapUnit;
import brabenia.mapviewapi.model.MapCircleP;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.utils.Size;
import kelvin.bitmap_loader.drawer.OnUpdatedListener;
import kelvin.bitmap_loader.drawer.PictureDrawer;
import kelvin.bitmap_loader.drawer.TwoLayerBitmapDrawer;
import kelvin.bitmap_loader.drawer.TwoLayerSVGDrawer;
import kelvin.bitmap_loader.loader.bitmap.FileBitmapLoader;
import kelvin.bitmap_loader.loader.svg.FileSVGLoader;
import rock.loader.ClickLoader;

/**
 * 地图视图: draws the floor plan of the current area and, over it, one MapItemLayer per data layer
 * of its IMapViewAdapter.<br>
 * Map coordinates are the floor plan's own pixels (SVG document units); mMatrix maps them to view
 * pixels. Every change of mMatrix goes through applyMatrix, which hands it to the plan's
 * PictureDrawer and has the adapter give the layers, on the next draw, the matrix, the area id and
 * the visible rectangle in map coordinates. Taps go to the MapViewListener first, then to the
 * adapter's items, then to the area's click layer (MapAreaInfo.mClickSVG, see ClickLoader).
 */
public class MapView extends ViewGroup {

	private static final int ANIMATION_DURATION = 300;
	/**
	 * Zoom limits, as multiples of the scale at which the whole plan fits the view.
	 */
	private static final float MIN_SCALE_OF_FIT = 0.5f;
	private static final float MAX_SCALE_OF_FIT = 16f;

	private IMapViewAdapter mAdapter = null;
	private List<MapItemLayer> mLayers = new ArrayList<MapItemLayer>();
	private MapViewListener mMapViewListener = null;
	private TreeMap<Integer, MapAreaInfo> mAreaInfos = new TreeMap<Integer, MapAreaInfo>();
	private int mAreaId = -1;

	/** Map to view pixels. */
	private final Matrix mMatrix = new Matrix();
	private final Matrix mReusableMatrix = new Matrix();
	private final float[] mReusableValues = new float[9];
	private final RectF mReusableRect = new RectF();
	private float mPlanWidth, mPlanHeight;
	private float mFitScale = 1;
	/** Degrees the map has turned, clockwise on screen. */
	private float mRotation = 0;
	private PictureDrawer mDrawer = null;
	/** The current area's click layer, parsed on switching to it; null when it has none. */
	private SVG mClickSVG = null;
	private int mFloorAlpha = 255;
	/** The layers need the adapter's draw parameters again. */
	private boolean mLayersDirty = true;
	private boolean mFollowArrowDirection = false;
	private ValueAnimator mMoveAnimator = null;
	private ValueAnimator mFadeAnimator = null;

	private GestureDetector mGestureDetector;
	/** The first two pointers of this and of the previous touch event, as x, y pairs. */
	private final float[] mPointers = new float[4];
	private final float[] mPrevPointers = new float[4];
	private int mPrevPointerCount = 0;
	private boolean mRotatedInGesture = false;
	private float mPivotX, mPivotY;

	private final OnUpdatedListener mOnUpdatedListener = new OnUpdatedListener() {
		@Override
		public void onUpdatedInWT() {
			postInvalidate();
		}

		@Override
		public void onUpdatedInCT() {
			invalidate();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onMapClick(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				onMapLongClick(e.getX(), e.getY());
			}
		});
	}

	/**
	 * Makes one layer per data layer of the adapter, in its order, and redraws them whenever it
	 * tells of changed data.
	 */
	public void setAdapter(IMapViewAdapter adapter) {
		removeAllViews();
		mAdapter = adapter;
		mLayers = adapter.genLayers(getContext());
		for (int i = 0; i < mLayers.size(); i++) {
			mLayers.get(i).setLayerIndex(i);
			addView(mLayers.get(i));
		}
		adapter.setOnDataChangedListener(new IMapViewAdapter.OnDataChangedListener() {
			@Override
			public void onDataChanged() {
				for (MapItemLayer layer : mLayers)
					layer.postInvalidate();
			}

			@Override
			public void onLayerDataChanged(int layer) {
				if (layer >= 0 && layer < mLayers.size())
					mLayers.get(layer).postInvalidate();
			}
		});
		mLayersDirty = true;
		invalidate();
	}

	public IMapViewAdapter getMapViewAdapter() {
		return mAdapter;
	}

	public void setMapViewListener(MapViewListener listener) {
		mMapViewListener = listener;
	}

	public void setAreaInfos(TreeMap<Integer, MapAreaInfo> areaInfos) {
		mAreaInfos = areaInfos;
	}

	public TreeMap<Integer, MapAreaInfo> getAreaInfos() {
		return mAreaInfos;
	}

	/**
	 * -1 until the first floor is shown.
	 */
	public int getAreaId() {
		return mAreaId;
	}

	public void switchFloor(Area area) {
		switchFloor(area, false, true);
	}

	/**
	 * Shows the area's whole plan, centred on its image centre (the plan's middle when that is 0,
	 * 0), keeping the map's turn.
	 * 
	 * @param ignoreDuplicate
	 *            does nothing when the area is already shown
	 * @param withAnimation
	 *            fades the new plan in
	 */
	public void switchFloor(Area area, boolean ignoreDuplicate, boolean withAnimation) {
		if (ignoreDuplicate && area.getId() == mAreaId)
			return;
		switchArea(area.getId(), withAnimation);
	}

	public void moveTowardsSpecificPoint(int areaId, float x, float y) {
		moveTowardsSpecificPoint(areaId, x, y, true);
	}

	/**
	 * Brings the map point (x, y) of the area to the view's centre, switching floor first when
	 * needed.
	 */
	public void moveTowardsSpecificPoint(int areaId, float x, float y, boolean withAnimation) {
		moveTo(areaId, x, y, getWidth() / 2f, getHeight() / 2f, withAnimation);
	}

	/**
	 * Brings the map point (x, y) of the area under the view point (viewX, viewY).
	 */
	public void moveMapPositionToViewPoint(int areaId, float x, float y, float viewX, float viewY) {
		moveTo(areaId, x, y, viewX, viewY, true);
	}

	/**
	 * Centres on the user's location: the first data of the layer unit that draws a MapCircleP.
	 * Does nothing while there is none.
	 */
	public void moveTowardsMyLocation() {
		MapLocation location = getMyLocation();
		if (location != null)
			moveTowardsSpecificPoint(location.areaId, location.x, location.y);
	}

	/**
	 * @return the map point at the view's centre, {x, y}
	 */
	public float[] getCurrentMapAreaCenter() {
		float[] center = { getWidth() / 2f, getHeight() / 2f };
		mMatrix.invert(mReusableMatrix);
		mReusableMatrix.mapPoints(center);
		return center;
	}

	public boolean isLocationDisplayOnScreen() {
		MapLocation location = getMyLocation();
		if (location == null || location.areaId != mAreaId)
			return false;
		float[] point = { location.x, location.y };
		mMatrix.mapPoints(point);
		return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
	}

	/**
	 * While on, the map turns about the view's centre so that the user arrow (MapCircleP's
	 * orientation, which follows the map's turn) points up. It is applied at each draw, so whoever
	 * sets a new orientation invalidates this view.
	 */
	public void setFollowArrowDirection(boolean follow) {
		mFollowArrowDirection = follow;
		invalidate();
	}

	/**
	 * Frees the floor plan and gives back this map's turn to MapCircleP's arrow angle, which all
	 * maps share.
	 */
	public void release() {
		if (mMoveAnimator != null)
			mMoveAnimator.cancel();
		if (mFadeAnimator != null)
			mFadeAnimator.cancel();
		if (mDrawer != null) {
			mDrawer.release();
			mDrawer = null;
		}
		turn(-mRotation);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every layer covers the whole view.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The drawers are made for one view size. A floor chosen before the first layout is fitted
		// now.
		if (mAreaId != -1)
			loadFloor(oldw == 0 || oldh == 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mFollowArrowDirection && MapCircleP.isHavingDirection()) {
			float degrees = normalize(-90 - MapCircleP.getOrientation());
			if (Math.abs(degrees) >= 1) {
				mMatrix.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
				turn(degrees);
				applyMatrix(true);
				if (mMapViewListener != null)
					mMapViewListener.onRotate(degrees, getWidth() / 2f, getHeight() / 2f, mMatrix, false);
			}
		}
		if (mDrawer != null) {
			if (mFloorAlpha < 255) {
				canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), mFloorAlpha);
				mDrawer.draw(canvas);
				canvas.restore();
			} else {
				mDrawer.draw(canvas);
			}
		}
		if (mLayersDirty && mAdapter != null) {
			mLayersDirty = false;
			mMatrix.invert(mReusableMatrix);
			mReusableRect.set(0, 0, getWidth(), getHeight());
			mReusableMatrix.mapRect(mReusableRect);
			// MyMapViewAdapter hands these on to MapItemLayer.updateDrawParams(matrix, scale,
			// areaId, left, right, top, bottom), which is what they are.
			mAdapter.draw(canvas, mMatrix, getScale(), mAreaId, mReusableRect.left, mReusableRect.right,
					mReusableRect.top, mReusableRect.bottom, mLayers);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * One finger pans; two pan, pinch-zoom and turn the map about their midpoint. Taps and long
	 * presses go through the GestureDetector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		int pointerCount = event.getPointerCount();
		int countedPointers = Math.min(pointerCount, 2);
		for (int i = 0; i < countedPointers; i++) {
			mPointers[i * 2] = event.getX(i);
			mPointers[i * 2 + 1] = event.getY(i);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mMoveAnimator != null)
				mMoveAnimator.cancel();
			break;
		case MotionEvent.ACTION_MOVE:
			// A change in the pointer count skips one step, so lifting a finger doesn't jump the
			// map.
			if (pointerCount == 1 && mPrevPointerCount == 1)
				onUserTranslate(mPointers[0] - mPrevPointers[0], mPointers[1] - mPrevPointers[1]);
			else if (pointerCount > 1 && mPrevPointerCount == pointerCount)
				onUserPinch();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			applyMatrix(true);
			if (mRotatedInGesture) {
				mRotatedInGesture = false;
				if (mMapViewListener != null)
					mMapViewListener.onRotate(0, mPivotX, mPivotY, mMatrix, true);
			}
			break;
		}
		mPrevPointerCount = pointerCount;
		System.arraycopy(mPointers, 0, mPrevPointers, 0, countedPointers * 2);
		return true;
	}

	private void onUserTranslate(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		applyMatrix(false);
		if (mMapViewListener != null)
			mMapViewListener.onTranslate(dx, dy, mMatrix);
	}

	private void onUserPinch() {
		float midX = (mPointers[0] + mPointers[2]) / 2, midY = (mPointers[1] + mPointers[3]) / 2;
		float dx = midX - (mPrevPointers[0] + mPrevPointers[2]) / 2;
		float dy = midY - (mPrevPointers[1] + mPrevPointers[3]) / 2;
		float distance = (float) Math.hypot(mPointers[2] - mPointers[0], mPointers[3] - mPointers[1]);
		float prevDistance = (float) Math.hypot(mPrevPointers[2] - mPrevPointers[0], mPrevPointers[3] - mPrevPointers[1]);
		float scale = getScale();
		float factor = 1;
		if (prevDistance > 0) {
			float newScale = Math.max(mFitScale * MIN_SCALE_OF_FIT,
					Math.min(mFitScale * MAX_SCALE_OF_FIT, scale * distance / prevDistance));
			factor = newScale / scale;
		}
		float degrees = normalize((float) Math.toDegrees(
				Math.atan2(mPointers[3] - mPointers[1], mPointers[2] - mPointers[0])
				- Math.atan2(mPrevPointers[3] - mPrevPointers[1], mPrevPointers[2] - mPrevPointers[0])));
		mMatrix.postTranslate(dx, dy);
		mMatrix.postScale(factor, factor, midX, midY);
		mMatrix.postRotate(degrees, midX, midY);
		turn(degrees);
		applyMatrix(false);
		mPivotX = midX;
		mPivotY = midY;
		if (mMapViewListener == null)
			return;
		if (dx != 0 || dy != 0)
			mMapViewListener.onTranslate(dx, dy, mMatrix);
		if (factor != 1)
			mMapViewListener.onScale(midX, midY, mMatrix);
		if (degrees != 0) {
			mRotatedInGesture = true;
			mMapViewListener.onRotate(degrees, midX, midY, mMatrix, false);
		}
	}

	/**
	 * The MapViewListener sees the tap first; when it doesn't keep it, the adapter's items get it,
	 * and when none of them keeps it, the adapter gets the click layer's code under it, unless
	 * white.
	 */
	private void onMapClick(float x, float y) {
		float scale = getScale();
		if (mAdapter != null)
			mAdapter.onClickBeforeMapViewListener(mAreaId, x, y, mMatrix, scale);
		if (mMapViewListener != null && mMapViewListener.onClick(x, y, mMatrix, scale))
			return;
		if (mAdapter == null || mAdapter.onClickAfterMapViewListener(mAreaId, x, y, mMatrix, scale) || mClickSVG == null)
			return;
		float[] point = { x, y };
		mMatrix.invert(mReusableMatrix);
		mReusableMatrix.mapPoints(point);
		int code = ClickLoader.getColorCode(mClickSVG, point[0], point[1]);
		if (code != 0xFFFFFF)
			mAdapter.onClickMapDetectLayerListener(code);
	}

	private void onMapLongClick(float x, float y) {
		float scale = getScale();
		if (mMapViewListener != null)
			mMapViewListener.onLongClick(x, y, mMatrix, scale);
		if (mAdapter != null)
			mAdapter.onLongClick(mAreaId, x, y, mMatrix, scale);
	}

	private void moveTo(int areaId, float x, float y, float viewX, float viewY, boolean withAnimation) {
		if (mMoveAnimator != null)
			mMoveAnimator.cancel();
		if (areaId != mAreaId) {
			switchArea(areaId, false);
			withAnimation = false;
		}
		float[] point = { x, y };
		mMatrix.mapPoints(point);
		final float dx = viewX - point[0], dy = viewY - point[1];
		if (!withAnimation) {
			mMatrix.postTranslate(dx, dy);
			applyMatrix(true);
			return;
		}
		final Matrix start = new Matrix(mMatrix);
		mMoveAnimator = ValueAnimator.ofFloat(0, 1);
		mMoveAnimator.setDuration(ANIMATION_DURATION);
		mMoveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				mMatrix.set(start);
				mMatrix.postTranslate(dx * fraction, dy * fraction);
				applyMatrix(fraction == 1);
			}
		});
		mMoveAnimator.start();
	}

	private void switchArea(int areaId, boolean withAnimation) {
		if (mMoveAnimator != null)
			mMoveAnimator.cancel();
		if (mFadeAnimator != null)
			mFadeAnimator.cancel();
		mAreaId = areaId;
		mFloorAlpha = 255;
		MapAreaInfo info = mAreaInfos.get(areaId);
		mClickSVG = info == null || info.mClickSVG == null ? null : new FileSVGLoader(info.mClickSVG).getNewSVG();
		loadFloor(true);
		if (withAnimation) {
			mFadeAnimator = ValueAnimator.ofInt(0, 255);
			mFadeAnimator.setDuration(ANIMATION_DURATION);
			mFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mFloorAlpha = (Integer) animation.getAnimatedValue();
					invalidate();
				}
			});
			mFadeAnimator.start();
		}
		if (mMapViewListener != null)
			mMapViewListener.onAreaSwitchFinished(areaId);
	}

	/**
	 * Reads the current area's plan (SVG when its MapAreaInfo says so, else a bitmap) and, once the
	 * view has a size, makes its drawer.
	 * 
	 * @param fit
	 *            first sets the matrix to show the whole plan
	 */
	private void loadFloor(boolean fit) {
		if (mDrawer != null) {
			mDrawer.release();
			mDrawer = null;
		}
		MapAreaInfo info = mAreaInfos.get(mAreaId);
		SVG svg = null;
		FileBitmapLoader bitmapLoader = null;
		mPlanWidth = 0;
		mPlanHeight = 0;
		if (info != null && info.mMapPath != null) {
			if (info.mIsSVG) {
				svg = new FileSVGLoader(info.mMapPath).getNewSVG();
				if (svg != null) {
					mPlanWidth = svg.getDocumentWidth();
					mPlanHeight = svg.getDocumentHeight();
				}
			} else {
				bitmapLoader = new FileBitmapLoader(info.mMapPath);
				Size size = bitmapLoader.getBitmapSize();
				mPlanWidth = size.width;
				mPlanHeight = size.height;
			}
		}
		if (getWidth() == 0 || getHeight() == 0)
			return;
		if (fit)
			fitPlan(info);
		if (mPlanWidth > 0 && mPlanHeight > 0) {
			Size viewSize = new Size(getWidth(), getHeight());
			long memory = Runtime.getRuntime().maxMemory() / 4;
			if (svg != null)
				mDrawer = TwoLayerSVGDrawer.createConsideringMemory(memory, svg, viewSize, mMatrix, mOnUpdatedListener, 32);
			else
				mDrawer = TwoLayerBitmapDrawer.createConsideringMemory(memory, bitmapLoader, viewSize, mOnUpdatedListener, false, mMatrix, 32);
		}
		applyMatrix(true);
	}

	private void fitPlan(MapAreaInfo info) {
		float centerX = mPlanWidth / 2, centerY = mPlanHeight / 2;
		if (info != null && (info.mImgCenterX != 0 || info.mImgCenterY != 0)) {
			centerX = info.mImgCenterX;
			centerY = info.mImgCenterY;
		}
		mFitScale = 1;
		if (mPlanWidth > 0 && mPlanHeight > 0)
			mFitScale = Math.min(getWidth() / mPlanWidth, getHeight() / mPlanHeight);
		mMatrix.setTranslate(-centerX, -centerY);
		mMatrix.postScale(mFitScale, mFitScale);
		mMatrix.postRotate(mRotation);
		mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Hands mMatrix to the plan's drawer (as the change from the drawer's own matrix) and to the
	 * layers on the next draw.
	 * 
	 * @param refresh
	 *            lets the drawer render the plan anew for the new view; false in mid-gesture
	 */
	private void applyMatrix(boolean refresh) {
		if (mDrawer != null) {
			Matrix drawerMatrix = new Matrix();
			mDrawer.getActionMatrix(drawerMatrix);
			drawerMatrix.invert(mReusableMatrix);
			mReusableMatrix.postConcat(mMatrix);
			mDrawer.edit().concat(mReusableMatrix).refresh(refresh).commit();
		}
		mLayersDirty = true;
		invalidate();
		if (mMapViewListener != null) {
			float[] center = getCurrentMapAreaCenter();
			mMapViewListener.onMove(mAreaId, center[0], center[1]);
		}
	}

	/**
	 * MapCircleP's arrow angle follows the map's turn.
	 */
	private void turn(float degrees) {
		mRotation = normalize(mRotation + degrees);
		MapCircleP.changeOrientation(degrees);
	}

	/**
	 * View pixels per map unit.
	 */
	private float getScale() {
		mMatrix.getValues(mReusableValues);
		return (float) Math.hypot(mReusableValues[Matrix.MSCALE_X], mReusableValues[Matrix.MSKEW_Y]);
	}

	private MapLocation getMyLocation() {
		for (MapItemLayer layer : mLayers) {
			if (layer.getLayerData() == null)
				continue;
			for (DrawMapUnit unit : layer.getLayerData().getmDrawUnits().values()) {
				if (unit.getMapItem() instanceof MapCircleP && unit.getDatas().size() > 0)
					return unit.getController().getLocation(unit.getDatas().get(0));
			}
		}
		return null;
	}

	/**
	 * Wraps into [-180, 180).
	 */
	private static float normalize(float degrees) {
		while (degrees >= 180)
			degrees -= 360;
		while (degrees < -180)
			degrees += 360;
		return degrees;
	}

	/**
	 * Tells what the map view does. Matrices are the view's map-to-view matrix; points and pivots
	 * are in view pixels.
	 */
	public static interface MapViewListener {
		/** The user panned the map by (dx, dy). */
		public void onTranslate(float dx, float dy, Matrix mapViewMatrix);

		/** After every change of the view: the map point now at the view's centre. */
		public void onMove(int areaId, float centerX, float centerY);

		/** The user pinch-zoomed about (scaleCenterX, scaleCenterY). */
		public void onScale(float scaleCenterX, float scaleCenterY, Matrix mapViewMatrix);

		/** The area is shown (right after the switch; a fade-in may still run). */
		public void onAreaSwitchFinished(int areaId);

		/**
		 * The map turned by rotateDegrees since the last call, clockwise on screen. When the
		 * user's two-finger gesture that turned it ends, it is called once more with 0 and
		 * isRotateingDone true.
		 */
		public void onRotate(float rotateDegrees, float pivotX, float pivotY, Matrix mapViewMatrix, boolean isRotateingDone);

		public void onLongClick(float px, float py, Matrix mapViewMatrix, float scale);

		/**
		 * @return true to keep the tap from the adapter's items
		 */
		public boolean onClick(float px, float py, Matrix mapViewMatrix, float scale);
	}

	/**
	 * Taps on the map that screens hand on to their hosts; same arguments as in MapViewListener.
	 */
	public static interface MapViewClickEventListener {
		public boolean onClick(float x, float y, Matrix mapViewMatrix, float scale);

		public void onLongClick(float x, float y, Matrix mapViewMatrix, float scale);
	}
}
