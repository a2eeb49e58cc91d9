/*
 * Makes the same budget-driven choice as the bitmap drawer, but for an SVG: an SVGFullDrawer alone
 * at sample size 1, an SVGViewPortDrawer alone, or both stacked. When stacked, the full rendering
 * is drawn first and the viewport is drawn over it. Edits go to both layers in order, and memory
 * usage is the sum of the two.
 */
package kelvin.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import brabenia.wherami.dataapi.utils.Size;

public class TwoLayerSVGDrawer implements PictureDrawer {
    private final Editor mEditor;

    /**
     * Returns null when no option fits. Unlike the bitmap version, the viewport estimate depends
     * only on draw size and sample size, not on the SVG. Example: with the multiplier at 4 and a
     * viewport sample size of 2, a full layer up to sample size 8 is kept alongside it, while 9 or
     * more falls back to the viewport drawer alone.
     */
    public static PictureDrawer createConsideringMemory(long maxPreserveMemory, SVG svg, Size drawSize, Matrix default_fitCenter,
                                                        OnUpdatedListener onUpdatedListener, int smallThresholdFullMul) {
        if (maxPreserveMemory <= 0) {
            throw new IllegalArgumentException();
        }

        int basicInSampleSize = SVGFullDrawer.getSuggestedSampleSize(maxPreserveMemory, svg, drawSize);

        if (basicInSampleSize > 1) {
            // 獲得viewPort
            long viewportMem = SVGViewPortDrawer.estimateMemoryUsage(drawSize, 1);
            // Reserve the viewport at full resolution; the remainder decides the full layer's
            // sample size.
            maxPreserveMemory -= viewportMem;

            if (maxPreserveMemory > 0) {
                // 還有記憶體可以配置給viewport
                int newInSampleSize = SVGFullDrawer.getSuggestedSampleSize(maxPreserveMemory, svg, drawSize);

                // A full layer coarser than the multiplier allows is dropped in favour of a sharp
                // viewport alone.
                if (newInSampleSize > smallThresholdFullMul * 1L) {
                    return new SVGViewPortDrawer(svg, drawSize, 1, default_fitCenter, onUpdatedListener);
                } else {
                    // Argument order here is viewport sample size, then full sample size.
                    return new TwoLayerSVGDrawer(svg, drawSize, default_fitCenter, onUpdatedListener, 1, newInSampleSize);
                }
            } else {
                // 沒辦法了...再試試用優化viewport
                maxPreserveMemory += viewportMem;
                // With the budget restored above, size a downsampled viewport against all of it.
                int viewportInSampleSize = SVGViewPortDrawer.getSuggestedInSampleSize(maxPreserveMemory, drawSize);

                if (viewportInSampleSize < 1) {
                    return null; // 沒希望了
                } else { // OK
                    viewportMem = SVGViewPortDrawer.estimateMemoryUsage(drawSize, viewportInSampleSize);
                    maxPreserveMemory -= viewportMem;

                    // No memory is left for a full layer.
                    if (maxPreserveMemory <= 0) {
                        return new SVGViewPortDrawer(svg, drawSize, viewportInSampleSize, default_fitCenter, onUpdatedListener);
                    }

                    int newInSampleSize = SVGFullDrawer.getSuggestedSampleSize(maxPreserveMemory, svg, drawSize);

                    if (newInSampleSize > (long) viewportInSampleSize * smallThresholdFullMul) {
                        return new SVGViewPortDrawer(svg, drawSize, viewportInSampleSize, default_fitCenter, onUpdatedListener);
                    } else {
                        return new TwoLayerSVGDrawer(svg, drawSize, default_fitCenter, onUpdatedListener, viewportInSampleSize, newInSampleSize);
                    }
                }
            }
        } else if (basicInSampleSize == 1) {
            // The whole SVG renders within budget at sample size 1, so one drawer suffices.
            return new SVGFullDrawer(svg, drawSize, 1, default_fitCenter, onUpdatedListener);
        }

        return null;
    }

    private final SVGViewPortDrawer mSVGViewPortDrawer;
    private final SVGFullDrawer mSVGFullDrawer;

    public TwoLayerSVGDrawer(@NonNull SVG svg, @NonNull Size drawSize, Matrix default_fitCenter,
                             @Nullable OnUpdatedListener onUpdatedListener, int viewportSampleSize, int fullSampleSize) {
        // Logs the chosen sample sizes at error level under tag kk.
        Log.e("kk", String.format("InSampleSize - Full: %1$d, View Port: %2$d", fullSampleSize, viewportSampleSize));

        mSVGViewPortDrawer = new SVGViewPortDrawer(svg, drawSize, viewportSampleSize, default_fitCenter, onUpdatedListener);
        mSVGFullDrawer = new SVGFullDrawer(svg, drawSize, fullSampleSize, default_fitCenter, onUpdatedListener);
        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix transRef, boolean refresh) {
                // Full layer first; a failed commit stops the viewport layer from receiving the
                // transform.
                boolean success = mSVGFullDrawer.edit().concat(transRef).refresh(refresh).commit();

                if (success)
                    success = mSVGViewPortDrawer.edit().concat(transRef).refresh(refresh).commit();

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
        // Viewport drawn last so it overlays the full rendering.
        mSVGFullDrawer.draw(canvas);
        mSVGViewPortDrawer.draw(canvas);
    }

    @Override
    public void release() {
        mSVGViewPortDrawer.release();
        mSVGFullDrawer.release();
    }


    @Override
    public void getActionMatrix(Matrix ret) {
        // Only the full layer's matrix is read; successful commits give both layers the same
        // transform.
        mSVGFullDrawer.getActionMatrix(ret);
    }

    @Override
    public long testMemoryUsage() {
        // Logs each layer's usage before returning their sum.
        Log.e("kk", String.format("Full: %1$d, View Port: %2$d", mSVGFullDrawer.testMemoryUsage(), mSVGViewPortDrawer.testMemoryUsage()));
        return mSVGFullDrawer.testMemoryUsage() + mSVGViewPortDrawer.testMemoryUsage();
    }
}
