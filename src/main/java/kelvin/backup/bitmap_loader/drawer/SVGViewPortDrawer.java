/*
 * Renders an SVG into a bitmap the size of the viewport, optionally downscaled, and draws that
 * bitmap onto a caller's canvas under the current action matrix. Rasterising runs on a dedicated
 * HandlerThread. render() snapshots the action matrix and posts a task that draws the SVG through
 * that snapshot, then swaps the result into the ViewPort holder under the write lock. draw() reads
 * the holder under the read lock and makes up for edits committed since that bitmap was rendered,
 * so a pan shows at once, before the next render finishes. After release(), each method that calls
 * checkIsDestroyed throws IllegalStateException.
 */
package kelvin.backup.bitmap_loader.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.caverock.androidsvg.SVG;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import brabenia.wherami.dataapi.utils.MathUtils;
import brabenia.wherami.dataapi.utils.Size;

public class SVGViewPortDrawer implements PictureDrawer {

    private static final String renderThreadName = "decoder";
    /**
     * Bytes per ARGB_8888 pixel, used by both memory estimates.
     */
    private static final int mByteNumForOnePixel = 4;
    private final SVG mSVG;
    private final Matrix mBitmapMatrix;
    private final Matrix mBitmapInvertMatrix;
    private final float mScale;
    private final HandlerThread mRender;
    private final Handler mRenderHandler;
    /**
     * Latest finished render: the bitmap and the action matrix it was drawn with. Both are
     * replaced together under the write lock and read together in draw.
     */
    private final ViewPort mViewPort;
    /**
     * Guards mViewPort and mDestroyed between the render thread and callers of draw, release and
     * testMemoryUsage.
     */
    private final ReentrantReadWriteLock mResourceLock;
    private final OnUpdatedListener mOnUpdatedListener;
    private final Size mViewPortSize;
    private final Editor mEditor;
    private final Matrix mViewPortDrawingMatrix;
    private final Matrix mDrawingMatrix;
    private Paint mBitmapPaint;
    private boolean mDestroyed;
    /**
     * Accumulated user transform, extended by each Editor commit; render reads it only through a
     * copy.
     */
    private final Matrix mActionMatrix;

    private class ViewPort {
        private Bitmap bitmap;
        private Matrix actionMatrix;
    }

    /**
     * Returns the byte size of the viewport bitmap at the given sample size; any sample of 1 or
     * less counts as 1. Example: a 1080x1920 viewport at sample 1 needs 1080*1920*4 = 8,294,400
     * bytes. Each dimension is divided and rounded up the same way the render task sizes its
     * bitmap.
     */
    public static int estimateMemoryUsage(Size viewPortSize, int viewPortInSampleSize) {

        int viewPortNSInSampleSize = viewPortInSampleSize > 1 ? MathUtils.getNextNearestPowerTwo(viewPortInSampleSize) : 1;

        int viewPortMemoryUsage = (int) Math.ceil((float) viewPortSize.width / viewPortNSInSampleSize) *
                (int) Math.ceil((float) viewPortSize.height / viewPortNSInSampleSize) * mByteNumForOnePixel;

        return viewPortMemoryUsage;
    }

    public static int getSuggestedInSampleSize(long memoryLimitInByte, Size viewPortSize) {

        // Finds the sample whose square shrinks the viewport's pixel count to what the budget
        // holds. Example: a 1000x1000 viewport with 1,000,000 bytes allows 250,000 pixels, so the
        // ratio is 4 and the ideal sample is 2, which is then passed to
        // MathUtils.getNextNearestPowerTwo.
        double idealSampleSize = Math.sqrt((float) viewPortSize.width * viewPortSize.height / (memoryLimitInByte / (float) mByteNumForOnePixel));

        int nearestPowerTwo = MathUtils.getNextNearestPowerTwo((int) Math.ceil(idealSampleSize));

        return nearestPowerTwo;
    }

    public SVGViewPortDrawer(SVG svg, Size viewPortSize, int viewPortInSampleSize, Matrix actionMatrix, OnUpdatedListener onUpdatedListener) {

        final int viewPortNSInSampleSize = viewPortInSampleSize > 1 ? MathUtils.getNextNearestPowerTwo(viewPortInSampleSize) : 1;

        // Rendering scale; with a sample of 1 or less the bitmap matches the viewport one to one.
        mScale = 1.0f / viewPortNSInSampleSize;

        mViewPort = new ViewPort();

        mViewPortSize = viewPortSize;

        mRender = new HandlerThread(renderThreadName);
        mRender.start();
        mRenderHandler = new Handler(mRender.getLooper());

        mSVG = svg;

        mOnUpdatedListener = onUpdatedListener;

        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mResourceLock = new ReentrantReadWriteLock();

        mBitmapMatrix = new Matrix();
        // Maps full-size viewport coordinates into the smaller bitmap; its inverse, used in draw,
        // scales the bitmap back up.
        mBitmapMatrix.setScale(mScale, mScale);

        mBitmapInvertMatrix = new Matrix();
        mBitmapMatrix.invert(mBitmapInvertMatrix);

        mViewPortDrawingMatrix = new Matrix();

        mDrawingMatrix = new Matrix();

        mActionMatrix = new Matrix();
        if (actionMatrix != null) {
            mActionMatrix.set(actionMatrix);
        }

        // Each commit appends the edit to the action matrix and re-renders only when asked. It
        // always notifies the listener, so the view can redraw at once with the older bitmap
        // transformed.
        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix outputMatrix, boolean refreshAtOnce) {

                checkIsDestroyed();

                mActionMatrix.postConcat(outputMatrix);

                if (refreshAtOnce) {
                    render();
                }

                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }

