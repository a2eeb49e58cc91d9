/*
 * Picks and builds a bitmap drawer that fits a memory budget, and combines a SimpleBitmapDrawer
 * with an OptimizedBitmapDrawer when two layers are chosen. createConsideringMemory tries sample
 * sizes for each drawer and returns one drawer alone, this two-layer drawer, or null. In the
 * two-layer form, every edit goes to both layers with the same matrix so they stay aligned.
 * Drawing paints the simple layer first and the optimized layer on top.
 */
package kelvin.backup.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import kelvin.backup.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.dataapi.utils.Size;

public class TwoLayerBitmapDrawer implements PictureDrawer {

    private final Editor mEditor;
    private SimpleBitmapDrawer mSimpleBitmapDrawer;
    private OptimizedBitmapDrawer mOptimizedBitmapDrawer;

    public static PictureDrawer createConsideringMemory(long memoryLimitInByte, BitmapLoader bitmapLoader, Size viewPortSize,
                                                        OnUpdatedListener onUpdatedListener, boolean matchViewPort, Matrix actionMatrix, int minimumSampleSizeDifferenceForDualLayer) {

        if (memoryLimitInByte <= 0) {
            throw new IllegalArgumentException();
        }

        if(minimumSampleSizeDifferenceForDualLayer <= 0) {
            throw new IllegalArgumentException();
        }

        // Whole-image check. 1 means the full bitmap plus viewport fits at full resolution, and a
        // larger value means it must be downsampled. -1 means the viewport alone fills the budget,
        // which falls through to null.
        int suggestedSampleSize = SimpleBitmapDrawer.getSuggestedSampleSize(memoryLimitInByte, bitmapLoader, viewPortSize);

        if (suggestedSampleSize > 1) {

            PictureDrawer pictureDrawer = null;

            // Budget left after an OptimizedBitmapDrawer at full resolution.
            final long surplusMemory = memoryLimitInByte - OptimizedBitmapDrawer.estimateMaxMemoryUsage(bitmapLoader, viewPortSize, 1, matchViewPort);

            if (surplusMemory > 0) {

                int simpleBitmapDrawerSampleSize = SimpleBitmapDrawer.getSuggestedSampleSize(surplusMemory, bitmapLoader, viewPortSize);

                // Two layers are built only when the simple layer's sample is at most
                // minimumSampleSizeDifferenceForDualLayer times the optimized one; otherwise the
                // optimized drawer is used alone. Example: with a difference of 4, a simple sample
                // of 8 gives the optimized drawer alone, and a sample of 4 gives two layers.
                if(simpleBitmapDrawerSampleSize > 1 * minimumSampleSizeDifferenceForDualLayer) {
                    pictureDrawer = new OptimizedBitmapDrawer(bitmapLoader, viewPortSize, 1, onUpdatedListener, actionMatrix);
                }
                else {
                    pictureDrawer = new TwoLayerBitmapDrawer(bitmapLoader, viewPortSize, onUpdatedListener, simpleBitmapDrawerSampleSize, 1, actionMatrix);
                }
            } else {

                // The optimized drawer must itself be downsampled; a result below 1 leaves
                // pictureDrawer null.
                int optimizedDrawerInSampleSize = OptimizedBitmapDrawer.getSuggestedInSampleSize(memoryLimitInByte, bitmapLoader, viewPortSize, matchViewPort);

                if (optimizedDrawerInSampleSize >= 1) {

                    long surplusMemoryInByteForSimpleBitmapDrawer = memoryLimitInByte - OptimizedBitmapDrawer.estimateMaxMemoryUsage(bitmapLoader, viewPortSize, optimizedDrawerInSampleSize, matchViewPort);

                    // Nothing is left for a background layer, so the optimized drawer is used
                    // alone.
                    if (surplusMemoryInByteForSimpleBitmapDrawer <= 0) {
                        pictureDrawer = new OptimizedBitmapDrawer(bitmapLoader, viewPortSize, optimizedDrawerInSampleSize, onUpdatedListener, actionMatrix);
                    } else {

                        int simpleBitmapDrawerSampleSize = SimpleBitmapDrawer.getSuggestedSampleSize(surplusMemoryInByteForSimpleBitmapDrawer, bitmapLoader, viewPortSize);

                        // Same test as above, scaled by the optimized drawer's sample. With sample
                        // 2 and a difference of 4, the simple layer may be at most sample 8.
                        if(simpleBitmapDrawerSampleSize > (long) optimizedDrawerInSampleSize * minimumSampleSizeDifferenceForDualLayer) {
                            pictureDrawer = new OptimizedBitmapDrawer(bitmapLoader, viewPortSize, optimizedDrawerInSampleSize, onUpdatedListener, actionMatrix);
                        }
                        else {
                            pictureDrawer = new TwoLayerBitmapDrawer(bitmapLoader, viewPortSize, onUpdatedListener, simpleBitmapDrawerSampleSize, optimizedDrawerInSampleSize, actionMatrix);
                        }
                    }
                }
            }

            return pictureDrawer;
        }
        //suggestedSampleSize == 1
        else if (suggestedSampleSize == 1) {
            return new SimpleBitmapDrawer(bitmapLoader, viewPortSize, 1, onUpdatedListener, actionMatrix);
        }

        return null;
    }

    public TwoLayerBitmapDrawer(BitmapLoader bitmapLoader, Size viewPortSize, OnUpdatedListener onUpdatedListener, int simpleBitmapDrawerInSampleSize, int optimizedBitmapDrawerInSampleSize, final Matrix actionMatrix) {

        mSimpleBitmapDrawer = new SimpleBitmapDrawer(bitmapLoader, viewPortSize, simpleBitmapDrawerInSampleSize, onUpdatedListener, actionMatrix);
        mOptimizedBitmapDrawer = new OptimizedBitmapDrawer(bitmapLoader, viewPortSize, optimizedBitmapDrawerInSampleSize, onUpdatedListener, actionMatrix);

        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix outputMatrix, boolean refreshAtOnce) {

                // The optimized layer is edited only if the simple layer's commit succeeded, and
                // each gets the same matrix and refresh flag.
                boolean success = mSimpleBitmapDrawer.edit().concat(outputMatrix).refresh(refreshAtOnce).commit();

                if (success) {
                    success = mOptimizedBitmapDrawer.edit().concat(outputMatrix).refresh(refreshAtOnce).commit();
                }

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

        // The order sets the layering: the simple layer underneath and the optimized drawing over
        // it.
        mSimpleBitmapDrawer.draw(canvas);

        mOptimizedBitmapDrawer.draw(canvas);
    }

    @Override
    public void release() {

        mOptimizedBitmapDrawer.release();

        mSimpleBitmapDrawer.release();
    }

    @Override
    public void getActionMatrix(Matrix outputMatrix) {

        // Both layers receive the same edits, so the simple layer's matrix serves for both.
        mSimpleBitmapDrawer.getActionMatrix(outputMatrix);
    }

    @Override
    public long testMemoryUsage() {

        return mSimpleBitmapDrawer.testMemoryUsage() + mOptimizedBitmapDrawer.testMemoryUsage();
    }
}
