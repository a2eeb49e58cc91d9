/*
 * Shows a large bitmap by decoding only the part the view currently covers, on a dedicated decoder
 * thread. Edits go through an Editor whose commits are post-concatenated onto mActionMatrix. A
 * commit with refresh set calls redraw, which maps the view corners into bitmap coordinates, clips
 * them and queues a decode of that region, cancelling earlier ones. The decoded bitmap and
 * mBitmapMatrix are swapped under the write lock, while draw reads them under the read lock. After
 * release every instance method throws IllegalStateException.
 */
package kelvin.backup.bitmap_loader.drawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import kelvin.backup.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.MathUtils;
import brabenia.wherami.dataapi.utils.Size;
import brabenia.wherami.dataapi.utils.Tag;

public class OptimizedBitmapDrawer implements PictureDrawer {

    private final static String decoderThreadName = "decoder";

    private final static int mByteNumForOnePixel = 4;

    /**
     * The required size is the view size, or its diagonal in diagonal mode so a rotated view stays
     * covered, capped by the bitmap size; ceil(sqrt(pixels / budget pixels)) then goes through
     * getNextNearestPowerTwo. Example: a 1080x1920 view on a 4000x3000 bitmap with 4,000,000 bytes
     * gives 2,073,600 / 1,000,000, sqrt about 1.44, ceil 2.
     */
    public static int getSuggestedInSampleSize(long memoryThreshold, @NonNull BitmapLoader bitmapLoader,
            @NonNull Size viewSize, boolean diagonalMode) {
        Size bitmapSize = bitmapLoader.getBitmapSize();
        int reqWidth;
        int reqHeight;
        if (diagonalMode) {
            int reqDiagonal = (int) Math.ceil(
                    Math.sqrt((float) viewSize.width * viewSize.width + (float) viewSize.height * viewSize.height));
            reqWidth = Math.min(bitmapSize.width, reqDiagonal);
            reqHeight = Math.min(bitmapSize.height, reqDiagonal);
        } else {
            reqWidth = Math.min(bitmapSize.width, viewSize.width);
            reqHeight = Math.min(bitmapSize.height, viewSize.height);
        }
        int maxInSampleSize = (int) Math.ceil(
                Math.sqrt((float) reqWidth * reqHeight / (long) (memoryThreshold / (float) mByteNumForOnePixel)));
        return MathUtils.getNextNearestPowerTwo(maxInSampleSize);
    }

    // Memory usage after drawing.
    public static long estimateMaxMemoryUsage(@NonNull BitmapLoader bitmapLoader, @NonNull Size viewSize, int inSampleSize,
            boolean diagonalMode) {
        // Sample sizes of 1 or less count as 1; the same clipped area is divided by the sample
        // size, rounded up per side, at 4 bytes per pixel, so 1080x1920 at sample size 1 gives
        // 8,294,400 bytes.
        if (inSampleSize > 1) {
            inSampleSize = MathUtils.getNextNearestPowerTwo(inSampleSize);
        } else {
            inSampleSize = 1;
        }
        Size bitmapSize = bitmapLoader.getBitmapSize();
        int reqWidth;
        int reqHeight;
        if (diagonalMode) {
            int reqDiagonal = (int) Math.ceil(
                    Math.sqrt((float) viewSize.width * viewSize.width + (float) viewSize.height * viewSize.height));
            reqWidth = Math.min(bitmapSize.width, reqDiagonal);
            reqHeight = Math.min(bitmapSize.height, reqDiagonal);
        } else {
            reqWidth = Math.min(bitmapSize.width, viewSize.width);
            reqHeight = Math.min(bitmapSize.height, viewSize.height);
        }
        int maxInSampleWidth = (int) Math.ceil(reqWidth / (float) inSampleSize);
        int maxInSampleHeight = (int) Math.ceil(reqHeight / (float) inSampleSize);

        return maxInSampleWidth * maxInSampleHeight * mByteNumForOnePixel;
    }

    private final BitmapLoader mBitmapLoader;

    private MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor;

    /**
     * Scales the decoded region up by its sample factor and moves it to the region's origin, so
     * draw can place it as part of the full bitmap.
     */
    private final Matrix mBitmapMatrix;

    private final Matrix mActionMatrix;

    private final Paint mBitmapPaint;

    private final HandlerThread mBitmapDecoder;

    private final Handler mBitmapDecoderHandler;

    /**
     * Guards mBitmapOpt, which redraw and release replace or cancel while the decoder thread reads
     * it.
     */
    private final Object mBitmapOptLock;