                return true;
            }
        });

        // Starts the first render so that draw has a bitmap once the render thread finishes.
        render();
    }

    private void render() {

        // Drops any render not yet started, so a burst of commits yields a single render for the
        // latest matrix.
        mRenderHandler.removeCallbacksAndMessages(null);

        // Snapshot taken on the calling thread, because mActionMatrix keeps changing while the
        // task waits. It is also stored with the bitmap so that draw can undo it.
        final Matrix bitmapMatrix = new Matrix();
        bitmapMatrix.set(mActionMatrix);

        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {

                mViewPortDrawingMatrix.setConcat(mBitmapMatrix, bitmapMatrix);

                // Rasterises outside the lock, so draw is not blocked meanwhile. Example: width
                // 1081 at scale 0.25 gives ceil(270.25) = 271 pixels.
                Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(mViewPortSize.width * mScale), (int) Math.ceil(mViewPortSize.height * mScale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.concat(mViewPortDrawingMatrix);
                mSVG.renderToCanvas(canvas);

                mResourceLock.writeLock().lock();
                try {
                    if(mViewPort.bitmap != null) {
                        mViewPort.bitmap.recycle();
                    }

                    // If release ran while this task was rasterising, the new bitmap is discarded
                    // instead of published.
                    if (mDestroyed) {
                        bitmap.recycle();
                        return;
                    }

                    mViewPort.bitmap = bitmap;
                    mViewPort.actionMatrix = bitmapMatrix;

                    if (mOnUpdatedListener != null) {
                        // Called on the render thread while the write lock is still held.
                        mOnUpdatedListener.onUpdatedInWT();
                    }
                }
                finally {
                    mResourceLock.writeLock().unlock();
                }
            }
        });
    }

    @Override
    public Editor edit() {
        checkIsDestroyed();

        return mEditor;
    }

    @Override
    public void draw(Canvas canvas) {

        checkIsDestroyed();

        if(mSVG == null) {
            return;
        }

        mResourceLock.readLock().lock();
        try {
            if (mViewPort.bitmap != null) {
                // Scales up, undoes the transform the bitmap was rendered with, then applies the
                // current one. With no edits since rendering, only the inverse scale remains.
                mViewPort.actionMatrix.invert(mDrawingMatrix);
                mDrawingMatrix.postConcat(mActionMatrix);
                mDrawingMatrix.preConcat(mBitmapInvertMatrix);
                canvas.drawBitmap(mViewPort.bitmap, mDrawingMatrix, mBitmapPaint);
            }
        }
        finally {
            mResourceLock.readLock().unlock();
        }
    }

    @Override
    public void release() {

        checkIsDestroyed();

        // Taking the write lock waits for a render task that is publishing, and the flag set here
        // makes any later task recycle its own bitmap.
        mResourceLock.writeLock().lock();
        try {
            mDestroyed = true;

            // Stops the render looper; messages not yet delivered are not processed.
            mRender.quit();

            if (mViewPort.bitmap != null) {
                mViewPort.bitmap.recycle();
            }
        }
        finally {
            mResourceLock.writeLock().unlock();
        }
    }

    @Override
    public void getActionMatrix(Matrix outputMatrix) {

        checkIsDestroyed();

        outputMatrix.set(mActionMatrix);
    }

    @Override
    public long testMemoryUsage() {

        mResourceLock.readLock().lock();
        try {
            // Reports 0 until the first render is published. On KitKat and later the allocation
            // size is used, which can exceed the pixel byte count for a reused bitmap.
            if (mViewPort.bitmap == null) {
                return 0;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return mViewPort.bitmap.getAllocationByteCount();
            }
            else {
                return mViewPort.bitmap.getByteCount();
            }
        }
        finally {
            mResourceLock.readLock().unlock();
        }
    }

    private void checkIsDestroyed() {
        if(mDestroyed) {
            throw new IllegalStateException();
        }
    }
}
