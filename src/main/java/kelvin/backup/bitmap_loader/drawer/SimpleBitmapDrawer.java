/*
 * Decodes the whole bitmap once, optionally downsampled, and on each draw paints it through the
 * current action matrix via a viewport-sized scratch bitmap. Decoding runs on a separate thread
 * started by the constructor. Its result is published into mBitmap under the write lock, while
 * draw reads it under the read lock. Editor commits only change the action matrix, so every draw
 * applies the latest transform without decoding again. release() marks the drawer destroyed, asks
 * an unfinished decode to cancel and recycles both bitmaps; every instance method then throws
 * IllegalStateException.
 */
package kelvin.backup.bitmap_loader.drawer;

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

import kelvin.backup.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.MathUtils;
import brabenia.wherami.dataapi.utils.Size;
import brabenia.wherami.dataapi.utils.Tag;

public class SimpleBitmapDrawer implements PictureDrawer {

    /**
     * Kept as a field so that release can cancel the decode that uses these options.
     */
    private BitmapFactory.Options bitmapLoadingOpts;

    private boolean mDestroy;

    private final Editor mEditor;
    private final Paint mBitmapPaint;
    private final ReentrantReadWriteLock mResourceLock;
    private final Matrix mBitmapMatrix = new Matrix();
    private final OnUpdatedListener mOnUpdatedListener;
    private final Matrix mActionMatrix;
    /**
     * Viewport-sized scratch bitmap that each draw clears and repaints before copying it to the
     * target canvas.
     */
    private final Bitmap mViewPortBitmap;
    private final Canvas mViewPortBitmapCanvas;
    // Store the four coordinates of the screen rect.
    private final float[] mScreenRectPoints;
    /**
     * Output buffer for the mapped screen rect, reused across draws to avoid allocation.
     */
    private final float[] mReusableMapPointsOfScreenRectPoints;
    // Store the four coordinates of the bitmap rect.
    private final float[] mMapRectPoints;

    private static final int mByteNumForOnePixel = 4;
    private Bitmap mBitmap;

    /**
     * Sums the decoded bitmap and the viewport bitmap at 4 bytes per pixel. Example: a 4000x3000
     * bitmap at sample 1 with a 1000x1000 viewport gives (12,000,000 + 1,000,000) * 4 = 52,000,000
     * bytes. The divisions are integer and run left to right.
     */
    public static long estimateMemoryUsage(@NonNull BitmapLoader loader, @NonNull Size viewPortSize, int inSampleSize) {

        int simpleDrawerInSampleSize = inSampleSize > 1 ? MathUtils.getNextNearestPowerTwo(inSampleSize) : 1;
        Size bitmapSize = loader.getBitmapSize();

        return (bitmapSize.width / simpleDrawerInSampleSize * bitmapSize.height / simpleDrawerInSampleSize + viewPortSize.width * viewPortSize.height) * mByteNumForOnePixel;
    }

    public static int getSuggestedSampleSize(long memoryLimitInByte, @NonNull BitmapLoader loader, @NonNull Size viewPortSize) {

        if (memoryLimitInByte <= 0) {
            throw new IllegalStateException();
        }

        Size bitmapSize = loader.getBitmapSize();

        // Pixels left for the decoded bitmap once the viewport bitmap, which is always full size,
        // is paid for.
        long surplusMemoryUsage = (memoryLimitInByte / mByteNumForOnePixel - (viewPortSize.width * viewPortSize.height));

        if (surplusMemoryUsage > 0) {

            // Example: a 16,000,000-byte budget holds 4,000,000 pixels, and a 1000x1000 viewport
            // leaves 3,000,000. A 12,000,000-pixel bitmap then gives a ratio of 4 and an ideal
            // sample of 2, which is passed to MathUtils.getNextNearestPowerTwo. An ideal of 1 or
            // less means the full-size bitmap fits.
            double idealSampleSize = Math.sqrt(1.0F / ((float) surplusMemoryUsage / (bitmapSize.width * bitmapSize.height)));

            int nearestPowerTwo = idealSampleSize > 1 ? MathUtils.getNextNearestPowerTwo((int) Math.ceil(idealSampleSize)) : 1;

            return nearestPowerTwo;
        } else {
            // -1 tells callers that the viewport bitmap alone fills the budget.
            return -1;
        }
    }

