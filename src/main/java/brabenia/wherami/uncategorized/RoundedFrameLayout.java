/*
 * FrameLayout that routes its drawing through a RoundCornerDecorator, so its content is clipped to
 * rounded corners when a round_radius attribute is set. The context-only constructor reads no
 * attributes, so its radius stays 0 and nothing is clipped.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A ViewGroup that helps {@link RoundCornerDecorator} to finish round corner
 */
public class RoundedFrameLayout extends FrameLayout {

    private RoundCornerDecorator decorator;

    private void commonInit() {
        decorator = new RoundCornerDecorator();
        // Needed because FrameLayout, like other ViewGroups, skips onDraw unless will-not-draw is
        // cleared.
        decorator.prepareForViewGroupWithoutBG(this);
    }

    public RoundedFrameLayout(Context context) {
        super(context);
        commonInit();
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
        decorator.setRoundSizeFromAttrs(context, attrs);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
        decorator.setRoundSizeFromAttrs(context, attrs);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
        decorator.setRoundSizeFromAttrs(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before the superclass draws, so what it draws is cut to the rounded
        // shape.
        decorator.drawBefore(canvas, this);
        super.onDraw(canvas);
    }
}
