/*
 * Chooses, from a memory budget, how to draw a bitmap. A single SimpleBitmapDrawer is used when
 * the whole image fits at sample size 1, and a single OptimizedBitmapDrawer when only a viewport
 * fits. Otherwise a TwoLayerBitmapDrawer stacks a downsampled full image under a viewport drawer.
 * The two-layer drawer sends each edit to both inner drawers with the same matrix. It draws the
 * full layer first so the viewport layer paints over it, and reports their combined memory.
 */
package kelvin.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import kelvin.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.dataapi.utils.Size;

/**
 * 兩種drawer，假設bitmapSize=1000x3000
 * Simple：  inSampleSize = 4, 記憶體用量:bytes = (1000/4)*(3000/4)*4 = 3.75MB
 * View port：inSampleSize = 4, 記憶體用量:bytes = (1000/4)*(3000/4)*4 = 3.75MB
 */
public class TwoLayerBitmapDrawer implements PictureDrawer {
    /**
     * Single editor returned by every edit() call; its commit pushes the transform to both layers
     * in turn.
     */
    private final Editor mEditor;

    /**
     * Returns null when nothing fits the budget. The viewport is reserved first at sample size 1,
     * and what remains goes to the full layer, which is kept only if its sample size stays within
     * smallThresholdFullMul times the viewport's. Example: budget 10MB and viewport estimate 4MB
     * leave 6MB; if that suggests sample size 4 and the multiplier is 8, then 4 <= 8 yields a
     * two-layer drawer, while a suggestion of 16 yields a viewport-only drawer.
     */
    public static PictureDrawer createConsideringMemory(long maxPreserveMemory,
                                                        @NonNull BitmapLoader bitmapLoader, @NonNull Size drawSize,
                                                        @Nullable OnUpdatedListener onUpdatedListener,
                                                        boolean preferDecode565, Matrix default_fitCenter, int smallThresholdFullMul) {
        // requires memory check
        if (maxPreserveMemory <= 0) {
            throw new IllegalArgumentException();
        }

        if (smallThresholdFullMul <= 0) {
            throw new IllegalArgumentException();
        }

        int basicInSampleSize = SimpleBitmapDrawer.getSuggestedSampleSize(maxPreserveMemory, bitmapLoader, drawSize); // 取好
        if (basicInSampleSize > 1) {
            // 獲得viewPort
            long viewportMem = OptimizedBitmapDrawer.estimateMaxMemoryUsage(bitmapLoader, drawSize, 1, preferDecode565);
            // Reserve the full-resolution viewport before sizing the full layer with whatever is
            // left.
            maxPreserveMemory -= viewportMem;

            if (maxPreserveMemory > 0) {
                // 還有記憶體可以配置給viewport
                int newInSampleSize = SimpleBitmapDrawer.getSuggestedSampleSize(maxPreserveMemory, bitmapLoader, drawSize);

                // A full layer below sample size 1 or coarser than the threshold is dropped,
                // keeping just the sharp viewport.
                if (newInSampleSize < 1 || newInSampleSize > smallThresholdFullMul * 1L) {
                    return new OptimizedBitmapDrawer(bitmapLoader, drawSize, 1, onUpdatedListener, default_fitCenter);
                } else {
                    return new TwoLayerBitmapDrawer(bitmapLoader, drawSize, onUpdatedListener, newInSampleSize, 1, default_fitCenter);
                }
            } else {
                // 沒辦法了...再試試用優化viewport
                maxPreserveMemory += viewportMem;
                // With the budget restored above, ask for a viewport sample size that fits the
                // whole budget on its own.
                int viewportInSampleSize = OptimizedBitmapDrawer.getSuggestedInSampleSize(maxPreserveMemory, bitmapLoader, drawSize, preferDecode565);

                if (viewportInSampleSize < 1) {
                    return null; // 沒希望了
                } else { // OK
                    viewportMem = OptimizedBitmapDrawer.estimateMaxMemoryUsage(bitmapLoader, drawSize, viewportInSampleSize, preferDecode565);
                    maxPreserveMemory -= viewportMem;

                    // Nothing left for a full layer, so the downsampled viewport is used alone.
                    if (maxPreserveMemory <= 0) {
                        return new OptimizedBitmapDrawer(bitmapLoader, drawSize, viewportInSampleSize, onUpdatedListener, default_fitCenter);
                    }

                    int newInSampleSize = SimpleBitmapDrawer.getSuggestedSampleSize(maxPreserveMemory, bitmapLoader, drawSize);

                    // The threshold scales with the viewport's sample size; the long cast keeps
                    // the product from overflowing int.
                    if (newInSampleSize > (long) viewportInSampleSize * smallThresholdFullMul) {
                        return new OptimizedBitmapDrawer(bitmapLoader, drawSize, viewportInSampleSize, onUpdatedListener, default_fitCenter);
                    } else {
                        return new TwoLayerBitmapDrawer(bitmapLoader, drawSize, onUpdatedListener, newInSampleSize, viewportInSampleSize, default_fitCenter);
                    }
                }
            }
        } else if (basicInSampleSize == 1) {
            // Sample size 1 means the whole bitmap fits at full resolution, so no viewport layer
            // is needed.
            return new SimpleBitmapDrawer(bitmapLoader, drawSize, 1, onUpdatedListener, default_fitCenter);
        }

        // Reached when the suggested sample size is below 1.
        return null;
    }

    private SimpleBitmapDrawer mSimpleBitmapDrawer;
    private OptimizedBitmapDrawer mOptimizedBitmapDrawer;

    public TwoLayerBitmapDrawer(@NonNull BitmapLoader bitmapLoader, @NonNull Size drawSize, @Nullable OnUpdatedListener onUpdatedListener, int simpleInSampleSize, int optimizedInSampleSize, Matrix default_fitCenter) {
        mSimpleBitmapDrawer = new SimpleBitmapDrawer(bitmapLoader, drawSize, simpleInSampleSize, onUpdatedListener, default_fitCenter);
        mOptimizedBitmapDrawer = new OptimizedBitmapDrawer(bitmapLoader, drawSize, optimizedInSampleSize, onUpdatedListener, default_fitCenter);

        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix transRef, boolean refresh) {
                // The full layer is committed first; if that fails, the viewport layer is left
                // untouched and false is returned.
                boolean success = mSimpleBitmapDrawer.edit().concat(transRef).refresh(refresh).commit();

                if (success)
                    success = mOptimizedBitmapDrawer.edit().concat(transRef).refresh(refresh).commit();

                return success;
            }
        });
    }

    @Override
    public Editor edit() {
        return mEditor;
    }

    @Override
    public void draw(Canvas canvas) {
        // Order matters: the viewport layer is drawn last so its sharper pixels cover the
        // downsampled full image.
        mSimpleBitmapDrawer.draw(canvas);
        mOptimizedBitmapDrawer.draw(canvas);
    }

    @Override
    public void release() {
        mOptimizedBitmapDrawer.release();
        mSimpleBitmapDrawer.release();
    }

    @Override
    public void getActionMatrix(Matrix storeTo) {
        // Reads only the full layer's matrix; each successful commit gives both layers the same
        // transform.
        mSimpleBitmapDrawer.getActionMatrix(storeTo);
    }

    @Override
    public long testMemoryUsage() {
        // Sum of both layers' usage.
        return mSimpleBitmapDrawer.testMemoryUsage() + mOptimizedBitmapDrawer.testMemoryUsage();
    }
}
