/*
 * Draws a location dot with an optional filled range circle, an outlined label below it and a
 * direction arrow. Every instance shares the heading through static fields: orientation is set
 * from outside, and angle is an offset adjusted by changeOrientation. The arrow is drawn only
 * while orientation is not NaN and isShowArrow is true. Paints for the range circle and text exist
 * only between their set and remove calls, and draw checks them for null. Each draw also writes
 * its screen point and area id into the static locationPoint.
 */
package brabenia.mapviewapi.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import brabenia.mapviewapi.datatype.MapLocation;

public class MapCircleP extends MapItem {

	// 圆点的属性
	private float mRadius;
	private int mMainColor;
	private int mEdgeColor;
	/**
	 * Hides MapItem's mLocation; the getter and setter here use this field, and so do draw,
	 * isClickValid and isDraw.
	 */
	private MapLocation mLocation;
	private Paint mCirclePaint = null;
	private Paint mCircleEdgePaint;

	private String mText;
	private int mTextMainColor;
	private int mTextEdgeColor;
	private float mTextSize;
	private Paint mTextPaint = null;
	private Paint mTextEdgePaint = null;

	private float mRangeRadius = 0;
	private int mRangeCircleColor = 0xffffff;
	private Paint mRangeCirclePaint = null;

	/**
	 * NaN means no heading is known; the arrow is then skipped and isHavingDirection returns
	 * false.
	 */
	private static float orientation = Float.NaN;
	public static float angle = 0f;
	public static float[] locationPoint;
	private static boolean isShowArrow = true;

	public MapCircleP(MapLocation location, int mainColor, int edgeColor,
			float radius) {
		mLocation = location;
		mMainColor = mainColor;
		mEdgeColor = edgeColor;
		mRadius = radius;
		// Width and height are the diameter and are set only here, so isClickValid's box does not
		// follow later setmRadius calls.
		mWidth = mRadius * 2;
		mHeight = mRadius * 2;

		this.mCirclePaint = new Paint();
		this.mCirclePaint.setStyle(Paint.Style.FILL);
		this.mCirclePaint.setColor(mainColor);
		this.mCirclePaint.setAntiAlias(true);
		this.mCircleEdgePaint = new Paint();
		this.mCircleEdgePaint.setStyle(Paint.Style.STROKE);
		this.mCircleEdgePaint.setColor(mEdgeColor);
		this.mCircleEdgePaint.setAntiAlias(true);

	}

	/**
	 * 设置圆点定位范围
	 * 
	 * @param rangeRadius
	 *            范围半径
	 * @param rangeColor
	 *            范围颜色
	 */
	public void setRangeCircle(float rangeRadius, int rangeColor) {
		mRangeRadius = rangeRadius;
		mRangeCirclePaint = new Paint();
		mRangeCirclePaint.setStyle(Paint.Style.FILL);
		mRangeCircleColor = rangeColor;
		mRangeCirclePaint.setColor(mRangeCircleColor);
	}

	/**
	 * 设置文本
	 * 
	 * @param text
	 *            文本内容
	 * @param textSize
	 *            文本大小
	 * @param textMainColor
	 *            主 颜色
	 * @param textEdgeColor
	 *            边 颜色
	 */
	public void setText(String text, int textSize, int textMainColor,
			int textEdgeColor) {
		mText = text;
		mTextSize = textSize;
		mTextMainColor = textMainColor;
		mTextEdgeColor = textEdgeColor;

		mTextPaint = new Paint();
		mTextEdgePaint = new Paint();
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setColor(mTextMainColor);
		mTextPaint.setStrokeWidth(1);
		mTextEdgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextEdgePaint.setColor(mTextEdgeColor);
		mTextEdgePaint.setStrokeWidth(4);
		mTextEdgePaint.setTextSize(mTextSize);
	}

	/**
	 * 移除范围圆点
	 */
	public void removeRangeCircle() {
		mRangeCirclePaint = null;
	}

