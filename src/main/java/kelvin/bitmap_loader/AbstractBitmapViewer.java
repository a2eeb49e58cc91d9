/*
 * Base View that shows a picture from a BitmapLoader through a PictureDrawer built by the subclass
 * in createBitmapWhenLayouted. A drawer is built only once the view has been laid out and a loader
 * is set, and it is released and rebuilt on each changed layout or new loader. Each build needs a
 * positive limit from setMaxAllowedMemory, or it throws IllegalStateException. Drawing and touch
 * go to the current drawer, touch first through an optional PictureDrawerAction. After release,
 * setMaxAllowedMemory, setBitmap and release throw.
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
import kelvin.bitmap_loader.loader.bitmap.BitmapLoader;

public abstract class AbstractBitmapViewer extends View implements MemoryTester {

    private PictureDrawer mPictureDrawer;

    private long mMaxAllowedMemory;

    private boolean mLayouted, mDestroy;

    private PictureDrawerAction mPictureDrawerAction;

    private BitmapLoader mBitmapLoader;

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && !mDestroy) {
            if (mPictureDrawer == null) {
                if (mBitmapLoader != null)
                    createBitmapDrawerInternal();
            } else {
                mPictureDrawer.release();
                createBitmapDrawerInternal();
            }
        }

        onLayoutAfterInit(changed, left, top, right, bottom);
        mLayouted = true;
    }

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
    public AbstractBitmapViewer(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
            mPictureDrawer = null;
        }
        // The subclass hook runs after the drawer is freed but before mDestroy is set, so
        // checkIsDestroyed still passes inside it.
        releaseAfterBitmapReleased();
        mDestroy = true;
    }

    protected void checkIsDestroyed() {
        if (mDestroy) throw new IllegalStateException();
    }

    public final void setBitmap(BitmapLoader bitmapLoader) {
        checkIsDestroyed();
        this.mBitmapLoader = bitmapLoader;
        // Before the first layout the loader is only stored, and the first changed onLayout builds
        // the drawer from it.
        if (mLayouted) {
            if (mPictureDrawer != null) {
                mPictureDrawer.release();
            }
            createBitmapDrawerInternal();
        }
    }

    private void createBitmapDrawerInternal() {
        // The default limit of 0, which stays in place if setMaxAllowedMemory was never called,
        // also fails here.
        if (mMaxAllowedMemory <= 0) throw new IllegalStateException();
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
        // The action is called even when no drawer exists and then receives null. If it returns
        // false, View's own touch handling runs.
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

    protected abstract PictureDrawer createBitmapWhenLayouted(BitmapLoader bitmapLoader, long maxAllowedMemory);

    protected abstract void onDrawAfterBitmapDrawn(Canvas canvas);

    protected abstract void onLayoutAfterInit(boolean changed, int left, int top, int right, int bottom);

    protected abstract void releaseAfterBitmapReleased();

}
