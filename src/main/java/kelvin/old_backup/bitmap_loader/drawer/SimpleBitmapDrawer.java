/*
 * Decodes the whole source image once, at a fixed sample size, on a one-off background thread.
 * Each draw renders that image through the action matrix into a screen-sized offscreen bitmap,
 * then copies the result to the target canvas. A commit only post-multiplies the delta into
 * mActionMatrix and notifies the listener, and the refresh flag is ignored. The static helpers
 * estimate memory use and suggest a sample size so that the sampled image plus the offscreen
 * bitmap fit a byte budget. mResourceLock orders the decode thread, draw and release around
 * mBitmap.
 */
package kelvin.old_backup.bitmap_loader.drawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import kelvin.old_backup.bitmap_loader.loader.BitmapLoaderInterface;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.MathUtils;
import brabenia.wherami.dataapi.utils.Size;

public class SimpleBitmapDrawer implements BitmapDrawer {

    public static final int IN_SAMPLE_TOO_LARGE = -1;
    private static final int mByteNumForOnePixel = 4;

    private Bitmap mBitmap;
    // point coordinates in [0,0,screenWidth, screenHeight]
    private final float[] mScreenRectPoints, mReusableMapPointsOfScreenRectPoints;
    private final float[] mMapRectPoints;
    private final BitmapDrawer.Editor mEditor;
    private final Matrix mBitmapMatrix, mActionMatrix;
    private final Paint mBitmapPaint;
    private final ReentrantReadWriteLock mResourceLock;
    private final OnUpdatedListener mOnUpdatedListener;
    private Bitmap mViewPortBitmap;
    private Canvas mViewPortBitmapCanvas;
    private boolean mDestroy;
    private BitmapFactory.Options bitmapLoadingOpts;

    /**
     * Integer math runs left to right as ((w / s) * h) / s. Example: 4000×3000 at s = 2 gives
     * 3,000,000 pixels, plus a 1080×1920 screen of 2,073,600, times 4 = 20,294,400 bytes.
     */
    public static int estimateMemoryUsage(@NonNull BitmapLoaderInterface bitmapLoader,
            @NonNull Size screenSize, int inSampleSize) {

        final Size bitmapSize = bitmapLoader.getBitmapSize();
        // sampled bitmap + viewport bitmap
        return (bitmapSize.width / inSampleSize * bitmapSize.height / inSampleSize +
                screenSize.width * screenSize.height) * mByteNumForOnePixel;
    }

    /**
     * Requires strictly more than one screen of four-byte pixels, which is the cost of the
     * offscreen bitmap alone.
     */
    public static boolean isLargerThanMinRequiredMemory(int memoryCost, @NonNull Size size) {
        return memoryCost > size.width * size.height * mByteNumForOnePixel;
    }

    /**
     * Throws IllegalStateException for a non-positive limit and IllegalArgumentException when the
     * offscreen bitmap alone uses up the budget.
     */
    public static int getSuggestedInSampleSize(int memoryLimit, @NonNull BitmapLoaderInterface bitmapLoader,
            @NonNull Size screenSize) {
        if (memoryLimit <= 0) throw new IllegalStateException();
        final Size bitmapSize = bitmapLoader.getBitmapSize();
        // pixels left for the sampled bitmap after the viewport bitmap
        final int freePixels = memoryLimit / mByteNumForOnePixel - screenSize.width * screenSize.height;
        if (freePixels <= 0) throw new IllegalArgumentException();
        // sc * sc = (w * h) / freePixels
        final double scale = Math.sqrt(1f / ((float) freePixels / (bitmapSize.width * bitmapSize.height)));
        if (scale > 1) {
            //return the nearest power of two.
            return MathUtils.getNextNearestPowerTwo((int)Math.ceil(scale));
        } else return 1;
    }

