/*
 * Keeps a bitmap covering only the part of the source image visible on screen, and re-decodes that
 * region on a dedicated HandlerThread whenever an edit is committed with refresh set. A commit
 * post-multiplies the delta into mActionMatrix on the calling thread. On refresh it maps the four
 * screen corners with that matrix, treats the result as image coordinates, clamps their bounding
 * box to the image and posts one decode job, cancelling earlier ones. The job swaps its result
 * into mBitmap under the write lock, while draw reads it under the read lock. After release, edit,
 * draw, release and getUsingActionMatrix throw IllegalStateException.
 */
package kelvin.old_backup.bitmap_loader.drawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import kelvin.old_backup.bitmap_loader.loader.BitmapLoaderInterface;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.Size;

public class OptimizedBitmapDrawer implements BitmapDrawer {

    private static final int mByteNumForOnePixel = 4;
    private static final String decoderThreadName = "decoder";

    private final Paint mBitmapPaint;
    private final BitmapDrawer.Editor mEditor;
    private final OnUpdatedListener mOnUpdatedListener;
    private final BitmapLoaderInterface mBitmapLoader;
    private final HandlerThread mBitmapDecoder;
    private final Handler mBitmapDecoderHandler;
    private final float[] mScreenCornerPoints;
    private final ReentrantReadWriteLock mResourceLock;
    private final Matrix mBitmapMatrix, mActionMatrix;
    private final Object mBitmapOptLock;

    /**
     * Current region bitmap; it is replaced and recycled only under the write lock of
     * mResourceLock and read under its read lock in draw.
     */
    private Bitmap mBitmap;
    // replaced on each refresh so that the previous decoding can be cancelled
    private BitmapFactory.Options mBitmapOpt;
    private boolean mDestroyed;
    private int mInSampleSize;
    private MatrixUtils.ReusableBitmapPointMapper mReusableBitmapPointMapper;
    private MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor;

    /**
     * Bytes for a square whose side is the screen diagonal, at four bytes per pixel; that square
     * covers the screen at any rotation. Example: 1080×1920 gives 1080² + 1920² = 4,852,800
     * pixels, so 19,411,200 bytes.
     */
    public static int estimateMaxMemoryUsage(@NonNull Size screenSize) {
        double screenDiagonalLength = Math.sqrt(screenSize.width * screenSize.width + screenSize.height * screenSize.height);
        return (int) Math.ceil(screenDiagonalLength * screenDiagonalLength) * mByteNumForOnePixel;
    }

    /**
     * One screen of pixels at four bytes each, so 1080×1920 gives 8,294,400 bytes.
     */
    public static int estimateMinMemoryUsage(@NonNull Size screenSize) {
        return screenSize.width * screenSize.height * mByteNumForOnePixel;
    }

