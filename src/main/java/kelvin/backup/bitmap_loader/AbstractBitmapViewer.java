/*
 * A View that keeps one PictureDrawer, built by the subclass hook createBitmapWhenLayouted from
 * the current BitmapLoader and memory budget, but only after the view has been laid out. A
 * setBitmap call before layout only stores the loader for onLayout; later calls and changed
 * layouts release the old drawer and build a new one. onDraw paints the drawer, touches go first
 * to an optional PictureDrawerAction, and release ends the lifecycle.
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
import kelvin.backup.bitmap_loader.loader.bitmap.BitmapLoader;

public abstract class AbstractBitmapViewer extends View implements MemoryTester {

    private boolean mLayouted;
    private BitmapLoader mBitmapLoader;
    private PictureDrawer mPictureDrawer;
    /**
     * Megabyte budget, zero until setMaxAllowedMemory is called; building a drawer while it is
     * zero or less throws IllegalStateException.
     */
    private long mMaxAllowedMemory;
    private PictureDrawerAction mPictureDrawerAction;
    /**
     * Set by release; afterwards the setters throw and onLayout builds no drawers.
     */
    private boolean mDestroy;

    public AbstractBitmapViewer(Context context) {
        super(context);
    }

    public AbstractBitmapViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractBitmapViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractBitmapViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed layout rebuilds, releasing any existing drawer first; with no drawer yet,
        // one is built only if a loader was set.
        if (changed && !mDestroy) {
            if (mPictureDrawer == null) {
                if (mBitmapLoader != null) {
                    createBitmapDrawerInternal();
                }
            } else {
                mPictureDrawer.release();
                createBitmapDrawerInternal();
            }
        }
        // Runs on every pass, even after release, and before mLayouted is set, so isLayouted is
        // still false here on the first pass.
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
        // A second release throws because mDestroy is already true.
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

    public final void setBitmap(BitmapLoader bitmapLoader) {
        checkIsDestroyed();
        mBitmapLoader = bitmapLoader;
        // Once laid out, even a null loader is handed to the hook.
        if (mLayouted) {
            if (mPictureDrawer != null) {
                mPictureDrawer.release();
            }
            createBitmapDrawerInternal();
        }
    }

    private void createBitmapDrawerInternal() {
        // After setMaxAllowedMemory(64), for example, the hook receives 64L.
        if (mMaxAllowedMemory <= 0) {
            throw new IllegalStateException();
        }
        mPictureDrawer = createBitmapWhenLayouted(mBitmapLoader, mMaxAllowedMemory);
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
        // The drawer passed here is null until one is built; returning true consumes the event.
        if (mPictureDrawerAction != null) {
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
        // Runs after the drawer paints, so subclass drawing lies on top.
        onDrawAfterBitmapDrawn(canvas);
    }

    public void setBitmapAction(PictureDrawerAction action) {
        mPictureDrawerAction = action;
    }

    protected PictureDrawer getPictureDrawer() {
        return mPictureDrawer;
    }

    protected abstract PictureDrawer createBitmapWhenLayouted(BitmapLoader bitmapLoader, long maxAllowedMemory);

    protected abstract void onLayoutAfterInit(boolean changed, int left, int top, int right, int bottom);

    protected abstract void releaseAfterBitmapReleased();

    protected abstract void onDrawAfterBitmapDrawn(Canvas canvas);
}