    /**
     * Constructor.
     * @param bitmapLoader loader.
     * @param screenSize potential screenSize of view.
     * @param inSampleSize bitmap in-sample size
     * @param onUpdatedListener callback listener.
     */
    public SimpleBitmapDrawer(BitmapLoaderInterface bitmapLoader,
            @NonNull Size screenSize, int inSampleSize, OnUpdatedListener onUpdatedListener) {
        mBitmapMatrix = new Matrix();
        // Scales sampled pixels back to full-image coordinates: with sample 4, decoded pixel (10,
        // 10) is drawn at (40, 40).
        mBitmapMatrix.setScale(inSampleSize, inSampleSize);

        mActionMatrix = new Matrix();
        mResourceLock = new ReentrantReadWriteLock();
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mOnUpdatedListener = onUpdatedListener;

        // record all info so that it can avoid creating objects to tag old info
        mScreenRectPoints =
                new float[]{0, 0, screenSize.width, screenSize.height};

        // intermediate points
        mReusableMapPointsOfScreenRectPoints = new float[4];
        final Size bitmapSize = bitmapLoader.getBitmapSize();
        // Image rectangle in full-image coordinates, compared in draw with the mapped screen
        // corners.
        mMapRectPoints = new float[]{0, 0, bitmapSize.width, bitmapSize.height};
        mEditor = new BitmapDrawer.Editor(new BitmapDrawer.Editor.OnCommitListener() {

            @Override
            public boolean onCommit(Matrix matrix, boolean refresh) {
                checkIsDestroyed();

                mActionMatrix.postConcat(matrix);
                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }
                return true;
            }
        });

        // Allocated up front at screen size; draw renders into it on every frame and release
        // recycles it.
        mViewPortBitmap = Bitmap.createBitmap(screenSize.width, screenSize.height,
                Bitmap.Config.ARGB_8888);
        mViewPortBitmapCanvas = new Canvas(mViewPortBitmap);

        bitmapLoadingOpts = new BitmapFactory.Options();
        // ensure 0 is not passed into it
        if (inSampleSize > 1) {
            bitmapLoadingOpts.inSampleSize = inSampleSize;
        }

        // The decode thread is never joined; the write lock decides whether it or release runs
        // first, and if release wins, the decoded bitmap is recycled instead of installed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this thread for the whole decode, which release can cut short through
                // requestCancelDecode on the same options object.
                final Bitmap bmp = bitmapLoader.getBitmap(bitmapLoadingOpts);
                // see who is first to lock it.
                mResourceLock.writeLock().lock();
                try {
                    if (mDestroy) {
                        if (bmp != null) {
                            bmp.recycle();
                        }
                    } else {
                        mBitmap = bmp;
                        // Fired from the decode thread while the write lock is held.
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
    public BitmapDrawer.Editor edit() {
        checkIsDestroyed();
        return mEditor;
    }

    @Override
    public void draw(Canvas canvas) {
        checkIsDestroyed();
        // the other thread cannot free bitmap while we are reading
        mResourceLock.readLock().lock();
        try {
            if (mBitmap != null) { // bitmap decoded
                // Maps only the top-left and bottom-right screen corners, and drawing is skipped
                // entirely when MathUtils.intersect reports no overlap with the image rectangle.
                MatrixUtils.mapToBitmapPoint(mScreenRectPoints, mReusableMapPointsOfScreenRectPoints, mActionMatrix);

                if (MathUtils.intersect(mMapRectPoints, mReusableMapPointsOfScreenRectPoints)) {
                    mViewPortBitmapCanvas.save();
                    mViewPortBitmapCanvas.concat(mActionMatrix);

                    // Clears the whole offscreen bitmap each frame, since drawColor fills the clip
                    // regardless of the concatenated matrix, so earlier frames leave no trace.
                    mViewPortBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mViewPortBitmapCanvas.drawBitmap(mBitmap, mBitmapMatrix, mBitmapPaint);

                    mViewPortBitmapCanvas.restore();
                    // Copies the finished viewport to the target canvas without a transform,
                    // because the action matrix was already applied offscreen.
                    canvas.drawBitmap(mViewPortBitmap, 0, 0, mBitmapPaint);
                }
            }
        } finally {
            mResourceLock.readLock().unlock();
        }
    }

    @Override
    public void release() {
        // A second release throws IllegalStateException.
        checkIsDestroyed();
        //TODO: how to deal with the unfinished order???
        // the other thread cannot free bitmap while we are trying to release it.
        mResourceLock.writeLock().lock();
        try {
            mDestroy = true;
            // Stops a decode still in progress; the decode thread then finds mDestroy set and
            // recycles whatever it got.
            bitmapLoadingOpts.requestCancelDecode();
            if (mViewPortBitmap != null) {
                mViewPortBitmap.recycle();
                mViewPortBitmap = null;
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
    public void getUsingActionMatrix(Matrix dst) {
        checkIsDestroyed();
        dst.set(mActionMatrix);
    }

    private void checkIsDestroyed() {
        if (mDestroy)
            throw new IllegalStateException();
    }
}