	/**
	 * 移除文本
	 */
	public void removeText() {
		mTextPaint = null;
		mTextEdgePaint = null;
	}

	public MapLocation getmLocation() {
		return mLocation;
	}

	public void setmLocation(MapLocation location) {
		this.mLocation = location;
	}

	public int getmMainColor() {
		return mMainColor;
	}

	/**
	 * Only the field changes; the paint keeps the colour given to the constructor, so the drawn
	 * dot keeps that colour.
	 */
	public void setmMainColor(int color) {
		this.mMainColor = color;
	}

	public int getmEdgeColor() {
		return mEdgeColor;
	}

	public void setmEdgeColor(int color) {
		this.mEdgeColor = color;
	}

	public String getmText() {
		return mText;
	}

	/**
	 * draw shows the text only while the paints made by setText exist.
	 */
	public void setmText(String text) {
		this.mText = text;
	}

	public int getmTextMainColor() {
		return mTextMainColor;
	}

	public void setmTextMainColor(int textMainColor) {
		this.mTextMainColor = textMainColor;
	}

	public int getmTextEdgeColor() {
		return mTextEdgeColor;
	}

	public void setmTextEdgeColor(int textEdgeColor) {
		this.mTextEdgeColor = textEdgeColor;
	}

	public float getmRadius() {
		return mRadius;
	}

	public void setmRadius(float radius) {
		this.mRadius = radius;
	}

	public float getmTextSize() {
		return mTextSize;
	}

	public void setmTextSize(float textSize) {
		this.mTextSize = textSize;
	}

	public void setmRangeRadius(float mRangeRadius) {
		this.mRangeRadius = mRangeRadius;
	}

	public float getmRangeRadius() {
		return mRangeRadius;
	}

	public int getmRangeCircleColor() {
		return mRangeCircleColor;
	}

	/**
	 * Needs the paint created by setRangeCircle, so call that first and not after
	 * removeRangeCircle.
	 */
	public void setmRangeCircleColor(int rangeCircleColor) {
		this.mRangeCircleColor = rangeCircleColor;
		mRangeCirclePaint.setColor(mRangeCircleColor);
	}

	/**
	 * The edge paint has a 4 px stroke and is drawn first, and the main colour is drawn over it,
	 * which outlines the label.
	 */
	private void drawstrokeText(String text, float left, float top, Canvas c) {

		c.drawText(text, left, top, mTextEdgePaint);
		c.drawText(text, left, top, mTextPaint);
	}

