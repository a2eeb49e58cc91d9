/*
 * Draws a compass dial (a translucent disc, red north and white south triangles, and a small
 * centre circle) once into a square bitmap whenever the size changes; onDraw then paints that
 * bitmap through a rotation matrix. turn adds a delta to the heading and update sets it outright.
 * Both wrap the angle into the range -180 to 180, rotate around the bitmap's centre and
 * invalidate. onSizeChanged reapplies the current angle, so a heading set before layout is kept
 * once a size is known. Nothing is drawn until a positive size arrives.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View {

	/**
	 * Current rotation in degrees, kept within -180 to 180 by turn and update.
	 */
	private float degree = -70;

	private Paint backgroundCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint northArrowPaint;
	private Paint southArrowPaint;
	private Paint centreCirclePaint;
	private Bitmap compassBitmap;
	private Matrix compassMatrix;
	private Paint compassPaint;

	/**
	 * All three constructors set up identical paints, so a change made in one must be repeated in
	 * the other two.
	 */
	public CompassView(Context context) {
		super(context);

		backgroundCirclePaint.setColor(0xc0ffffff);
		backgroundCirclePaint.setStyle(Paint.Style.FILL);
		northArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		northArrowPaint.setColor(0xffff0000);
		northArrowPaint.setStyle(Paint.Style.FILL);
		southArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		southArrowPaint.setColor(0xffffffff);
		southArrowPaint.setStyle(Paint.Style.FILL);
		centreCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centreCirclePaint.setColor(0xffe0e0e0);
		centreCirclePaint.setStyle(Paint.Style.FILL);

		compassBitmap = null;
		compassMatrix = new Matrix();
		compassPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		backgroundCirclePaint.setColor(0xc0ffffff);
		backgroundCirclePaint.setStyle(Paint.Style.FILL);
		northArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		northArrowPaint.setColor(0xffff0000);
		northArrowPaint.setStyle(Paint.Style.FILL);
		southArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		southArrowPaint.setColor(0xffffffff);
		southArrowPaint.setStyle(Paint.Style.FILL);
		centreCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centreCirclePaint.setColor(0xffe0e0e0);
		centreCirclePaint.setStyle(Paint.Style.FILL);

		compassBitmap = null;
		compassMatrix = new Matrix();
		compassPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		backgroundCirclePaint.setColor(0xc0ffffff);
		backgroundCirclePaint.setStyle(Paint.Style.FILL);
		northArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		northArrowPaint.setColor(0xffff0000);
		northArrowPaint.setStyle(Paint.Style.FILL);
		southArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		southArrowPaint.setColor(0xffffffff);
		southArrowPaint.setStyle(Paint.Style.FILL);
		centreCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centreCirclePaint.setColor(0xffe0e0e0);
		centreCirclePaint.setStyle(Paint.Style.FILL);

		compassBitmap = null;
		compassMatrix = new Matrix();
		compassPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public void turn(float degreeDeviation) {
		this.degree += degreeDeviation;
		// Loops rather than subtracting once, so large deltas wrap fully: 150 plus 400 gives 550,
		// which becomes 190 and then -170.
		while (degree > 180) {
			this.degree -= 360f;
		}
		while (degree < -180) {
			this.degree += 360f;
		}

		// The pivot uses the integer half of the shorter view side for both x and y.
		compassMatrix.setRotate(this.degree,
				Math.min(getWidth(), getHeight()) / 2, Math.min(getWidth(), getHeight()) / 2);
		
		invalidate();
	}
	
	public void update(float degree) {
		// The same wrapping as turn, applied to an absolute value: update(-200) stores 160.
		this.degree = degree;
		while (this.degree > 180) {
			this.degree -= 360f;
		}
		while (this.degree < -180) {
			this.degree += 360f;
		}

		compassMatrix.setRotate(this.degree,
				Math.min(getWidth(), getHeight()) / 2, Math.min(getWidth(), getHeight()) / 2);
		
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int side = Math.min(w, h);
		// With a zero side no bitmap is built and any earlier one is kept; onDraw draws nothing
		// while the bitmap is null.
		if (side > 0) {
			compassBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(compassBitmap);

			// Integer division throughout; with side = 120 the disc has radius 60 and is centred
			// at (60,60).
			canvas.drawCircle(side / 2, side / 2, side / 2, backgroundCirclePaint);

			Path path = new Path();
			// North arrow: the tip is at 1/10 of the height and the base crosses the centre from
			// 1/3 to 2/3 of the width. With side = 120 the tip is (60,12) and the base runs from
			// (40,60) to (80,60).
			path.moveTo(side / 2, side / 10);
			path.lineTo(side * 2 / 3, side / 2);
			path.lineTo(side / 3, side / 2);
			path.close();
			canvas.drawPath(path, northArrowPaint);

			path.reset();
			// The south arrow mirrors it with its tip at 9/10, so side = 120 gives (60,108).
			path.moveTo(side / 2, side * 9 / 10);
			path.lineTo(side * 2 / 3, side / 2);
			path.lineTo(side / 3, side / 2);
			path.close();
			canvas.drawPath(path, southArrowPaint);

			// The centre dot's radius is side / 12, which is 10 for side = 120.
			canvas.drawCircle(side / 2, side / 2, side / 12, centreCirclePaint);

			// Reset here because the pivot depends on the new size; the bitmap sits at the view's
			// top-left with edge min(w,h), so this pivot is its centre.
			compassMatrix.setRotate(degree, Math.min(getWidth(), getHeight()) / 2,
					Math.min(getWidth(), getHeight()) / 2);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (compassBitmap != null) {
			// The matrix rotates the bitmap around its own centre, keeping the dial in place as
			// the angle changes.
			canvas.drawBitmap(compassBitmap, compassMatrix, compassPaint);
		}
	}
}
