/*
 * A View that holds one PictureDrawer at a time, created by the subclass hook
 * createSVGWhenLayouted from the current SVGLoader and a megabyte budget, and only once the view
 * has been laid out. setSVG before layout just records the loader, which onLayout turns into a
 * drawer; after layout, each setSVG and each changed layout frees the old drawer before building
 * the next. Drawing, touch forwarding to an optional PictureDrawerAction and release follow the
 * drawer's lifecycle.
 */
package kelvin.backup.bitmap_loader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kelvin.backup.bitmap_loader.action.PictureDrawerAction;
import kelvin.backup.bitmap_loader.drawer.PictureDrawer;
import kelvin.backup.bitmap_loader.loader.svg.SVGLoader;

public abstract class AbstractSVGViewer extends View implements MemoryTester {

    private boolean mLayouted;
    private SVGLoader mSVGLoader;
    private PictureDrawer mPictureDrawer;
    /**
     * Remains zero until setMaxAllowedMemory runs; createSVGDrawerInternal refuses a value of zero
     * or less with IllegalStateException.
     */
    private long mMaxAllowedMemory;
    private PictureDrawerAction mPictureDrawerAction;
    private String mTag;
    /**
     * Becomes true in release, after which checkIsDestroyed throws and onLayout stops creating
     * drawers.
     */
    private boolean mDestroy;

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
    public AbstractSVGViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An unchanged layout keeps the current drawer; a changed one frees it and builds anew, or
        // builds a first drawer if a loader exists.
        if (changed && !mDestroy) {
            if (mPictureDrawer == null) {
                if (mSVGLoader != null) {
                    createSVGDrawerInternal();
                }
            } else {
                mPictureDrawer.release();
                createSVGDrawerInternal();
            }
        }
        // The subclass hook is called on every pass, including after release, and sees isLayouted
        // false during the first one.
        onLayoutAfterInit(changed, left, top, right, bottom);
        mLayouted = true;
    }

    @Override
    public final void setMaxAllowedMemory(int memoryInMb) {
        checkIsDestroyed();
        mMaxAllowedMemory = memoryInMb;
    }

    @Override
    public final void release() {
        // Calling release again throws, since mDestroy is already set.
        checkIsDestroyed();
        if (mPictureDrawer != null) {
            mPictureDrawer.release();
            mPictureDrawer = null;
        }
        releaseAfterBitmapReleased();
        mDestroy = true;
    }

    protected void checkIsDestroyed() {
        if (mDestroy) {
            throw new IllegalStateException();
        }
    }

    public final void setSVG(SVGLoader svgLoader) {
        checkIsDestroyed();
        mSVGLoader = svgLoader;
        // Before the first layout nothing is built; afterwards the hook is called even when
        // svgLoader is null.
        if (mLayouted) {
            if (mPictureDrawer != null) {
                mPictureDrawer.release();
            }
            createSVGDrawerInternal();
        }
    }

    private void createSVGDrawerInternal() {
        // A budget of 32 set earlier reaches the hook as 32L.
        if (mMaxAllowedMemory <= 0) {
            throw new IllegalStateException();
        }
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
        if (mPictureDrawerAction != null) {
            // The action receives the current drawer, possibly null; true consumes the event,
            // otherwise View handles it.
            if(mPictureDrawerAction.onTouch(event, mPictureDrawer)){
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPictureDrawer != null) {
            mPictureDrawer.draw(canvas);
        }
        // Called after the drawer has painted, so subclass output appears above it.
        onDrawAfterBitmapDrawn(canvas);
    }

    public void setBitmapAction(PictureDrawerAction action) {
        mPictureDrawerAction = action;
    }

    protected PictureDrawer getPictureDrawer() {
        return mPictureDrawer;
    }
    protected abstract PictureDrawer createSVGWhenLayouted(SVGLoader svgLoader, long maxAllowedMemory);

    protected abstract void onLayoutAfterInit(boolean changed, int left, int top, int right, int bottom);

    protected abstract void releaseAfterBitmapReleased();

    protected abstract void onDrawAfterBitmapDrawn(Canvas canvas);
}