	public void draw(Canvas canvas, Matrix matrix, float scale, int areaId) {
		float[] fl = { mLocation.x, mLocation.y };
		matrix.mapPoints(fl);
		// 画范围圆点
		if (mRangeCirclePaint != null)
			canvas.drawCircle(fl[0], fl[1], mRangeRadius * scale, mRangeCirclePaint);

		// The range circle above follows the full scale, but the dot only shrinks: radius 10 draws
		// 4 at scale 0.4 and 10 at scale 2.
		float effectiveScale = 1;
		if (isScaleWithMap())
			effectiveScale = Math.min(1, scale);

		// 画圆点
		canvas.drawCircle(fl[0], fl[1], mRadius * effectiveScale, mCirclePaint);
		canvas.drawCircle(fl[0], fl[1], mRadius * effectiveScale + 1,
				mCircleEdgePaint);
		// 对应文字
		if (mTextPaint != null) {
			// The canvas is scaled around a point below the dot so the label shrinks with it, then
			// restored so later drawing is unaffected.
			if (isScaleWithMap()) {
				Rect rect = new Rect();
				mTextPaint.getTextBounds(mText + "", 0, mText.length(), rect);
				canvas.save();
				canvas.scale(effectiveScale, effectiveScale, fl[0], fl[1]
						+ (mRadius + rect.height() / 2) * effectiveScale);
				drawstrokeText(
						mText,
						fl[0] - rect.width() / 2,
						fl[1]
								+ (mRadius + rect.height() / 2 + 5.0f)
								* effectiveScale, canvas);
				canvas.restore();
			} else {
				Rect rect = new Rect();
				mTextPaint.getTextBounds(mText + "", 0, mText.length(), rect);
				drawstrokeText(mText, fl[0] - rect.width() / 2, fl[1]
						+ mRadius + rect.height() + 5, canvas);
			}
		}

		// 方向箭头
		if (!Float.isNaN(orientation) && isShowArrow) {
			// Angles are in degrees and screen y grows downward, so 0 points right and 90 points
			// down; with radius 10 and angle 90 the tip lies 20 px below the centre.
			float tmpAngle = orientation + angle;
			Path path = new Path();
			float arrowX = (float) (fl[0] + mRadius * 2
					* Math.cos(tmpAngle / 180f * Math.PI));
			float arrowY = (float) (fl[1] + mRadius * 2
					* Math.sin(tmpAngle / 180f * Math.PI));
			path.moveTo(arrowX, arrowY);
			RectF rect = new RectF(fl[0] - mRadius * 1.25f, fl[1] - mRadius
					* 1.25f, fl[0] + mRadius * 1.25f, fl[1] + mRadius * 1.25f);
			// A 60 degree arc centred on the heading, on a circle of 1.25 times the radius, closes
			// with the tip into a filled wedge; the arrow ignores effectiveScale.
			path.arcTo(rect, tmpAngle - 30, 60);
			path.lineTo(arrowX, arrowY);
			canvas.drawPath(path, mCirclePaint);
		}
		// This is static, so with several dots it holds the screen point and area id of the one
		// drawn last.
		locationPoint = new float[] { fl[0], fl[1], areaId };
	}

	public static float getOrientation() {
		// NaN while no orientation has been set.
		return orientation + angle;
	}

	public static float getRoundedOrientation(float step) {
		// Only orientation is rounded; angle is added unrounded. Orientation 47 with step 10
		// gives 50 + angle.
		return Math.round(orientation / step) * step + angle;
	}

	public static boolean isHavingDirection() {
		return !Float.isNaN(orientation);
	}

	public static void setOrientation(float orient) {
		orientation = orient;
	}

	@Override
	public boolean isClickValid(int areaId, float x, float y, Matrix matrix,
			float scale) {
		if (getmLocation().areaId != areaId) {
			return false;
		}
		float tmpScale = 1;
		if (isScaleWithMap()) {
			tmpScale = Math.min(1, scale);
		}
		float widthTmp = getmWidth();
		float heightTmp = getmHeight();
		float[] fl = { getmLocation().x, getmLocation().y };
		matrix.mapPoints(fl);
		// The box reaches a full width and height, twice the radius, to each side of the centre:
		// with radius 10, scaling on and scale 0.5, points within 10 px are accepted.
		return x >= fl[0] - widthTmp * tmpScale
				&& x <= fl[0] + widthTmp * tmpScale
				&& y >= fl[1] - heightTmp * tmpScale
				&& y <= fl[1] + heightTmp * tmpScale;
	}

	@Override
	public boolean isDraw(Canvas canvas, Matrix matrix, float scale,
			int areaId, float left, float right, float top, float bottom) {
		// Bounds are compared with the unmapped location, so left, right, top and bottom must be
		// map coordinates; canvas, matrix and scale are not used.
		if (getmLocation() == null) {
			return false;
		}
		if (getmLocation().areaId != areaId) {
			return false;
		}
		if (getmLocation().x < left) {
			return false;
		}
		if (getmLocation().x > right) {
			return false;
		}
		if (getmLocation().y < top) {
			return false;
		}
		if (getmLocation().y > bottom) {
			return false;
		}
		return true;
	}

	public static void changeOrientation(float adelta) {
		// Keeps angle within [-180, 180]: 170 plus 30 gives 200, which wraps to -160.
		angle += adelta;
		while (angle > 180)
			angle -= 360;
		while (angle < -180)
			angle += 360;
	}

	public static void setIsShowArrow(boolean showArrow) {
		
		isShowArrow = showArrow;
	}
}
