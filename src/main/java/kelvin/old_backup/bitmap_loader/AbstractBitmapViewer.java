/*
 * Hosts a bitmap drawer inside an Android view and manages its lifecycle. A loader supplied
 * through setBitmap and a memory limit from setMaxAllowedMemory are passed to the subclass factory
 * createBitmapWhenLayouted, but only once the view has been laid out, and any earlier drawer is
 * released first. onLayout rebuilds the drawer whenever the bounds change, onDraw delegates
 * painting to it, and onTouchEvent hands events to an optional BitmapAction. After release() the
 * view is marked destroyed, and the public setters and release itself then throw.
 */
package kelvin.old_backup.bitmap_loader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kelvin.old_backup.bitmap_loader.action.BitmapAction;
import kelvin.old_backup.bitmap_loader.drawer.BitmapDrawer;
import kelvin.old_backup.bitmap_loader.loader.BitmapLoaderInterface;

public abstract class AbstractBitmapViewer extends View {

    /**
     * Becomes true only at the end of onLayout, so a setBitmap call before the first layout just
     * stores the loader and leaves drawer creation to onLayout.
     */
    private boolean mLayouted;

    /**
     * Set by release(); checkIsDestroyed turns any later setter or release call into an
     * IllegalStateException.
     */
    private boolean mDestroy;

    private BitmapDrawer mBitmapDrawer;

    private BitmapLoaderInterface mBitmapLoader;

    /**
     * Replacing the loader after layout releases the current drawer before building a new one, so
     * two drawers never hold bitmap memory at once.
     */
    public final void setBitmap(final BitmapLoaderInterface newLoader) {
        checkIsDestroyed();
        mBitmapLoader = newLoader;
        if (mLayouted) {
            if (mBitmapDrawer != null) {
                mBitmapDrawer.release();
            }
            createBitmapDrawerInternal();
        }
    }

    private void createBitmapDrawerInternal() {
        // setMaxAllowedMemory must be called with a positive value before a drawer can be built,
        // whether creation comes from setBitmap or from onLayout.
        if (mMaxAllowedMemory <= 0) {
            throw new IllegalStateException(/* bitmap memory not set */);
        }
        mBitmapDrawer = createBitmapWhenLayouted(mBitmapLoader, mMaxAllowedMemory);
    }

    protected abstract BitmapDrawer createBitmapWhenLayouted(final BitmapLoaderInterface loader, final int allowedMem);

    protected abstract void onDrawAfterBitmapDrawn(final Canvas canvas);

    protected abstract void onLayoutAfterInit(boolean changed, int left, int top, int right, int bottom);

    protected abstract void releaseAfterBitmapReleased();

    public AbstractBitmapViewer(final Context context) {
        super(context);
    }

    public AbstractBitmapViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractBitmapViewer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractBitmapViewer(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean isLayouted() {
        return mLayouted;
    }

    @Override
    protected final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout with unchanged bounds keeps the existing drawer. Changed bounds rebuild it,
        // because the subclass sizes the drawer from the current width and height.
        if (changed) {
            if (mBitmapDrawer == null) {
                // With no loader yet there is nothing to draw, so creation waits for setBitmap.
                if (mBitmapLoader != null) {
                    createBitmapDrawerInternal();
                }
            } else {
                mBitmapDrawer.release();
                createBitmapDrawerInternal();
            }
        }
        // The subclass hook runs after the drawer is rebuilt, and mLayouted is set only
        // afterwards, so the hook still sees isLayouted() as false on the first layout.
        onLayoutAfterInit(changed, left, top, right, bottom);
        mLayouted = true;
    }

    private int mMaxAllowedMemory;

    public final void setMaxAllowedMemory(int max) {
        checkIsDestroyed();
        mMaxAllowedMemory = max;
    }

    /**
     * Frees the drawer before the subclass cleanup and marks the view destroyed last; a second
     * call throws.
     */
    public final void release() {
        checkIsDestroyed();
        if (mBitmapDrawer != null) {
            mBitmapDrawer.release();
            mBitmapDrawer = null;
        }
        releaseAfterBitmapReleased();
        mDestroy = true;
    }

    protected void checkIsDestroyed() {
        if (mDestroy) {
            throw new IllegalStateException(/* has been released */);
        }
    }

    public boolean isDestroyed() {
        return mDestroy;
    }

    protected BitmapDrawer getBitmapDrawer() {
        return mBitmapDrawer;
    }

    private BitmapAction mBitmapAction;

    /**
     * Events go to the action first, which also receives a null drawer before layout or after
     * release; the default View handling is used only when the action declines.
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        if (mBitmapAction != null && mBitmapAction.onTouch(event, mBitmapDrawer)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is painted for the bitmap until a drawer exists, but the subclass overlay hook
        // is always called.
        if (mBitmapDrawer != null) {
            mBitmapDrawer.draw(canvas);
        }
        onDrawAfterBitmapDrawn(canvas);
    }

    public void setBitmapAction(final BitmapAction action) {
        mBitmapAction = action;
    }

}
