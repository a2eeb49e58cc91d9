/*
 * Stacks two drawers over the same image: a SimpleBitmapDrawer holding the whole image at a coarse
 * sample size as the base layer, and an OptimizedBitmapDrawer above it that re-decodes only the
 * visible region. The shared editor forwards every committed delta and refresh flag to both, so
 * their action matrices stay equal, and getUsingActionMatrix reads the simple layer's copy. Both
 * layers share one listener, so each commit fires onUpdatedInCT twice. createConsideringMemory
 * picks, from a byte budget, this pair, a simple drawer alone, or null.
 */
package kelvin.old_backup.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import kelvin.old_backup.bitmap_loader.loader.BitmapLoaderInterface;

import brabenia.wherami.dataapi.utils.Size;

public class TwoLayerBitmapDrawer implements BitmapDrawer {

    private OptimizedBitmapDrawer mOptimizedBitmapDrawer;
    private SimpleBitmapDrawer mSimpleBitmapDrawer;
    private final BitmapDrawer.Editor mEditor;

    /**
     * Check size limit and return the most proper implementation of bitmap drawer.
     * @param memoryCostLimit memory usage limitation.
     * @param bitmapLoader bitmap loader
     * @param screenSize screen size
     * @param onUpdatedListener callback listener
     * @param maxOptimizedInSampleSize the max in-sample size to use OptimizedBitmapDrawer.
     * @param maxSimpleInSampleSize the max in-sample size to use SimpleBitmapDrawer
     * @param assumeLargeOptimizedMemoryUsage whether to assume the memory usage of OptimizedBitmapDrawer
     * is large. This provides a quick way to calculate subtraction of memory always.
     * @return TwoLayerBitmapDrawer or SimpleBitmapDrawer or null if do not satisfy size configuration.
     */
    public static BitmapDrawer createConsideringMemory(int memoryCostLimit, BitmapLoaderInterface bitmapLoader,
            Size screenSize, OnUpdatedListener onUpdatedListener, int maxOptimizedInSampleSize, int maxSimpleInSampleSize,
            boolean assumeLargeOptimizedMemoryUsage) {
        // Returns null when the budget does not exceed one screen of pixels, which the simple
        // layer's offscreen bitmap needs by itself.
        if (!SimpleBitmapDrawer.isLargerThanMinRequiredMemory(memoryCostLimit, screenSize)) {
            return null;
        }
        int inSampleSize = SimpleBitmapDrawer.getSuggestedInSampleSize(memoryCostLimit, bitmapLoader, screenSize);
        // A sample size of 1 means the whole image fits at full resolution, so the simple drawer
        // alone is built in the else branch.
        if (inSampleSize > 1) {
            // Reserves the optimized layer's estimate first, and the rest must hold the simple
            // layer. Example: 40,000,000 bytes, a 1080×1920 screen and the large assumption leave
            // 40,000,000 − 19,411,200 = 20,588,800.
            final int freeMemory = memoryCostLimit - (assumeLargeOptimizedMemoryUsage ?
                    OptimizedBitmapDrawer.estimateMaxMemoryUsage(screenSize) :
                    OptimizedBitmapDrawer.estimateMinMemoryUsage(screenSize));
            // With no room left for the optimized layer, falls back to the simple drawer alone, or
            // null if it would need more sampling than maxSimpleInSampleSize.
            if (freeMemory <= 0) {
                if (inSampleSize > maxSimpleInSampleSize) return null;
                return new SimpleBitmapDrawer(bitmapLoader, screenSize, inSampleSize, onUpdatedListener);
            }

            if (SimpleBitmapDrawer.isLargerThanMinRequiredMemory(freeMemory, screenSize)) {
                // Sample size for the simple layer within the remaining memory; it is passed below
                // as simpleInSampleSize, and the optimized layer gets 1.
                int optimizedInSampleSize = SimpleBitmapDrawer.getSuggestedInSampleSize(freeMemory, bitmapLoader,
                        screenSize);
                if (optimizedInSampleSize > maxOptimizedInSampleSize) {
                    if (inSampleSize > maxSimpleInSampleSize) return null;
                    return new SimpleBitmapDrawer(bitmapLoader, screenSize, inSampleSize, onUpdatedListener);
                }
                return new TwoLayerBitmapDrawer(bitmapLoader, screenSize, onUpdatedListener,
                        optimizedInSampleSize, 1);
            } else {
                if (inSampleSize > maxSimpleInSampleSize) return null;
                return new SimpleBitmapDrawer(bitmapLoader, screenSize, inSampleSize, onUpdatedListener);
            }
        } else {
            return new SimpleBitmapDrawer(bitmapLoader, screenSize, 1, onUpdatedListener);
        }
    }

    public TwoLayerBitmapDrawer(BitmapLoaderInterface bitmapLoader, Size screenSize, OnUpdatedListener onUpdatedListener,
            int simpleInSampleSize, int optimizedInSampleSize) {
        mSimpleBitmapDrawer = new SimpleBitmapDrawer(bitmapLoader, screenSize, simpleInSampleSize, onUpdatedListener);
        mOptimizedBitmapDrawer = new OptimizedBitmapDrawer(bitmapLoader, screenSize, optimizedInSampleSize, onUpdatedListener);
        mEditor = new BitmapDrawer.Editor(new BitmapDrawer.Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix matrix, boolean refresh) {
                // Each sub-editor copies the delta through concat, so the shared matrix instance
                // is not kept. The optimized layer is committed only if the simple one succeeded.
                // After release, the sub-drawers' edit() throws IllegalStateException.
                boolean committed = mSimpleBitmapDrawer.edit().concat(matrix).refresh(refresh).commit();
                if (mOptimizedBitmapDrawer != null && committed) {
                    committed = mOptimizedBitmapDrawer.edit().concat(matrix).refresh(refresh).commit();
                }
                return committed;
            }
        });
    }

    @Override
    public Editor edit() {
        return mEditor;
    }

    @Override
    public void draw(Canvas canvas) {
        // The coarse whole-image layer is drawn first, and the detailed region is painted over it.
        mSimpleBitmapDrawer.draw(canvas);
        if (mOptimizedBitmapDrawer != null) {
            mOptimizedBitmapDrawer.draw(canvas);
        }
    }

    @Override
    public void release() {
        // The optimized layer is released first, which also quits its decoder thread; a second
        // release throws from the sub-drawers.
        if (mOptimizedBitmapDrawer != null) {
            mOptimizedBitmapDrawer.release();
        }
        mSimpleBitmapDrawer.release();
    }

    @Override
    public void getUsingActionMatrix(Matrix dst) {
        mSimpleBitmapDrawer.getUsingActionMatrix(dst);
    }
}
