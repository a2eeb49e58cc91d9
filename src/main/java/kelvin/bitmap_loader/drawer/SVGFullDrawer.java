/*
 * Renders the whole SVG document once, on a background thread, into a bitmap shrunk by the sample
 * size. On each draw it paints that bitmap into a viewport-size buffer through the current action
 * matrix and copies the buffer to the target canvas. Editor commits only change the action matrix,
 * so panning and zooming never render the SVG again. A read-write lock guards the rendered bitmap
 * and the destroyed flag, which the render thread, draw, release and testMemoryUsage share. After
 * release, each instance method throws IllegalStateException.
 */
package kelvin.bitmap_loader.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;

import com.caverock.androidsvg.SVG;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import brabenia.wherami.dataapi.utils.MathUtils;
import brabenia.wherami.dataapi.utils.Size;

public class SVGFullDrawer implements PictureDrawer {


    /**
     * Bytes per ARGB_8888 pixel, the config every bitmap here is created with.
     */
    private static final int mByteNumForOnePixel = 4;
    /**
     * Adds the pixels of the scaled document bitmap, rounded up the same way as the allocation in
     * the constructor, to those of the full-size viewport buffer, times 4 bytes. Example with a
     * sample size of 1: a 1000x600 document gives 600000 pixels and a 400x300 viewport 120000, so
     * 720000 × 4 = 2880000 bytes.
     */
    public static long estimateMemoryUsage(SVG svg, Size viewPortSize, int sampleLevel) {
        int inSampleSize = 1;
        if (sampleLevel > 1) {
            inSampleSize = MathUtils.getNextNearestPowerTwo(sampleLevel);
        }
        float bitmapWidth = svg.getDocumentWidth() / inSampleSize;
        float bitmapHeight = svg.getDocumentHeight() / inSampleSize;
        int bitmapPixelNum = (int) Math.ceil(bitmapHeight) * (int) Math.ceil(bitmapWidth);
        int pixelNum = bitmapPixelNum + viewPortSize.width * viewPortSize.height;
        return pixelNum * mByteNumForOnePixel;
    }
    /**
     * Returns -1 when the viewport buffer alone uses up the budget and 1 when the whole document
     * fits in what remains. Otherwise it returns the per-axis shrink ratio, rounded up and passed
     * through MathUtils.getNextNearestPowerTwo.
     */
    public static int getSuggestedSampleSize(long maxMemoryUsedByDrawer, SVG svg, Size viewPortSize) {
        int maxPixelCount = (int) (maxMemoryUsedByDrawer / (float) mByteNumForOnePixel);
        int suggestedSampleSize = -1;
        int actuallyBitmapPixelCount = maxPixelCount - viewPortSize.width * viewPortSize.height;
        if (actuallyBitmapPixelCount > 0) {
            // The square root turns the area ratio into a per-axis ratio, since shrinking both
            // sides by n divides the pixel count by n². Example: 4000000 bytes is 1000000 pixels;
            // a 500x400 viewport leaves 800000; a 2000x1600 document has 3200000 pixels, so the
            // ratio is 4 and its square root 2.
            double imageSrinkingRatio = Math.sqrt((svg.getDocumentHeight() * svg.getDocumentWidth()) / actuallyBitmapPixelCount);
            if (imageSrinkingRatio > 1) {
                int shrink = (int) Math.ceil(imageSrinkingRatio);
                suggestedSampleSize = MathUtils.getNextNearestPowerTwo(shrink);
            } else {
                suggestedSampleSize = 1;
            }
        }
        return suggestedSampleSize;
    }


    /**
     * Size of the rendered bitmap relative to the document, 1 / inSampleSize; for example 0.25 for
     * a sample size of 4.
     */
    private final float mScale;
    private final SVG mSVG;
    // 用于显示canvas
    private final Bitmap mViewPort;
    /**
     * Cleared and redrawn on every draw call, then copied to the target canvas in one bitmap draw.
     */
    private final Canvas mViewPortCanvas;
    private final Paint mPaint;

    // 避免操作同一个资源导致的同步问题

    private final ReentrantReadWriteLock mResourceLock;

    private final Matrix mDrawingMatrix;

    /**
     * Scales by inSampleSize, mapping rendered-bitmap pixels back to document coordinates.
     */
    private final Matrix mBitmapInvertMatrix;

    /**
     * Document-to-viewport transform. It starts as a copy of the constructor's matrix (identity if
     * that is null) and accumulates each Editor commit.
     */
    private final Matrix mActionMatrix;

    private final OnUpdatedListener mOnUpdatedListener;

    private final Editor mEditor;

    /**
     * Null until the render thread publishes it; written only under the write lock.
     */
    private Bitmap mBitmap;