    public SimpleBitmapDrawer(final BitmapLoader bitmapLoader, @NonNull Size viewPortSize, int inSampleSize, OnUpdatedListener onUpdatedListener, Matrix actionMatrix) {

        // Scales decoded pixels back to full-size bitmap coordinates; with sample 4, a
        // 1000-pixel-wide decode spans 4000 units.
        mBitmapMatrix.setScale(inSampleSize, inSampleSize);

        mResourceLock = new ReentrantReadWriteLock();

        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mOnUpdatedListener = onUpdatedListener;

        mScreenRectPoints = new float[]{0, 0, viewPortSize.width, viewPortSize.height};
        mReusableMapPointsOfScreenRectPoints = new float[4];

        Size bitmapSize = bitmapLoader.getBitmapSize();
        mMapRectPoints = new float[]{0, 0, bitmapSize.width, bitmapSize.height};

        mActionMatrix = new Matrix();
        if (actionMatrix != null) {
            mActionMatrix.set(actionMatrix);
        }

        // Commits only append to the action matrix and notify. refreshAtOnce has no effect here
        // because draw applies the matrix afresh on each call.
        mEditor = new Editor(new Editor.OnCommitListener() {

            @Override
            public boolean onCommit(final Matrix outputMatrix, boolean refreshAtOnce) {

                checkIsDestroyed();

                mActionMatrix.postConcat(outputMatrix);

                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }

                return true;
            }
        });

        mViewPortBitmap = Bitmap.createBitmap(viewPortSize.width, viewPortSize.height, Bitmap.Config.ARGB_8888);
        mViewPortBitmapCanvas = new Canvas(mViewPortBitmap);

        bitmapLoadingOpts = new BitmapFactory.Options();

        // Left at the default for a sample of 1 or less.
        if (inSampleSize > 1) {

            bitmapLoadingOpts.inSampleSize = inSampleSize;
        }

        // Decodes off the constructor's thread; draw shows nothing until mBitmap is set.
        new Thread(new Runnable() {

            @Override
            public void run() {

                Bitmap bitmap = bitmapLoader.getNewBitmap(bitmapLoadingOpts);

                mResourceLock.writeLock().lock();
                try {
                    // release may have run during decoding, so the result is recycled rather than
                    // stored. A null result is stored as is, and draw skips it.
                    if (mDestroy) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    } else {
                        mBitmap = bitmap;
                        if (mBitmap != null) {
                            Log.e(Tag.BITMAP_VIEWER_TEST.getTag(), String.format("usedMemory: %1$d", mBitmap.getByteCount() + mViewPortBitmap.getByteCount()));
                        }
                        if (mOnUpdatedListener != null) {
                            mOnUpdatedListener.onUpdatedInWT();
                        }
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

                // Maps the screen rect with the action matrix through
                // MatrixUtils.mapToBitmapPoint. Drawing is skipped entirely when
                // MathUtils.intersect finds no overlap with the bitmap rect.
                MatrixUtils.mapToBitmapPoint(mScreenRectPoints, mReusableMapPointsOfScreenRectPoints, mActionMatrix);

                if (MathUtils.intersect(mMapRectPoints, mReusableMapPointsOfScreenRectPoints)) {
                    mViewPortBitmapCanvas.save();
                    mViewPortBitmapCanvas.concat(mActionMatrix);
                    // drawColor ignores the matrix and fills the whole clip, so the full scratch
                    // bitmap is cleared despite the concat above.
                    mViewPortBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // Together with the concat, the bitmap goes through mBitmapMatrix first and
                    // then the action matrix.
                    mViewPortBitmapCanvas.drawBitmap(mBitmap, mBitmapMatrix, mBitmapPaint);
                    mViewPortBitmapCanvas.restore();
                    canvas.drawBitmap(mViewPortBitmap, 0, 0, mBitmapPaint);
                }
            }
        } finally {
            mResourceLock.readLock().unlock();
        }
    }

    @Override
    public void release() {

        checkIsDestroyed();

        mResourceLock.writeLock().lock();
        try {
            mDestroy = true;

            // Asks a decode still in progress to stop; the loader thread sees mDestroy once it
            // gets the lock.
            bitmapLoadingOpts.requestCancelDecode();

            if (mViewPortBitmap != null) {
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
    public void getActionMatrix(Matrix outputMatrix) {

        checkIsDestroyed();

        outputMatrix.set(mActionMatrix);
    }

    @Override
    public long testMemoryUsage() {

        checkIsDestroyed();

        mResourceLock.readLock().lock();
        try {
            // The viewport bitmap is always counted; the decoded one only once loading has
            // finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                int bitmapMemoryUsage = 0;
                if (mBitmap != null) {
                    bitmapMemoryUsage = mBitmap.getAllocationByteCount();
                }

                return bitmapMemoryUsage + mViewPortBitmap.getAllocationByteCount();
            } else {
                int bitmapMemoryUsage = 0;
                if (mBitmap != null) {
                    bitmapMemoryUsage = mBitmap.getByteCount();
                }

                return bitmapMemoryUsage + mViewPortBitmap.getByteCount();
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
