/*
 * Draws a translucent dark cover with a white-outlined clear square over the camera preview,
 * taking the square from CameraManager.getFramingRect for this view's own size.
 */
package brabenia.wherami.common.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Cover over the camera preview: darkens everything but the framing square, the part of the frame
 * the decoder reads.
 */
public class ScanningArea extends View {
	private final Paint maskPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private CameraManager cameraManager;

	public ScanningArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setColor(Color.argb(0x99, 0, 0, 0));
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The stroke is centred on the square's edge, so half of its 4 pixels fall inside the
		// clear area.
		borderPaint.setStrokeWidth(4);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a CameraManager is set; setCameraManager invalidates so the cover
		// then appears.
		if (cameraManager == null) {
			return;
		}
		int width = getWidth(), height = getHeight();
		Rect frame = CameraManager.getFramingRect(width, height);
		// The four bands do not overlap, so the mask has one alpha everywhere: full-width strips
		// above and below, side strips only between frame.top and frame.bottom; for an 800 by 1280
		// view the side is 500, left 150, top 390.
		canvas.drawRect(0, 0, width, frame.top, maskPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
		canvas.drawRect(0, frame.bottom, width, height, maskPaint);
		canvas.drawRect(frame, borderPaint);
	}
}