    /**
     * Set by release and read by the render thread under the write lock, so a render that finishes
     * late discards its bitmap.
     */
    private boolean mDestroyed;

    public SVGFullDrawer(final SVG svg, final Size viewPortSize, int sampleLevel, Matrix matrix, OnUpdatedListener onUpdatedListener) {
        float inSampleSize = 1;
        if (sampleLevel > 1) {
            inSampleSize = MathUtils.getNextNearestPowerTwo(sampleLevel);
        }
        mScale = 1 / inSampleSize;

        mSVG = svg;
        mViewPort = Bitmap.createBitmap(viewPortSize.width, viewPortSize.height, Bitmap.Config.ARGB_8888);
        mViewPortCanvas = new Canvas(mViewPort);
        // Filtering smooths the bitmap when the sample-size scale-up or the action matrix
        // stretches it.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mResourceLock = new ReentrantReadWriteLock();

        mDrawingMatrix = new Matrix();
        final Matrix bitmapMatrix = new Matrix();
        bitmapMatrix.setScale(mScale, mScale);
        mBitmapInvertMatrix = new Matrix();
        bitmapMatrix.invert(mBitmapInvertMatrix);

        mActionMatrix = new Matrix();
        if (matrix != null) {
            mActionMatrix.set(matrix);
        }

        mOnUpdatedListener = onUpdatedListener;

        // A commit post-concatenates the matrix, so it applies after the current transform, and
        // then notifies the listener. The whole document is already rendered, so no render is
        // scheduled.
        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix matrix, boolean needRender) {
                mActionMatrix.postConcat(matrix);
                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }
                return true;
            }
        });

        // Rendering runs off the caller's thread and outside the lock, so draw can keep running
        // and painting nothing until the bitmap is ready; only the publish step takes the write
        // lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(mSVG.getDocumentWidth() * mScale), (int)Math.ceil(mSVG.getDocumentHeight() * mScale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The scale maps document coordinates into the smaller bitmap; for example, a
                // 1000x600 document at scale 0.5 fills a 500x300 bitmap.
                canvas.concat(bitmapMatrix);
                mSVG.renderToCanvas(canvas);

                mResourceLock.writeLock().lock();
                try {
                    // If release ran during rendering, the bitmap is recycled instead of being
                    // published to a destroyed drawer.
                    if (mDestroyed) {
                        bitmap.recycle();
                        return;
                    }
                    mBitmap = bitmap;
                    if (mOnUpdatedListener != null) {
                        mOnUpdatedListener.onUpdatedInWT();
                    }
                } finally {
                    mResourceLock.writeLock().unlock();
                }
            }
        }).start();
    }

    @Override
    public Editor edit() {
        checkIsDestroyed();
        return mEditor;
    }

    @Override
    public void draw(Canvas canvas) {
        checkIsDestroyed();
        // setConcat(A, B) applies B first: bitmap pixels are scaled up to document coordinates,
        // then the action matrix places them in the viewport.
        mDrawingMatrix.setConcat(mActionMatrix, mBitmapInvertMatrix);
        mResourceLock.readLock().lock();
        try {
            if (mBitmap != null) {
                // CLEAR wipes the previous frame, so transparent areas and uncovered edges keep no
                // old pixels.
                mViewPortCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mViewPortCanvas.drawBitmap(mBitmap, mDrawingMatrix, mPaint);
                canvas.drawBitmap(mViewPort, 0,0, mPaint);
            }
        } finally {
            mResourceLock.readLock().unlock();
        }
    }

    @Override
    public void release() {
        // A second release throws IllegalStateException through this check.
        checkIsDestroyed();
        mResourceLock.writeLock().lock();
        try {
            mDestroyed = true;
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mViewPort.recycle();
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
        checkIsDestroyed();
        // Takes the write lock, so it waits for any draw holding the read lock. The rendered
        // bitmap counts as 0 bytes before it is published.
        mResourceLock.writeLock().lock();
        try {
            // getAllocationByteCount exists from API 19 (KitKat); older versions fall back to
            // getByteCount.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int bitmapByteCount   = mBitmap != null ? mBitmap.getAllocationByteCount() : 0;
                int viewPortByteCount = mViewPort.getAllocationByteCount();
                return bitmapByteCount + viewPortByteCount;
            } else {
                int bitmapByteCount   = mBitmap != null ? mBitmap.getByteCount() : 0;
                int viewPortByteCount = mViewPort.getByteCount();
                return bitmapByteCount + viewPortByteCount;
            }
        } finally {
            mResourceLock.writeLock().unlock();
        }

    }

    private void checkIsDestroyed() {
        if (mDestroyed) {
            throw new IllegalStateException();
        }
    }
}
