/*
 * Draws a large bitmap by decoding only the part the screen shows, on a dedicated decoder thread,
 * at a sample size picked from the current zoom. Editor commits are post-concatenated onto
 * mActionMatrix. A commit with refresh calls redraw, which maps the screen corners into bitmap
 * coordinates, cancels pending decodes and posts a decode of the clamped region. The decoder swaps
 * in the result under the write lock and sets mBitmapMatrix to put it back in full-bitmap
 * coordinates. Meanwhile draw holds the read lock and applies mActionMatrix and then
 * mBitmapMatrix. After release, each drawer method throws IllegalStateException.
 */
package kelvin.bitmap_loader.drawer;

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

import kelvin.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.MathUtils;
import brabenia.wherami.dataapi.utils.Size;
import brabenia.wherami.dataapi.utils.Tag;

public class OptimizedBitmapDrawer implements PictureDrawer {

    private static final String decoderThreadName = "decoder";

    /**
     * Bytes per decoded pixel, used by both static estimates.
     */
    private static final int mByteNumForOnePixel = 4;// For ARGB_8888.

    /**
     * 用于讀取bitmap視窗的邊角頂點(螢幕座標繫)，用順時針表示<br>
     * 左上角 -> 右上角 -> 右下角 => 左下角 的一一對映位置資訊: [x1, y1; x2, y2; x3, y3; x4, y4]<br>
     * [0, 1; 2, 3; 4, 5; 6, 7],，x, y為相鄰，頂點為mScreenCornerPoints[4]
     */
    private final float[] mScreenCornerPoints;

    private MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor;

    /**
     * Guards mBitmap and mBitmapMatrix, which the decoder thread writes while draw and
     * testMemoryUsage read them.
     */
    private final ReentrantReadWriteLock mResourceLock = new ReentrantReadWriteLock();

    /**
     * Floor for the sample size of every decode; a smaller zoom-based size is raised to it.
     */
    private int mInSampleSize;

    private final BitmapLoader mBitmapLoader;

    private final Paint mBitmapPaint;

    /**
     * The concatenated matrix from bitmap to getBitmapSize pixel.
     */
    private final Matrix mBitmapMatrix;

    private Bitmap mBitmap;

    /**
     * Set once released; later calls throw.
     */
    private boolean mDestroyed;

    private final HandlerThread mBitmapDecoder;

    private final Handler mBitmapDecoderHandler;

    /**
     * mBitmapOpt mutex.
     */
    private final Object mBitmapOptLock;

    /**
     * 用于中斷讀取bitmap的，因为重設mBitmapOpt.inSampleSize後，就算之前的讀取被取消，也得重新實例化一個新的Option。
     */
    private BitmapFactory.Options mBitmapOpt;

    private MatrixUtils.ReusableBitmapPointMapper mReusableBitmapPointMapper;

    private final OnUpdatedListener mOnUpdatedListener;

    /**
     * Reused crop rect of the decoded bitmap region.
     */
    private final Rect mReusableBitmapRegion;

    /**
     * 原小畫面頂點座標對應bitmap座標數列<br>
     * [角1(x, y), 角2(x, y), 角3(x, y), 角4(x, y)]
     */
    private final float[] mReusableMapPointsOfScreenCornerPoints;

    /**
     * User transform built up from every Editor commit, seeded from initialMatrix when one is
     * given.
     */
    private final Matrix mActionMatrix;

    private final Editor mEditor;

    public static int getSuggestedInSampleSize(long byteCountLimit,
            @NonNull BitmapLoader bitmapLoader, @NonNull Size screenSize,
            boolean toConsiderRotate) {
        Size bitmapSize = bitmapLoader.getBitmapSize();
        int maxWidth;
        int maxHeight;
        if (toConsiderRotate) {
            // With rotation, the screen diagonal bounds both sides, since a rotated screen can
            // span that much either way; e.g. 1080×1920 gives ceil(√4852800) = 2203.
            int rotateSize = (int) Math.ceil(Math.sqrt(screenSize.width * ((float) screenSize.width)
                    + screenSize.height * ((float) screenSize.height)));
            // Suppose that bitmap > rotateSize.
            maxWidth = Math.min(bitmapSize.width, rotateSize);
            maxHeight = Math.min(bitmapSize.height, rotateSize);
        } else {
            maxWidth = Math.min(bitmapSize.width, screenSize.width);
            maxHeight = Math.min(bitmapSize.height, screenSize.height);
        }
        // Power-of-two sample size that keeps the decoded pixels within the byte limit.
        return MathUtils.getNextNearestPowerTwo((int) Math.ceil(Math.sqrt(maxWidth * ((float) maxHeight)
                / (long) (byteCountLimit / ((float) mByteNumForOnePixel)))));
    }

