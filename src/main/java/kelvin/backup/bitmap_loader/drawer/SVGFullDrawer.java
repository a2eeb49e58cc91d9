/*
 * Renders a whole SVG once on a background thread, scaled down by the sample size, then draws it
 * through the action matrix. Commits only post-concatenate onto mActionMatrix and notify the
 * listener. The render result is installed under the write lock, and draw composites it into a
 * view-sized bitmap under the read lock before copying that to the canvas. After release every
 * instance method throws IllegalStateException.
 */
package kelvin.backup.bitmap_loader.drawer;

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

    private final static int mByteNumForOnePixel = 4;

    /**
     * Counts the rendered document plus the view-sized buffer at 4 bytes per pixel; a 2000x1000
     * document at sample size 1 with a 1000x500 view gives (2,000,000 + 500,000) * 4 = 10,000,000
     * bytes.
     */
    public static long estimateMemoryUsage(SVG svg, Size viewSize, int inSampleSize) {
        if (inSampleSize > 1) {
            inSampleSize = MathUtils.getNextNearestPowerTwo(inSampleSize);
        } else {
            inSampleSize = 1;
        }
        int maxSampledWidth = (int) Math.ceil(svg.getDocumentWidth() / inSampleSize);
        int maxSampledHeight = (int) Math.ceil(svg.getDocumentHeight() / inSampleSize);

        return (maxSampledWidth * maxSampledHeight + viewSize.width * viewSize.height) * mByteNumForOnePixel;
    }

    public static int getSuggestedSampleSize(long memoryThreshold, SVG svg, Size viewSize) {
        // Pixel budget left after the view buffer; the square root of document area over it is the
        // per-side shrink. Example: 40,000,000 bytes is 10,000,000 pixels, minus a 1000x1000 view
        // leaves 9,000,000, and a 6000x6000 document gives sqrt(4) = 2.
        long remainSize = ((int) (memoryThreshold / (float) mByteNumForOnePixel) - viewSize.width * viewSize.height);
        if (remainSize > 0) {
            double sampleSize = Math.sqrt((svg.getDocumentWidth() * svg.getDocumentHeight()) / remainSize);
            if (sampleSize > 1) {
                return MathUtils.getNextNearestPowerTwo((int) Math.ceil(sampleSize));
            } else {
                return 1;
            }
        }
        return -1;// memory threshold does not even cover the viewport
    }

    private final SVG mSVG;

    private final float mScale;

    private final Bitmap mViewPort;

    private final Canvas mViewPortCanvas;

    private final Matrix mDrawingMatrix;

    private final Matrix mBitmapInvertMatrix;

    private final Matrix mActionMatrix;

    private final Paint mPaint;

    private final OnUpdatedListener mOnUpdatedListener;

    private final Editor mEditor;

    private Bitmap mBitmap;

    private final ReentrantReadWriteLock mResourceLock;

    private boolean mDestroyed;

    public SVGFullDrawer(SVG svg, Size viewSize, int inSampleSize, Matrix actionMatrix,
            final OnUpdatedListener onUpdatedListener) {
        // Same rule as estimateMemoryUsage: values up to 1 become 1, others go through
        // getNextNearestPowerTwo; mScale is the reciprocal.
        if (inSampleSize > 1) {
            inSampleSize = MathUtils.getNextNearestPowerTwo(inSampleSize);
        } else {
            inSampleSize = 1;
        }
        mScale = 1f / inSampleSize;

        mSVG = svg;
        mViewPort = Bitmap.createBitmap(viewSize.width, viewSize.height, Bitmap.Config.ARGB_8888);
        mViewPortCanvas = new Canvas(mViewPort);

        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mResourceLock = new ReentrantReadWriteLock();

        mDrawingMatrix = new Matrix();

        // bitmapMatrix shrinks document units into the rendered bitmap; its inverse turns rendered
        // pixels back into document units for draw.
        final Matrix bitmapMatrix = new Matrix();
        bitmapMatrix.setScale(mScale, mScale);
        mBitmapInvertMatrix = new Matrix();
        bitmapMatrix.invert(mBitmapInvertMatrix);

        mActionMatrix = new Matrix();
        if (actionMatrix != null) {
            mActionMatrix.set(actionMatrix);
        }
        mOnUpdatedListener = onUpdatedListener;
        // The rendered bitmap never changes, so commits ignore the refresh flag and only update
        // the transform.
        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix matrix, boolean refresh) {
                mActionMatrix.postConcat(matrix);

                if (mOnUpdatedListener != null) {
                    mOnUpdatedListener.onUpdatedInCT();
                }
                return true;
            }
        });

        // Until this render finishes mBitmap is null and draw paints nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sizes round up, so a 1001-unit width at scale 0.5 gives 501 pixels.
                Bitmap bitmap = Bitmap
                        .createBitmap((int) Math.ceil(mSVG.getDocumentWidth() * mScale), (int) Math.ceil(mSVG.getDocumentHeight() * mScale),
                                Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.concat(bitmapMatrix);

                mSVG.renderToCanvas(canvas);

                mResourceLock.writeLock().lock();
                try {
                    if (mDestroyed) {
                        bitmap.recycle();
                    } else {
                        mBitmap = bitmap;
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

        // At scale 0.5, rendered pixel (100, 50) becomes document point (200, 100) before the
        // action matrix applies.
        mDrawingMatrix.setConcat(mActionMatrix, mBitmapInvertMatrix);

        mResourceLock.readLock().lock();
        try {
            if (mBitmap != null) {
                // Cleared first, because areas the transformed bitmap no longer covers would
                // otherwise keep pixels from the previous frame.
                mViewPortCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mViewPortCanvas.drawBitmap(mBitmap, mDrawingMatrix, mPaint);
                canvas.drawBitmap(mViewPort, 0, 0, mPaint);
            }
        } finally {
            mResourceLock.readLock().unlock();
        }
    }

    @Override
    public void release() {
        checkIsDestroyed();
        // The write lock waits for draw and for the render thread's install step, which then sees
        // mDestroyed.
        mResourceLock.writeLock().lock();
        try {
            mDestroyed = true;
            if (mBitmap != null) {
                mBitmap.recycle();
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
        // Counts both the rendered bitmap and the view buffer, using allocation sizes from KitKat
        // on.
        mResourceLock.writeLock().lock();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return (mBitmap != null ? mBitmap.getAllocationByteCount() : 0) + mViewPort.getAllocationByteCount();
            } else {
                return (mBitmap != null ? mBitmap.getByteCount() : 0) + mViewPort.getByteCount();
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
