/*
 * Decodes a raster image through a BitmapLoader on a background thread, optionally subsampled, and
 * keeps the whole decoded bitmap in memory plus a viewport-size buffer. On each draw it checks
 * whether the viewport, mapped through the action matrix, overlaps the image. If so, it paints the
 * image into the buffer with the action matrix and a scale that undoes the subsampling, then
 * copies the buffer to the target canvas. Editor commits only change the action matrix. A
 * read-write lock guards the decoded bitmap and the destroyed flag shared by the decode thread,
 * draw, release and testMemoryUsage.
 */
package kelvin.bitmap_loader.drawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import kelvin.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.MathUtils;
import brabenia.wherami.dataapi.utils.Size;
import brabenia.wherami.dataapi.utils.Tag;

public class SimpleBitmapDrawer implements PictureDrawer {

    private static final int mByteNumForOnePixel = 4;

    /**
     * Decoded pixels plus viewport pixels, times 4 bytes. The arithmetic is integer and runs left
     * to right, so each division truncates. Example with sampleLevel 2: a 1000x600 image gives
     * 1000/2 = 500, ×600 = 300000, /2 = 150000 pixels; a 400x300 viewport adds 120000, so 270000 ×
     * 4 = 1080000 bytes.
     */
    public static long estimateMemoryUsage(@NonNull BitmapLoader bitmapLoader, @NonNull Size viewPortSize, int inSampleSize) {
        int sampleLevel = 1;
        if (inSampleSize > 1) {
            sampleLevel = MathUtils.getNextNearestPowerTwo(inSampleSize);
        }
        Size actuallySize = bitmapLoader.getBitmapSize();
        int pixelCount = actuallySize.width / sampleLevel * actuallySize.height / sampleLevel + viewPortSize.width * viewPortSize.height;
        return pixelCount * mByteNumForOnePixel;
    }

    /**
     * Throws IllegalStateException for a budget of zero or less and returns -1 when the viewport
     * buffer alone reaches the budget. It returns 1 when the full image fits in the rest;
     * otherwise it returns the per-axis shrink ratio, rounded up and passed through
     * MathUtils.getNextNearestPowerTwo.
     */
    public static int getSuggestedSampleSize(long maxMemoryUsedByDrawer ,@NonNull BitmapLoader bitmapLoader ,@NonNull  Size viewPortSize) {
        if (maxMemoryUsedByDrawer <= 0) {
            throw new IllegalStateException();
        }
        Size actuallySize = bitmapLoader.getBitmapSize();
        long maxPixelCount = (maxMemoryUsedByDrawer  /mByteNumForOnePixel) - (viewPortSize.width * viewPortSize.height);
        int suggestedSampleSize = -1;
        if (maxPixelCount > 0) {
            // 1 / (remaining / area) equals area / remaining, and the square root gives the
            // per-axis ratio. Example: 4000000 bytes is 1000000 pixels; a 500x400 viewport leaves
            // 800000; a 2000x1600 image has 3200000 pixels, so the ratio is 4 and its square root
            // 2.
            double imageShrinkRatio = Math.sqrt(1 / ((float)maxPixelCount / (actuallySize.width * actuallySize.height)));
            if (imageShrinkRatio > 1) {
                suggestedSampleSize = MathUtils.getNextNearestPowerTwo((int)Math.ceil(imageShrinkRatio));
            } else {
                suggestedSampleSize = 1;
            }
        }
        return suggestedSampleSize;
    }

    private Bitmap mBitmap;
    /**
     * Scales the decoded bitmap back up to full image coordinates; set once in the constructor.
     */
    private final Matrix mBitmapMatrix = new Matrix();
    private final ReentrantReadWriteLock mResourceLock;
    private final Paint mBitmapPaint;
    private final OnUpdatedListener mOnUpdatedListener;
    /**
     * Viewport corners as x,y pairs: top-left (0,0) and bottom-right (width,height).
     */
    private final float[] mScreenRectPoints;
    /**
     * Output buffer for the viewport corners mapped into image coordinates, reused by every draw.
     */
    private final float[] mReusableMapPointsOfScreenRectPoints;
    /**
     * Full image rectangle as x,y corner pairs, in original pixels rather than decoded ones.
     */
    private final float[] mMapRectPoints;
    private final Matrix mActionMatrix;
    private final Editor mEditor;
    /**
     * Kept as a field so release can cancel a decode that is still using these options.
     */
    private BitmapFactory.Options bitmapLoadingOpts;
    private boolean mDestroy;
    private final Bitmap mViewPortBitmap;
    private final Canvas mViewPortBitmapCanvas;

