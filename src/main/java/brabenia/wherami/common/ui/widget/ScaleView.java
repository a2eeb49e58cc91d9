/*
 * Draws a map scale bar: a horizontal line along the bottom edge spanning PIXEL_FOR_ONE_CM plus
 * LINE_WIDTH to each side of the centre, two short ticks HALF_CM either side of the centre, and
 * above them a label made of the scale value and the localized "meter" string. Callers push a
 * value through update(), which stores it and invalidates; onDraw draws nothing while the value is
 * negative, so the view stays blank until a non-negative value arrives. onMeasure works out a
 * preferred size once, caches it in desiredWidth and desiredHeight, and reconciles it with the
 * parent's constraints.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.language.LanguageController;

public class ScaleView extends View{
	
	private Paint mScaleLinePaint, mScaleTextPaint;
	private static final int LINE_WIDTH = 5;
	/**
	 * Negative means "no value yet" and suppresses all drawing; update() replaces it.
	 */
	private float scaleValue = -1;
	/**
	 * Null until the first onMeasure, which fills both and reuses them on later passes.
	 */
	private Integer desiredWidth, desiredHeight;
	private static final float HALF_CM = Global.PIXEL_FOR_ONE_CM / 2;
	/**
	 * A tenth of PIXEL_FOR_ONE_CM; this is the height of the two tick marks above the bar.
	 */
	private static final float BOUNDARY_HEIGHT = HALF_CM / 5;
	
	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mScaleLinePaint = new Paint();
		mScaleLinePaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
		mScaleLinePaint.setColor(Color.BLACK);
		mScaleLinePaint.setAntiAlias(true);
		mScaleLinePaint.setStrokeWidth(LINE_WIDTH);
		
		mScaleTextPaint = new Paint();
		mScaleTextPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
		mScaleTextPaint.setColor(Color.BLACK);
		mScaleTextPaint.setAntiAlias(true);
		mScaleTextPaint.setTypeface(Typeface.SERIF);
		mScaleTextPaint.setTextSize(Global.mm2px(3f));
		mScaleTextPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	public void update(float scaleValue) {
		this.scaleValue = scaleValue;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Preferred height is one line of text (ascent to descent) plus the bar's LINE_WIDTH, so
		// the label fits directly above the bar.
		Log.e("kelvinchau_test", "onMeasure");
	
		
		// Compute the desired size once
		if(desiredHeight == null || desiredWidth == null){
			desiredWidth = (int) Math.ceil(Global.PIXEL_FOR_ONE_CM + 2 * LINE_WIDTH);
			String meterStr = "123456789." + LanguageController.getString("meter", LanguageController.LANGUAGE_EN_KEY) + 
							  LanguageController.getString("meter", LanguageController.LANGUAGE_ZH_CN_KEY) + LanguageController.getString("meter", LanguageController.LANGUAGE_ZH_HK_KEY);

			Rect bounds = new Rect();
			mScaleTextPaint.getTextBounds(meterStr, 0, meterStr.length(), bounds);
			desiredHeight= (int) Math.ceil(mScaleTextPaint.descent() - mScaleTextPaint.ascent() + LINE_WIDTH);
			
		}
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int measuredWidth;
		int measuredHeight;
		
		// UNSPECIFIED takes the preferred size, EXACTLY takes the parent's size, and AT_MOST takes
		// the smaller of the two; e.g. AT_MOST 80 with a preferred 110 gives 80.
		switch(widthMode){
			case MeasureSpec.UNSPECIFIED:
				measuredWidth = desiredWidth;
				break;
			case MeasureSpec.EXACTLY:
				measuredWidth = widthSize;
				break;
			case MeasureSpec.AT_MOST:
				measuredWidth = Math.min(desiredWidth, widthSize);
				break;
			default:
				measuredWidth = 0;
		}
		
		switch(heightMode){
			case MeasureSpec.UNSPECIFIED:
				measuredHeight = desiredHeight;
				break;
			case MeasureSpec.EXACTLY:
				measuredHeight = heightSize;
				break;
			case MeasureSpec.AT_MOST:
				measuredHeight = Math.min(desiredHeight, heightSize);
				break;
			default:
				measuredHeight = 0;
		}
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(scaleValue < 0)
			return;
		
		// Formats to one decimal, e.g. 12.345 becomes "12.3" followed by the localized meter
		// string; String.format uses the default locale, so the decimal mark can be a comma.
		String scaleStr = String.format("%.1f", scaleValue)+ LanguageController.getString("meter");
		
		Rect bounds = new Rect();
		mScaleTextPaint.getTextBounds(scaleStr, 0, scaleStr.length(), bounds);
		
		// The baseline sits LINE_WIDTH plus the font descent above the bottom, so descenders end
		// just above the bar.
		drawStrokeText(scaleStr, getWidth()/2, getHeight()-LINE_WIDTH - mScaleTextPaint.descent(), mScaleTextPaint, canvas, Color.WHITE, Color.BLACK);
		
		// Y is the bottom minus half the stroke width, so the 5 px stroke lies flush with the
		// bottom edge.
		canvas.drawLine(getWidth() / 2.0f - Global.PIXEL_FOR_ONE_CM-LINE_WIDTH, getHeight() - (LINE_WIDTH / 2.0f), 
				        getWidth() / 2.0f + Global.PIXEL_FOR_ONE_CM+LINE_WIDTH, getHeight() - (LINE_WIDTH / 2.0f), 
				        mScaleLinePaint);  
		// Tick x is shifted outward by half the stroke width; it rises BOUNDARY_HEIGHT from the
		// top of the bar.
		canvas.drawLine(getWidth() / 2.0f - HALF_CM-LINE_WIDTH / 2.0f, getHeight() - LINE_WIDTH - BOUNDARY_HEIGHT, 
				        getWidth() / 2.0f - HALF_CM-LINE_WIDTH / 2.0f, getHeight() - LINE_WIDTH, 
				        mScaleLinePaint); 
		canvas.drawLine(getWidth() / 2.0f + HALF_CM+LINE_WIDTH / 2.0f, getHeight() - LINE_WIDTH - BOUNDARY_HEIGHT, 
				        getWidth() / 2.0f + HALF_CM+LINE_WIDTH / 2.0f, getHeight() - LINE_WIDTH, 
				        mScaleLinePaint); 
	}
	
	/**
	 * Draws the text twice at the same spot: a wide outer-coloured stroke as a halo, then a thin
	 * inner-coloured pass on top, so the label stays readable on any background. It changes the
	 * colour and stroke width of the passed paint and leaves them at innerColor and 1.
	 */
	private void drawStrokeText(String text, float x, float y, Paint paint, Canvas canvas, int outerColor, int innerColor){
		paint.setColor(outerColor);
    	paint.setStrokeWidth(4);
		canvas.drawText(text, x, y, paint);
	
		paint.setColor(innerColor);
		paint.setStrokeWidth(1);
		canvas.drawText(text, x, y, paint);
	}
}