    private BitmapFactory.Options mBitmapOpt;

    private int mInSampleSize;

    private Bitmap mBitmap;

    private MatrixUtils.ReusableBitmapPointMapper mReusableBitmapPointMapper;

    /**
     * The view's four corners as x, y pairs, clockwise from the top-left.
     */
    private final float[] mScreenCornerPoints;

    private final float[] mReusableMapPointsOfScreenCornerPoints;

    private final OnUpdatedListener mOnUpdatedListener;

    private final Editor mEditor;

    private final Rect mReusableBitmapRegion;

    /**
     * Write lock covers swapping or recycling mBitmap and setting mBitmapMatrix; draw and
     * testMemoryUsage read them under the read lock.
     */
    private final ReentrantReadWriteLock mResourceLock;

    private boolean mDestroyed;

    public OptimizedBitmapDrawer(@NonNull BitmapLoader bitmapLoader, @NonNull Size viewSize, int inSampleSize,
            OnUpdatedListener onUpdatedListener, Matrix actionMatrix) {
        if (viewSize.width <= 0 || viewSize.height <= 0) {
            throw new IllegalArgumentException();
        }

        mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();
        mInSampleSize = inSampleSize;
        mScreenCornerPoints = new float[]{0, 0, viewSize.width, 0, viewSize.width, viewSize.height, 0, viewSize.height};
        mResourceLock = new ReentrantReadWriteLock();

        mBitmapLoader = bitmapLoader;
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mBitmapMatrix = new Matrix();

        mBitmapDecoder = new HandlerThread(decoderThreadName);
        mBitmapDecoder.start();
        mBitmapDecoderHandler = new Handler(mBitmapDecoder.getLooper());

        mBitmapOptLock = new Object();
        mBitmapOpt = new BitmapFactory.Options();
        mBitmapOpt.inSampleSize = mInSampleSize;

        mReusableBitmapPointMapper = MatrixUtils.createBitmapPointMapper();
        mOnUpdatedListener = onUpdatedListener;

        mReusableBitmapRegion = new Rect();
        mReusableMapPointsOfScreenCornerPoints = new float[mScreenCornerPoints.length];

        mActionMatrix = new Matrix();
        // A null actionMatrix leaves identity, placing bitmap pixel (0, 0) at the view origin.
        if (actionMatrix != null) {
            mActionMatrix.set(actionMatrix);
        }

        // Commits append the delta after the existing transform, redraw only when refresh was
        // requested, and call onUpdatedInCT synchronously on the committing thread; a commit after
        // release throws.
        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix matrix, boolean refresh) {
                checkIsDestroyed();

                mActionMatrix.postConcat(matrix);
                if (refresh) {
                    redraw();
                }
                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }
                return true;
            }
        });

        // Runs last so the decoder thread, options, mapper and matrices all exist before the first
        // region decode is queued.
        redraw();
    }

    /**
     * finalScale is the X scale of the action matrix, captured now so the queued task uses the
     * value of this call.
     */
    private void redraw() {
        mReusableMatrixExtractor.setMatrix(mActionMatrix);
        final float finalScale = mReusableMatrixExtractor.getScaleX();

        mReusableBitmapPointMapper.map(mScreenCornerPoints, mReusableMapPointsOfScreenCornerPoints, mActionMatrix);
        Size bitmapSize = mBitmapLoader.getBitmapSize();
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        // Bounding box of the mapped corners, needed because rotation makes them non-rectangular;
        // minimums truncate and maximums round up so edge pixels stay inside.
        for (int i = 0; i < mReusableMapPointsOfScreenCornerPoints.length / 2; i++) {
            float x = mReusableMapPointsOfScreenCornerPoints[i * 2];
            float y = mReusableMapPointsOfScreenCornerPoints[i * 2 + 1];
            left = Math.min(left, (int) x);
            top = Math.min(top, (int) y);
            right = Math.max(right, (int) Math.ceil(x));
            bottom = Math.max(bottom, (int) Math.ceil(y));
        }

        // Clamps to the bitmap, e.g. corners spanning -50 to 900 on a 600-wide bitmap give left 0
        // and right 600.
        left = Math.max(0, left);
        final int finalLeft = Math.min(bitmapSize.width, left);
        top = Math.max(0, top);
        final int finalTop = Math.min(bitmapSize.height, top);
        final int finalRight = Math.max(0, Math.min(bitmapSize.width, right));
        final int finalBottom = Math.max(0, Math.min(bitmapSize.height, bottom));

        // The view shows no part of the bitmap, so the current one is freed and no decode is
        // queued; draw then paints nothing.
        if (finalRight - finalLeft <= 0 || finalBottom - finalTop <= 0) {
            mResourceLock.writeLock().lock();
            try {
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
            } finally {
                mResourceLock.writeLock().unlock();
            }
            return;
        }

        // Cancels any decode running on the old options and gives the next task a fresh object,
        // since the cancel flag set here would also abort a decode using the same options.
        synchronized (mBitmapOptLock) {
            mBitmapOpt.requestCancelDecode();
            mBitmapOpt = new BitmapFactory.Options();
            mBitmapOpt.inSampleSize = mInSampleSize;
        }
        // Drops queued decodes that have not started, so only the newest region is decoded.
        mBitmapDecoderHandler.removeCallbacksAndMessages(null);
        mBitmapDecoderHandler.post(new Runnable() {
            @Override
            public void run() {
                mReusableBitmapRegion.left = finalLeft;
                mReusableBitmapRegion.top = finalTop;
                mReusableBitmapRegion.right = finalRight;
                mReusableBitmapRegion.bottom = finalBottom;

                BitmapFactory.Options opt;
                synchronized (mBitmapOptLock) {
                    opt = mBitmapOpt;
                }
                // Sample size follows the zoom: finalScale 0.3 gives (int) 3.33 = 3, and at 1 or
                // above the region is decoded at full resolution.
                if (finalScale < 1) {
                    opt.inSampleSize = (int) (1 / finalScale);
                } else {
                    opt.inSampleSize = 1;
                }
                Log.e("dev", "finalScale: " + finalScale);
                Bitmap bitmap = mBitmapLoader.getNewBitmap(mReusableBitmapRegion, opt);

                mResourceLock.writeLock().lock();
                try {
                    // The previous bitmap is recycled even when this decode returned null, leaving
                    // mBitmap null until a later decode succeeds.
                    if (mBitmap != null) {
                        mBitmap.recycle();
                    }
                    // A decode finishing after release recycles its own result instead of keeping
                    // it.
                    if (mDestroyed) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        mBitmap = null;
                    } else {
                        mBitmap = bitmap;
                        float bitmapScale = (float) opt.inSampleSize;
                        if (mBitmap != null) {
                            Log.e(Tag.BITMAP_VIEWER_TEST.getTag(), String.format("usedMemory: %1$d", mBitmap.getByteCount()));
                            // The decoder may round the sample size, so take the scale from the decoded width.
                            bitmapScale = (float) (finalRight - finalLeft) / mBitmap.getWidth();
                        }
                        // Decoded pixel x lands at finalLeft + x * bitmapScale; a 1000-wide region
                        // decoded 334 wide gives a scale of about 2.99.
                        mBitmapMatrix.setScale(bitmapScale, bitmapScale, 0, 0);
                        mBitmapMatrix.postTranslate(finalLeft, finalTop);
                        if (mOnUpdatedListener != null) {
                            mOnUpdatedListener.onUpdatedInWT();
                        }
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
        mResourceLock.readLock().lock();
        try {
            if (mBitmap != null) {
                canvas.save();
                // Decoded pixels go through mBitmapMatrix into full-bitmap coordinates, then
                // through mActionMatrix onto the canvas.
                canvas.concat(mActionMatrix);
                canvas.drawBitmap(mBitmap, mBitmapMatrix, mBitmapPaint);
                canvas.restore();
            }
        } finally {
            mResourceLock.readLock().unlock();
        }
    }

    @Override
    public void release() {
        checkIsDestroyed();
        mResourceLock.readLock().lock();
        try {
            // A decode already running sees mDestroyed when it takes the write lock and recycles
            // its result.
            mDestroyed = true;
            mBitmapDecoder.quit();
            synchronized (mBitmapOptLock) {
                mBitmapOpt.requestCancelDecode();
            }
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        } finally {
            mResourceLock.readLock().unlock();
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
        mResourceLock.readLock().lock();
        try {
            if (mBitmap == null) {
                return 0;
            }
            // From KitKat the allocation size is reported, which can exceed getByteCount when a
            // bitmap sits in a larger reused buffer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return mBitmap.getAllocationByteCount();
            }
            return mBitmap.getByteCount();
        } finally {
            mResourceLock.readLock().unlock();
        }
    }

    /**
     * Used by every instance method and by commits, turning use after release into
     * IllegalStateException.
     */
    private void checkIsDestroyed() {
        if (mDestroyed) {
            throw new IllegalStateException();
        }
    }
}