    public SimpleBitmapDrawer(final BitmapLoader bitmapLoader, final @NonNull Size viewPortSize, int inSampleSize, OnUpdatedListener onUpdatedListener, Matrix matrix) {
        // Scales the decoded, smaller bitmap back up to full bitmap coordinates. It uses the
        // inSampleSize rounded down to a power of two, as the decoder applies it.
        int decodedSampleSize = inSampleSize > 1 ? Integer.highestOneBit(inSampleSize) : 1;
        mBitmapMatrix.setScale(decodedSampleSize, decodedSampleSize);
        mResourceLock = new ReentrantReadWriteLock();
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mOnUpdatedListener = onUpdatedListener;
        mScreenRectPoints = new float[]{0,0, viewPortSize.width, viewPortSize.height};
        mReusableMapPointsOfScreenRectPoints = new float[4];
        final Size bitmapSize = bitmapLoader.getBitmapSize();
        mMapRectPoints = new float[]{0,0, bitmapSize.width, bitmapSize.height};
        mActionMatrix = new Matrix();
        if (matrix != null) {
            mActionMatrix.set(matrix);
        }
        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix matrix, boolean needRender) {
                checkIsDestroyed();
                mActionMatrix.postConcat(matrix);
                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }
                return true;
            }
        });
        mViewPortBitmap = Bitmap.createBitmap(viewPortSize.width, viewPortSize.height, Bitmap.Config.ARGB_8888);
        mViewPortBitmapCanvas = new Canvas(mViewPortBitmap);
        // inSampleSize is set only above 1; otherwise the options keep BitmapFactory's default.
        bitmapLoadingOpts = new BitmapFactory.Options();
        if (inSampleSize > 1) {
            bitmapLoadingOpts.inSampleSize = inSampleSize;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null result is published as is, and draw then paints nothing.
                Bitmap bitmap = bitmapLoader.getNewBitmap(bitmapLoadingOpts);
                mResourceLock.writeLock().lock();
                try {
                    // If release ran during the decode, the result is recycled instead of being
                    // published.
                    if (mDestroy ) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    }
                    mBitmap = bitmap;

                    if (bitmap != null) {
                        Log.e(Tag.BITMAP_VIEWER_TEST.getTag(), String.format("usedMemory: %1$d", mBitmap.getByteCount() + mViewPortBitmap.getByteCount()));
                    }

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
        mResourceLock.readLock().lock();
        try {
            if (mBitmap != null) {
                // Maps the viewport corners into image coordinates with mActionMatrix and skips
                // all drawing when MathUtils.intersect reports no overlap with the image
                // rectangle.
                MatrixUtils.mapToBitmapPoint(mScreenRectPoints, mReusableMapPointsOfScreenRectPoints, mActionMatrix);
                if (MathUtils.intersect(mMapRectPoints, mReusableMapPointsOfScreenRectPoints)) {
                    mViewPortBitmapCanvas.save();
                    // The transforms combine as action × bitmap matrix: decoded pixels are first
                    // scaled up to full image size, then placed by the action matrix.
                    mViewPortBitmapCanvas.concat(mActionMatrix);
                    // drawColor ignores the matrix and fills the clip, which here is the whole
                    // buffer, so the previous frame is wiped.
                    mViewPortBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mViewPortBitmapCanvas.drawBitmap(mBitmap, mBitmapMatrix, mBitmapPaint);
                    // restore drops the concat, so transforms don't accumulate across draws.
                    mViewPortBitmapCanvas.restore();
                    canvas.drawBitmap(mViewPortBitmap, 0,0, mBitmapPaint);
                }
            }

        } finally{
            mResourceLock.readLock().unlock();
        }
    }

    @Override
    public void release() {
        checkIsDestroyed();
        mResourceLock.writeLock().lock();
        try {
            mDestroy = true;
            // Asks a BitmapFactory decode still running on these options to stop early; the decode
            // thread then recycles whatever it gets back.
            bitmapLoadingOpts.requestCancelDecode();
            if (mViewPortBitmap != null ){
                mViewPortBitmap.recycle();
            }
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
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
        checkIsDestroyed();
        // Holds only the read lock. Counts the decoded bitmap (0 while decoding) plus the viewport
        // buffer, with getAllocationByteCount from API 19 on and getByteCount before.
        mResourceLock.readLock().lock();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int bitmapByteCount   = mBitmap != null ? mBitmap.getAllocationByteCount() : 0;
                int viewPortByteCount = mViewPortBitmap.getAllocationByteCount();
                return bitmapByteCount + viewPortByteCount;
            } else {
                int bitmapByteCount   = mBitmap != null ? mBitmap.getByteCount() : 0;
                int viewPortByteCount = mViewPortBitmap.getByteCount();
                return bitmapByteCount + viewPortByteCount;
            }
        } finally {
            mResourceLock.readLock().unlock();
        }

    }

    private void checkIsDestroyed() {
        if (mDestroy) {
            throw new IllegalStateException();
        }
    }
}
