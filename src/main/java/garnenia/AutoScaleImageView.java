/*
 * An ImageView that, once laid out, measures itself to the drawn size of its drawable as given by
 * the image matrix, so the view hugs the fitted image. Only FIT_CENTER, FIT_START and FIT_END are
 * accepted, and any other scale type makes onMeasure throw. Until setFrame has run, measuring
 * falls through to ImageView with the incoming specs, because the matrix it reads is only set up
 * after a frame exists.
 */
package garnenia;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * don't use as normal ImageView!
 * scale type must be FIT_CENTER, FIT_START or FIT_END
 */
public class AutoScaleImageView extends ImageView {
    public AutoScaleImageView(Context context) {
        super(context);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set on the first setFrame call and never cleared, so every later measure uses the image
     * matrix.
     */
    private boolean hasFrame;

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        hasFrame = true;
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ScaleType scaleType = getScaleType();
        if (scaleType == ScaleType.FIT_CENTER || scaleType == ScaleType.FIT_START
                || scaleType == ScaleType.FIT_END) {
            // Assumes a drawable is set; with none, getBounds() would throw here.
            if (hasFrame) {

                Drawable drawable = getDrawable();
                Rect bounds = drawable.getBounds();
                float[] m = new float[9];
                getImageMatrix().getValues(m);
                // The scale on each axis is the length of a matrix vector, so rotation or skew
                // does not shrink it; for example, entries 0.6 and 0.8 give a scale of 1.0.
                float drawableScaleX = (float) Math.sqrt(Math.pow(m[Matrix.MSCALE_X], 2) + Math.pow(m[Matrix.MSKEW_Y], 2));
                float drawableScaleY = (float) Math.sqrt(Math.pow(m[Matrix.MSCALE_Y], 2) + Math.pow(m[Matrix.MSKEW_X], 2));
                // Rounded up so a fractional edge still gets a whole pixel; for example, a 100x50
                // drawable at scale 1.5 gives exact specs of 150x75.
                int w = (int) Math.ceil(bounds.width() * drawableScaleX);
                int h = (int) Math.ceil(bounds.height() * drawableScaleY);
                w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                super.onMeasure(w, h);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // FIT_XY: can deform the image, which don't meet our request
            // CENTER: can be massive, which don't meet our request
            // CENTER_CROP: can be cropped, which don't meet our request
            // CENTER_INSIDE: can be small, which don't meet our request
            throw new IllegalStateException();
        }
    }

    private float getDrawableScaleX() {
        Matrix imageMatrix = getImageMatrix();
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return (float) Math.sqrt(Math.pow(values[Matrix.MSCALE_X], 2) + Math.pow(values[Matrix.MSKEW_X], 2));
    }

    private float getDrawableScaleY() {
        Matrix imageMatrix = getImageMatrix();
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return (float) Math.sqrt(Math.pow(values[Matrix.MSCALE_Y], 2) + Math.pow(values[Matrix.MSKEW_Y], 2));
    }
}
