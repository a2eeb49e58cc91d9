/*
 * Renders only the visible part of the SVG, at the sampled scale, into a viewport-size bitmap on a
 * dedicated HandlerThread. Each render snapshots the action matrix and stores it with the bitmap.
 * Until a newer render lands, draw can therefore shift and scale the last bitmap by the difference
 * between that snapshot and the current matrix. A commit with needRender queues a render, and
 * renders still pending are discarded so only the latest one runs. A read-write lock guards the
 * stored bitmap, its matrix and the destroyed flag.
 */
package kelvin.bitmap_loader.drawer;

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

    // Last rendered bitmap and the action matrix it was rendered with
    private class ViewPort {
        private Bitmap bitmap;
        private Matrix actionMatrix;
    }

    private static final int mByteNumForOnePixel = 4;
    /**
     * Only one bitmap is kept: the viewport scaled by the sample size, with each side rounded up.
     * Example: with a sample size of 1, an 800x600 viewport needs 800×600×4 = 1920000 bytes; with
     * 2 it needs 400×300×4 = 480000.
     */
    public static int estimateMemoryUsage(Size viewPortSize, int sampleLevel) {
        int inSampleSize = 1;
        if (sampleLevel > 1) {
                inSampleSize =  MathUtils.getNextNearestPowerTwo(sampleLevel);
        }
        int bitmapWidth = (int) Math.ceil(viewPortSize.width / (float)inSampleSize);
        int bitmapHeight = (int) Math.ceil(viewPortSize.height / (float)inSampleSize);
        return bitmapHeight * bitmapWidth * mByteNumForOnePixel;
    }

    /**
     * Per-axis ratio between the viewport's pixel count and the pixels the budget allows, rounded
     * up and passed through MathUtils.getNextNearestPowerTwo. Example: an 800000-pixel viewport
     * and 800000 bytes (200000 pixels) give sqrt(4) = 2. It has no -1 case: a ratio between 0 and
     * 1 rounds up to 1.
     */
    public static int getSuggestedInSampleSize(long maxMemoryUsedByDrawer ,Size viewPortSize) {
        return MathUtils.getNextNearestPowerTwo((int) Math.ceil(Math.sqrt(((float) viewPortSize.width * viewPortSize.height) / (maxMemoryUsedByDrawer / (float) mByteNumForOnePixel))));
    }

    private final float mScale;

    private final Size mViewPortSize;
    private final ViewPort mViewPort;
    /**
     * Thread whose looper runs every render; release quits it.
     */
    private final HandlerThread mRender;
    private Handler mRenderHandler;
    private final SVG mSVG;
    private final OnUpdatedListener mOnUpdatedListener;

    private Paint mBitmapPaint;

    // 避免操作同一个资源导致的同步问题

    private final ReentrantReadWriteLock mResourceLock;

    /**
     * Scales viewport coordinates down by mScale into the smaller render bitmap; draw uses its
     * inverse to scale back up.
     */
    private final Matrix mBitmapMatrix;

    private final Matrix mBitmapInvertMatrix;

    /**
     * Used only on the render thread to build the canvas transform for one render.
     */
    private final Matrix mViewPortDrawingMatrix;

    /**
     * Scratch matrix rebuilt by each draw.
     */
    private final Matrix mDrawingMatrix;

    /**
     * Current document-to-viewport transform, updated by Editor commits; each render works from
     * its own copy.
     */
    private final Matrix mActionMatrix;

    private final Editor mEditor;

    private boolean mDestroyed;

    public SVGViewPortDrawer(final SVG svg, final Size viewPortSize, int sampleLevel, Matrix matrix, OnUpdatedListener onUpdatedListener) {

        float inSampleSize = 1;
        if (sampleLevel > 1) {
            inSampleSize = MathUtils.getNextNearestPowerTwo(sampleLevel);
        }
        mScale = 1 / inSampleSize;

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
        mBitmapMatrix.setScale(mScale, mScale);
        mBitmapInvertMatrix = new Matrix();
        mBitmapMatrix.invert(mBitmapInvertMatrix);

        mViewPortDrawingMatrix = new Matrix();
        mDrawingMatrix         = new Matrix();
        mActionMatrix = new Matrix();
        if (matrix != null) {
            mActionMatrix.set(matrix);
        }


        // Without needRender only the matrix changes, and draw stretches the previous bitmap to
        // follow it. The listener is told either way.
        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix matrix, boolean needRender) {
                checkIsDestroyed();
                mActionMatrix.postConcat(matrix);
                if (needRender) {
                    render();
                }
                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }
                return true;
            }
        });

        // The first render is queued at once with the initial matrix.
        render();
    }

    private void render() {
        // Drops renders that are queued but not started, so a burst of commits yields one render
        // with the newest matrix. A render already running still finishes.
        mRenderHandler.removeCallbacksAndMessages(null);
        // Copied now because mActionMatrix can change again before the queued render runs.
        final Matrix renderedActionMatrix = new Matrix();
        renderedActionMatrix.set(mActionMatrix);
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                // The action matrix applies first, then the down-scale, so the bitmap holds the
                // viewport's content at reduced size.
                mViewPortDrawingMatrix.setConcat(mBitmapMatrix, renderedActionMatrix);
                Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(mViewPortSize.width * mScale), (int)Math.ceil(mViewPortSize.height * mScale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.concat(mViewPortDrawingMatrix);
                // Rendering happens outside the lock, so draw keeps showing the previous bitmap
                // meanwhile.
                mSVG.renderToCanvas(canvas);

                mResourceLock.writeLock().lock();
                try {
                    // The previous bitmap is recycled before the destroyed check. After release,
                    // the new bitmap is recycled too and nothing is published.
                    if (mViewPort.bitmap != null) {
                        mViewPort.bitmap.recycle();
                    }
                    if (mDestroyed) {
                        bitmap.recycle();
                        return;
                    }
                    mViewPort.bitmap = bitmap;
                    mViewPort.actionMatrix = renderedActionMatrix;
                    if (mOnUpdatedListener != null) {
                        mOnUpdatedListener.onUpdatedInWT();
                    }
                } finally {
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
        if (mSVG != null) {
            mResourceLock.readLock().lock();
            try {
                if (mViewPort.bitmap != null) {
                    // Builds current × inverse(rendered) × bitmap-inverse. Bitmap pixels are
                    // scaled up to viewport size, mapped back to document space through the matrix
                    // they were rendered under, then sent through the current matrix. Example: if
                    // the bitmap was rendered after a 100 px pan and the view is now panned 120
                    // px, it is drawn shifted by 20 px.
                    mViewPort.actionMatrix.invert(mDrawingMatrix);
                    mDrawingMatrix.postConcat(mActionMatrix);
                    mDrawingMatrix.preConcat(mBitmapInvertMatrix);
                    canvas.drawBitmap(mViewPort.bitmap, mDrawingMatrix, mBitmapPaint);
                }

            } finally {
                mResourceLock.readLock().unlock();
            }
        }
    }

    @Override
    public void release() {
        checkIsDestroyed();
        mResourceLock.writeLock().lock();
        try {
            mDestroyed = true;
            // quit discards queued renders; a render already running stops at the destroyed check,
            // which needs the write lock this method holds.
            mRender.quit();
            if (mViewPort.bitmap != null) {
                mViewPort.bitmap.recycle();
            }
        } finally {
            mResourceLock.writeLock().unlock();
        }
    }

    @Override
    public void getActionMatrix(Matrix matrix) {
        checkIsDestroyed();
        matrix.set(mActionMatrix);
    }

    @Override
    public long testMemoryUsage() {
            // Counts only the rendered bitmap, and returns 0 before the first render is published.
            mResourceLock.readLock().lock();
            try {
                if (mViewPort.bitmap == null) {
                    return 0;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        return mViewPort.bitmap.getAllocationByteCount();
                    } else {
                        return mViewPort.bitmap.getByteCount();
                }
            } finally {
                mResourceLock.readLock().unlock();
            }

    }

    private void checkIsDestroyed() {
        if (mDestroyed) {
            throw new IllegalStateException();
        }
    }
}