    public static long estimateMaxMemoryUsage(@NonNull BitmapLoader bitmapLoader,
            @NonNull Size screenSize, int inSampleSize, boolean toConsiderRotate) {
        // Sample sizes of 1 or less, including zero and negatives, count as 1; larger ones go
        // through MathUtils.getNextNearestPowerTwo.
        if (inSampleSize > 1) {
            inSampleSize = MathUtils.getNextNearestPowerTwo(inSampleSize);
        } else {
            inSampleSize = 1;
        }

        Size bitmapSize = bitmapLoader.getBitmapSize();

        int maxWidth;
        int maxHeight;

        if (toConsiderRotate) {
            int rotateSize = (int) Math.ceil(Math.sqrt(screenSize.width * ((float) screenSize.width)
                    + screenSize.height * ((float) screenSize.height)));
            maxWidth = Math.min(bitmapSize.width, rotateSize);
            maxHeight = Math.min(bitmapSize.height, rotateSize);
        } else {
            maxWidth = Math.min(bitmapSize.width, screenSize.width);
            maxHeight = Math.min(bitmapSize.height, screenSize.height);
        }

        // Each side is divided by the sample size and rounded up, e.g. 2203×2203 at size 4 gives
        // 551 × 551 × 4 = 1214404 bytes.
        return ((int) Math.ceil(maxWidth / ((float) inSampleSize)))
                * ((int) Math.ceil(maxHeight / ((float) inSampleSize))) * mByteNumForOnePixel;
    }

    /**
     * @param inSampleSize Minimum sample size, 1 = not scale.
     */
    public OptimizedBitmapDrawer(@NonNull BitmapLoader bitmapLoader,
            @NonNull Size screenSize, int inSampleSize,
            OnUpdatedListener onUpdatedListener, Matrix initialMatrix) {

        // A zero or negative screen side is rejected.
        if (screenSize.width <= 0 || screenSize.height <= 0) {
            throw new IllegalArgumentException();
        }

        mInSampleSize = inSampleSize;
        mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();
        mScreenCornerPoints = new float[] { 0f, 0f, screenSize.width, 0f,
                screenSize.width, screenSize.height, 0f, screenSize.height };

        mBitmapLoader = bitmapLoader;
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mBitmapMatrix = new Matrix();

        mBitmapDecoder = new HandlerThread(decoderThreadName);
        // The decoder thread starts here and runs until release quits it.
        mBitmapDecoder.start();
        mBitmapDecoderHandler = new Handler(mBitmapDecoder.getLooper());
        mBitmapOptLock = new Object();
        mBitmapOpt = new BitmapFactory.Options(); // Use default setting.
        mBitmapOpt.inSampleSize = inSampleSize;

        mReusableBitmapPointMapper = MatrixUtils.createBitmapPointMapper();

        mOnUpdatedListener = onUpdatedListener;
        mReusableBitmapRegion = new Rect();
        mReusableMapPointsOfScreenCornerPoints = new float[mScreenCornerPoints.length];

        mActionMatrix = new Matrix();
        if (initialMatrix != null) {
            mActionMatrix.set(initialMatrix);
        }

        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix matrix, boolean refresh) {
                checkIsDestroyed();
                // The editor's matrix holds only the steps since its last commit, so
                // post-concatenating adds them after everything applied so far.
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

        // Queues the first decode so a bitmap appears without waiting for an edit.
        redraw();
    }