    /**
     * Constructor.
     * @param bitmapLoader loader to decode bitmap.
     * @param screenSize potential screenSize of view.
     * @param inSampleSize In-sample size
     * @param onUpdatedListener callback listener.
     */
    public OptimizedBitmapDrawer(BitmapLoaderInterface bitmapLoader, @NonNull Size screenSize, int inSampleSize,
            OnUpdatedListener onUpdatedListener) {
        // Rejects an empty screen with IllegalArgumentException before the decoder thread is
        // started.
        if (screenSize.width <= 0 || screenSize.height <= 0) {
            throw new IllegalArgumentException();
        }
        mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();
        mInSampleSize = inSampleSize;
        mScreenCornerPoints = new float[]{0, 0,
                screenSize.width, 0, screenSize.width, screenSize.height,
                0, screenSize.height};
        mResourceLock = new ReentrantReadWriteLock();
        mActionMatrix = new Matrix();
        mBitmapLoader = bitmapLoader;
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mBitmapMatrix = new Matrix();
        // The decoder thread lives until release() quits it, and its Handler runs decode jobs one
        // at a time.
        mBitmapDecoder = new HandlerThread(decoderThreadName);
        mBitmapDecoder.start();
        mBitmapDecoderHandler = new Handler(mBitmapDecoder.getLooper());
        mBitmapOptLock = new Object();
        mBitmapOpt = new BitmapFactory.Options();
        mBitmapOpt.inSampleSize = mInSampleSize;
        mReusableBitmapPointMapper = MatrixUtils.createBitmapPointMapper();

        mOnUpdatedListener = onUpdatedListener;
        mEditor = new BitmapDrawer.Editor(new BitmapDrawer.Editor.OnCommitListener() {

            // small optimization
            private final float[] mReusableMapPointsOfScreenCornerPoints = new float[mScreenCornerPoints.length];
            private final Rect mReusableBitmapRegion = new Rect();

            @Override
            public boolean onCommit(Matrix matrix, boolean refresh) {
                checkIsDestroyed();

                // Applies the delta after the existing transform, so later edits act in canvas
                // coordinates on top of earlier ones.
                mActionMatrix.postConcat(matrix);
                if (refresh) {
                    mReusableMatrixExtractor.setMatrix(mActionMatrix);
                    // Horizontal scale of the whole transform, captured now so the decode job uses
                    // the zoom at commit time and not any later edit.
                    final float finalScale = mReusableMatrixExtractor.getScaleX();
                    mReusableBitmapPointMapper.map(mScreenCornerPoints,
                            mReusableMapPointsOfScreenCornerPoints, mActionMatrix);

                    final Size bitmapSize = mBitmapLoader.getBitmapSize();

                    // Bounding box of the mapped corners, with left and top truncated and right
                    // and bottom rounded up so partial edge pixels are included; right and bottom
                    // start at 0, so a view lying wholly at negative coordinates gives an empty
                    // box.
                    int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
                    for (int i = 0; i < mReusableMapPointsOfScreenCornerPoints.length / 2; ++i) {
                        final float x = mReusableMapPointsOfScreenCornerPoints[i * 2];
                        final float y = mReusableMapPointsOfScreenCornerPoints[i * 2 + 1];
                        left = Math.min(left, (int)x);
                        top = Math.min(top, (int)y);
                        right = Math.max(right, (int)Math.ceil(x));
                        bottom = Math.max(bottom, (int)Math.ceil(y));
                    }

                    // Clamps to the image bounds. Example: corners spanning x from -20.5 to 300.2
                    // on a 200-pixel-wide image give left -20 clamped to 0 and right 301 clamped
                    // to 200.
                    final int finalLeft = Math.min(bitmapSize.width, Math.max(0, left));
                    final int finalTop = Math.min(bitmapSize.height, Math.max(0, top));
                    final int finalRight = Math.max(0, Math.min(bitmapSize.width, right));
                    final int finalBottom = Math.max(0, Math.min(bitmapSize.height, bottom));

                    // only decode when the visible region overlaps the bitmap
                    if (finalRight - finalLeft > 0 && finalBottom - finalTop > 0) {
                        // Cancels the decode using the old options and installs a fresh object
                        // under mBitmapOptLock, because a cancelled options object cannot serve a
                        // new request.
                        synchronized (mBitmapOptLock) {
                            mBitmapOpt.requestCancelDecode();
                            mBitmapOpt = new BitmapFactory.Options();
                            mBitmapOpt.inSampleSize = mInSampleSize;
                        }
                        // Drops decode jobs still queued, so only the newest request and any job
                        // already running remain.
                        mBitmapDecoderHandler.removeCallbacksAndMessages(null);
                        mBitmapDecoderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mReusableBitmapRegion.left = finalLeft;
                                mReusableBitmapRegion.top = finalTop;
                                mReusableBitmapRegion.right = finalRight;
                                mReusableBitmapRegion.bottom = finalBottom;
                                final BitmapFactory.Options opt;

                                // Reads the options when the job starts, so it uses whichever
                                // object is current at that moment.
                                synchronized (mBitmapOptLock) {
                                    opt = mBitmapOpt;
                                }

                                // Samples down when zoomed out: scale 0.3 gives 1 / 0.3 ≈ 3.33,
                                // truncated to 3, while any scale of 1 or more decodes at full
                                // resolution.
                                if (finalScale < 1f) {
                                    opt.inSampleSize = (int) (1 / finalScale);
                                } else {
                                    opt.inSampleSize = 1;
                                }

                                // Decoding runs outside the lock, so draw keeps painting the
                                // previous bitmap meanwhile; if decoded is null, mBitmap becomes
                                // null and nothing is drawn until a later decode.
                                final Bitmap decoded = mBitmapLoader.getBitmapRegion(mReusableBitmapRegion, opt);
                                // recycle the old bitmap and update
                                mResourceLock.writeLock().lock();
                                try {
                                    if (mBitmap != null) {
                                        mBitmap.recycle();
                                    }

                                    // A job that finishes after release recycles its own result
                                    // instead of installing it.
                                    if (mDestroyed) {
                                        if (decoded != null) {
                                            decoded.recycle();
                                        }
                                        mBitmap = null;
                                    } else {
                                        mBitmap = decoded;
                                        // Maps decoded pixels back to full-image coordinates by
                                        // scaling by the sample size and then shifting to the
                                        // region's corner. Example: with sample 2 and the region
                                        // at (100, 50), decoded pixel (10, 10) lands at (120, 70).
                                        mBitmapMatrix.setScale(opt.inSampleSize, opt.inSampleSize,
                                                0, 0);
                                        mBitmapMatrix.postTranslate(finalLeft, finalTop);
                                        // Fired on the decoder thread while the write lock is
                                        // still held.
                                        if (mOnUpdatedListener != null)
                                            mOnUpdatedListener.onUpdatedInWT();
                                    }
                                } finally {
                                    mResourceLock.writeLock().unlock();
                                }
                            }
                        });
                    }
                }
                // Fired on every commit, with or without refresh, on the committing thread.
                if (mOnUpdatedListener != null)
                    mOnUpdatedListener.onUpdatedInCT();
                return true;
            }
        });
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
                canvas.save();
                // The action matrix is concatenated first, so mBitmapMatrix places the region in
                // image coordinates and the action matrix then carries it to the screen.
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
        // A second release throws IllegalStateException.
        checkIsDestroyed();
        //TODO: how to deal with the unfinished order???
        // the other thread cannot free bitmap while we are trying to release it.
        mResourceLock.writeLock().lock();
        try {
            mDestroyed = true;
            // Quitting the looper discards queued jobs; a job already running finishes, then finds
            // mDestroyed set and recycles its result.
            mBitmapDecoder.quit();
            synchronized (mBitmapOptLock) {
                // Asks the decode that uses the current options to stop early.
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
    public void getUsingActionMatrix(Matrix dst) {
        checkIsDestroyed();
        // Copies into the caller's matrix rather than handing out the internal one.
        dst.set(mActionMatrix);
    }

    private void checkIsDestroyed() {
        if (mDestroyed)
            throw new IllegalStateException();
    }
}
