/*
 * ImageView counterpart of the rounded wrapper: each draw clips the canvas through a
 * RoundCornerDecorator before the image is drawn. It skips prepareForViewGroupWithoutBG because a
 * plain View already calls onDraw.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that helps {@link RoundCornerDecorator} to finish round corner
 */
public class RoundedImageView extends ImageView {

    private RoundCornerDecorator decorator;

    private void commonInit() {
        decorator = new RoundCornerDecorator();
    }

    /**
     * No attributes here, so the radius stays 0 and the image is drawn unclipped.
     */
    public RoundedImageView(Context context) {
        super(context);
        commonInit();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
        decorator.setRoundSizeFromAttrs(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
        decorator.setRoundSizeFromAttrs(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
        decorator.setRoundSizeFromAttrs(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping must come before super.onDraw, or the bitmap would already be drawn with square
        // corners.
        decorator.drawBefore(canvas, this);
        super.onDraw(canvas);
    }
}