    private void redraw() {
        mReusableMatrixExtractor.setMatrix(mActionMatrix); // scale X is equal to scale Y.
        // The scale and the region bounds below are captured in final locals, so the decoder task
        // uses the values from this call.
        final float finalScale = mReusableMatrixExtractor.getScaleX(); // scale X is equal to scale
                                                                       // Y.

        mReusableBitmapPointMapper
                .map(mScreenCornerPoints, mReusableMapPointsOfScreenCornerPoints, mActionMatrix);

        Size bitmapSize = mBitmapLoader.getBitmapSize();
        int minX = Integer.MAX_VALUE,
                minY = Integer.MAX_VALUE,
                maxX = 0,
                maxY = 0;
        // Takes the bounding box of the four mapped corners, rounding minimums down by int
        // truncation and maximums up with ceil, so a rotated view still fits inside it.
        for (int i = 0, s = mReusableMapPointsOfScreenCornerPoints.length / 2; i < s; ++i) {
            float x = mReusableMapPointsOfScreenCornerPoints[(i << 1)];
            float y = mReusableMapPointsOfScreenCornerPoints[(i << 1) + 1];
            minX = Math.min(minX, (int) x);
            minY = Math.min(minY, (int) y);
            maxX = Math.max(maxX, (int) Math.ceil(x));
            maxY = Math.max(maxY, (int) Math.ceil(y));
        }
        // Clamps to the bitmap; e.g. corners spanning x -50..2160 and y 0..3840 on a 4000×3000
        // bitmap give left 0, top 0, right 2160, bottom 3000.
        final int finalLeft = Math.min(bitmapSize.width, Math.max(0, minX));
        final int finalTop = Math.min(bitmapSize.height, Math.max(0, minY));
        final int finalRight = Math.max(0, Math.min(bitmapSize.width, maxX));
        final int finalBottom = Math.max(0, Math.min(bitmapSize.height, maxY));

        if (finalRight - finalLeft > 0 && finalBottom - finalTop > 0) {
            synchronized (mBitmapOptLock) {
                // Stops any decode running with the old options before they are replaced.
                mBitmapOpt.requestCancelDecode();
                mBitmapOpt = new BitmapFactory.Options(); // Use default setting.
                mBitmapOpt.inSampleSize = mInSampleSize;
            }
            // Cancel the former decoding.
            mBitmapDecoderHandler.removeCallbacksAndMessages(null);
            // Runs on the decoder thread, which is the only writer of mReusableBitmapRegion.
            mBitmapDecoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    mReusableBitmapRegion.left = finalLeft;
                    mReusableBitmapRegion.top = finalTop;
                    mReusableBitmapRegion.right = finalRight;
                    mReusableBitmapRegion.bottom = finalBottom;
                    final BitmapFactory.Options opt;
                    synchronized (mBitmapOptLock) {
                        opt = mBitmapOpt;
                    }
                    // Default inSampleSize is 1.
                    if (finalScale < 1.f) {
                        // When zoomed out, the size is the truncated inverse scale, e.g. 0.3 gives
                        // (int) 3.33 = 3; it is then raised to mInSampleSize if lower.
                        opt.inSampleSize = (int) (1.f / finalScale);
                    } else {
                        opt.inSampleSize = 1;
                    }
                    if (opt.inSampleSize < mInSampleSize) {
                        opt.inSampleSize = mInSampleSize;
                    }
                    // Decoding happens outside the lock, so draw keeps using the previous bitmap
                    // meanwhile.
                    final Bitmap decoded = mBitmapLoader.getNewBitmap(mReusableBitmapRegion, opt);
                    mResourceLock.writeLock().lock();
                    try {
                        if (mBitmap != null) {
                            mBitmap.recycle();
                        }
                        // If release ran during the decode, the new bitmap is recycled instead of
                        // kept.
                        if (mDestroyed) {
                            if (decoded != null) {
                                decoded.recycle();
                            }
                            mBitmap = null;
                        } else {
                            mBitmap = decoded;
                            Log.e(Tag.BITMAP_VIEWER_TEST.getTag(), String.format("usedMemory: %1$d",
                                    mBitmap == null ? 0
                                            : mBitmap.getByteCount()));
                            // Scale to the original size.
                            mBitmapMatrix.setScale(opt.inSampleSize, opt.inSampleSize, 0f, 0f);
                            // Together these map decoded pixels back to full-bitmap coordinates,
                            // e.g. left 1000, top 500 and sample size 2 put decoded pixel (10, 20)
                            // at (1020, 540).
                            mBitmapMatrix.postTranslate(finalLeft, finalTop);
                            // Invalidate.
                            if (mOnUpdatedListener != null) {
                                mOnUpdatedListener.onUpdatedInWT();
                            }
                        }
                    } finally {
                        mResourceLock.writeLock().unlock();
                    }
                }
            });
        } else {// 形變後為空，release current bitmap资源。
            // Holding the write lock keeps draw from ever seeing the recycled bitmap.
            mResourceLock.writeLock().lock();
            try {
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
            } finally {
                mResourceLock.writeLock().unlock();
            }
        }
    }

    @Override
    public Editor edit() {
        checkIsDestroyed();
        // Each call returns the same Editor instance.
        return mEditor;
    }

    @Override
    public void draw(Canvas canvas) {
        checkIsDestroyed();

        // The read lock keeps the decoder from recycling or swapping mBitmap mid-draw; until a
        // bitmap exists nothing is drawn.
        mResourceLock.readLock().lock();
        try {
            if (mBitmap != null) {
                canvas.save();
                // mBitmapMatrix maps region pixels to bitmap coordinates first, then the action
                // matrix maps them to the screen.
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
        // Taking the write lock waits out any draw or bitmap swap in progress.
        mResourceLock.writeLock().lock();
        try {
            mDestroyed = true;
            // Quitting the looper drops decode tasks not yet started; a running one is cancelled
            // through its options and then finds mDestroyed set.
            mBitmapDecoder.quit();
            synchronized (mBitmapOptLock) {
                mBitmapOpt.requestCancelDecode();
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
    public void getActionMatrix(Matrix outputActionMatrix) {
        checkIsDestroyed();
        outputActionMatrix.set(mActionMatrix);
    }

    @Override
    public long testMemoryUsage() {
        checkIsDestroyed();
        mResourceLock.readLock().lock();
        try {
            if (mBitmap == null) {
                return 0;
            } else {
                // getAllocationByteCount exists only from API 19 and can exceed getByteCount when
                // an allocation is reused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return mBitmap.getAllocationByteCount();
                } else {
                    return mBitmap.getByteCount();
                }
            }
        } finally {
            mResourceLock.readLock().unlock();
        }
    }

    private void checkIsDestroyed() {
        // Every drawer method calls this first, so any use after release, including a second
        // release, throws.
        if (mDestroyed) {
            throw new IllegalStateException();
        }
    }
}
