/*
 * Base View that shows an SVG from an SVGLoader through a PictureDrawer that the subclass builds
 * in createSVGWhenLayouted, once the view is laid out and a loader is present. A changed layout,
 * or a setSVG call after layout, releases the current drawer and builds a new one. Every build
 * needs a positive limit from setMaxAllowedMemory, or it throws IllegalStateException. onDraw
 * draws the drawer if one exists and then calls onDrawAfterBitmapDrawn, and touches go first to an
 * optional PictureDrawerAction. Once release has run, setMaxAllowedMemory, setSVG and release
 * throw IllegalStateException.
 */
package kelvin.bitmap_loader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kelvin.bitmap_loader.action.PictureDrawerAction;
import kelvin.bitmap_loader.drawer.PictureDrawer;
import kelvin.bitmap_loader.loader.svg.SVGLoader;

public abstract class AbstractSVGViewer extends View implements MemoryTester {

    private PictureDrawer mPictureDrawer;

    private long mMaxAllowedMemory;

    private boolean mLayouted, mDestroy;

    private PictureDrawerAction mPictureDrawerAction;

    private SVGLoader mSVGLoader;

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && !mDestroy) {
            if (mPictureDrawer == null) {
                if (mSVGLoader != null)
                    createSVGDrawerInternal();
            } else {
                mPictureDrawer.release();
                createSVGDrawerInternal();
            }
        }

        onLayoutAfterInit(changed, left, top, right, bottom);
        mLayouted = true;
    }

    public AbstractSVGViewer(Context context) {
        super(context);
    }

    public AbstractSVGViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractSVGViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractSVGViewer(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set input max allowed size.
     *
     * @param maxAllowedMemory Input max allowed use space
     */
    public final void setMaxAllowedMemory(int maxAllowedMemory) {
        checkIsDestroyed();
        this.mMaxAllowedMemory = maxAllowedMemory;
    }

    /**
     * Call release to release space if you don't need to use this object;
     */
    public final void release() {
        checkIsDestroyed();
        if (mPictureDrawer != null) {
            mPictureDrawer.release();
            // Clearing the field stops onDraw and onTouchEvent from using the released drawer.
            mPictureDrawer = null;
        }
        // The hook runs before mDestroy is set, so checkIsDestroyed still passes inside it.
        releaseAfterBitmapReleased();
        mDestroy = true;
    }

    protected void checkIsDestroyed() {
        if (mDestroy) throw new IllegalStateException();
    }

    public final void setSVG(SVGLoader svgLoader) {
        checkIsDestroyed();
        this.mSVGLoader = svgLoader;
        // Before the first layout only the loader is kept, and onLayout builds the drawer from it
        // once the size is known.
        if (mLayouted) {
            if (mPictureDrawer != null) {
                mPictureDrawer.release();
            }
            createSVGDrawerInternal();
        }
    }

    private void createSVGDrawerInternal() {
        // Also throws when setMaxAllowedMemory was never called, because the limit defaults to 0.
        if (mMaxAllowedMemory <= 0) throw new IllegalStateException();
        mPictureDrawer = createSVGWhenLayouted(mSVGLoader, mMaxAllowedMemory);
    }

    public boolean isLayouted() {
        return mLayouted;
    }

    public boolean isDestroyed() {
        return mDestroy;
    }

    protected PictureDrawer getBitmapDrawer() {
        return mPictureDrawer;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // If no drawer has been built, the action receives null. If the action returns false, View
        // handles the event.
        if (mPictureDrawerAction != null
                && mPictureDrawerAction.onTouch(event, mPictureDrawer)) return true;
        return super.onTouchEvent(event);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mPictureDrawer != null) {
            mPictureDrawer.draw(canvas);
        }
        onDrawAfterBitmapDrawn(canvas);
    }

    public void setBitmapAction(PictureDrawerAction pictureDrawerAction) {
        this.mPictureDrawerAction = pictureDrawerAction;
    }

    protected PictureDrawer getPictureDrawer() {
        return mPictureDrawer;
    }

    protected abstract PictureDrawer createSVGWhenLayouted(SVGLoader svgLoader, long maxAllowedMemory);

    protected abstract void onDrawAfterBitmapDrawn(Canvas canvas);

    protected abstract void onLayoutAfterInit(boolean changed, int left, int top, int right, int bottom);

    protected abstract void releaseAfterBitmapReleased();

}
