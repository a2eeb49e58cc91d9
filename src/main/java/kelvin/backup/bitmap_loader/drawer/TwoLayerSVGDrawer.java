/*
 * Picks and builds an SVG drawer that fits a memory budget, pairing an SVGFullDrawer with an
 * SVGViewPortDrawer when two layers are chosen. createConsideringMemory follows the same selection
 * as the bitmap case. It asks SVGFullDrawer whether the whole picture fits, and otherwise splits
 * the budget between a viewport render and a downsampled full render. Edits go to both layers with
 * the same matrix. Drawing paints the full layer first and the viewport render on top.
 */
package kelvin.backup.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import brabenia.wherami.dataapi.utils.Size;

public class TwoLayerSVGDrawer implements PictureDrawer {

    private final Editor mEditor;
    private final SVGViewPortDrawer mSVGViewPortDrawer;
    private final SVGFullDrawer mSVGFullDrawer;

    public static PictureDrawer createConsideringMemory(long memoryLimitInByte, SVG svg, Size viewPortSize, Matrix actionMatrix, OnUpdatedListener onUpdatedListener, int minimumSampleSizeDifferenceForDualLayer) {

        if (memoryLimitInByte <= 0) {
            throw new IllegalArgumentException();
        }

        // 1 means the full SVG render fits as is, and a larger value forces a split; any other
        // value returns null.
        int suggestedSampleSize = SVGFullDrawer.getSuggestedSampleSize(memoryLimitInByte, svg, viewPortSize);

        if (suggestedSampleSize > 1) {

            PictureDrawer pictureDrawer = null;

            // Budget left after a viewport render at full resolution.
            final long surplusMemory = memoryLimitInByte - SVGViewPortDrawer.estimateMemoryUsage(viewPortSize, 1);

            if (surplusMemory > 0) {

                int svgFullDrawerSampleSize = SVGFullDrawer.getSuggestedSampleSize(surplusMemory, svg, viewPortSize);

                // Two layers are built only when the full layer's sample stays within
                // minimumSampleSizeDifferenceForDualLayer times the viewport layer's. For example,
                // a difference of 4 with viewport sample 1 allows full samples up to 4.
                if (svgFullDrawerSampleSize > 1 * minimumSampleSizeDifferenceForDualLayer) {
                    pictureDrawer = new SVGViewPortDrawer(svg, viewPortSize, 1, actionMatrix, onUpdatedListener);
                } else {
                    pictureDrawer = new TwoLayerSVGDrawer(svg, viewPortSize, actionMatrix, onUpdatedListener, 1, svgFullDrawerSampleSize);
                }
            } else {

                // The viewport render must itself be downsampled; a result below 1 leaves
                // pictureDrawer null.
                int svgViewPortDrawerSampleSize = SVGViewPortDrawer.getSuggestedInSampleSize(memoryLimitInByte, viewPortSize);

                if (svgViewPortDrawerSampleSize >= 1) {

                    long surplusMemoryForSVGFullDrawer = memoryLimitInByte - SVGViewPortDrawer.estimateMemoryUsage(viewPortSize, svgViewPortDrawerSampleSize);

                    // Nothing is left for a background layer, so the viewport drawer is used
                    // alone.
                    if (surplusMemoryForSVGFullDrawer <= 0) {
                        pictureDrawer = new SVGViewPortDrawer(svg, viewPortSize, svgViewPortDrawerSampleSize, actionMatrix, onUpdatedListener);
                    } else {

                        int svgFullDrawerSampleSize = SVGFullDrawer.getSuggestedSampleSize(surplusMemoryForSVGFullDrawer, svg, viewPortSize);

                        // Same test as above, scaled by the viewport drawer's sample. With sample
                        // 2 and a difference of 4, the full layer may be at most sample 8.
                        if (svgFullDrawerSampleSize > (long) svgViewPortDrawerSampleSize * minimumSampleSizeDifferenceForDualLayer) {
                            pictureDrawer = new SVGViewPortDrawer(svg, viewPortSize, svgViewPortDrawerSampleSize, actionMatrix, onUpdatedListener);
                        } else {
                            pictureDrawer = new TwoLayerSVGDrawer(svg, viewPortSize, actionMatrix, onUpdatedListener, svgViewPortDrawerSampleSize, svgFullDrawerSampleSize);
                        }
                    }
                }
            }

            return pictureDrawer;
        }
        //suggestedSampleSize == 1
        else if(suggestedSampleSize == 1) {
            return new SVGFullDrawer(svg, viewPortSize, 1, actionMatrix, onUpdatedListener);
        }

        return null;
    }

    public TwoLayerSVGDrawer(SVG svg, Size viewPortSize, Matrix actionMatrix, OnUpdatedListener onUpdatedListener, final int svgViewPortDrawerSampleSize, int svgFullDrawerSampleSize) {

        Log.e("kk", String.format("InSampleSize - Full: %1$d, View Port: %2$d", svgFullDrawerSampleSize, svgViewPortDrawerSampleSize));

        mSVGViewPortDrawer = new SVGViewPortDrawer(svg, viewPortSize, svgViewPortDrawerSampleSize, actionMatrix, onUpdatedListener);
        mSVGFullDrawer = new SVGFullDrawer(svg, viewPortSize, svgFullDrawerSampleSize, actionMatrix, onUpdatedListener);

        mEditor = new Editor(new Editor.OnCommitListener() {
            @Override
            public boolean onCommit(Matrix outputMatrix, boolean refreshAtOnce) {

                // The viewport layer is edited only if the full layer accepted the edit; each
                // layer gets the same matrix and refresh flag.
                boolean success = mSVGFullDrawer.edit().concat(outputMatrix).refresh(refreshAtOnce).commit();

                if (success) {
                    success = mSVGViewPortDrawer.edit().concat(outputMatrix).refresh(refreshAtOnce).commit();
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

        // The full layer underneath still shows where the transformed viewport bitmap no longer
        // covers the screen after a pan.
        mSVGFullDrawer.draw(canvas);

        mSVGViewPortDrawer.draw(canvas);
    }

    @Override
    public void release() {

        mSVGViewPortDrawer.release();

        mSVGFullDrawer.release();
    }

    @Override
    public void getActionMatrix(Matrix outputMatrix) {

        // Both layers receive the same edits, so the full layer's matrix serves for both.
        mSVGFullDrawer.getActionMatrix(outputMatrix);
    }

    @Override
    public long testMemoryUsage() {

        Log.e("kk", String.format("Full: %1$d, View Port: %2$d", mSVGFullDrawer.testMemoryUsage(), mSVGViewPortDrawer.testMemoryUsage()));

        // Sums the current usage of both layers.
        return mSVGFullDrawer.testMemoryUsage() + mSVGViewPortDrawer.testMemoryUsage();
    }
}
