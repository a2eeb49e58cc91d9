/*
 * Shows an SVG map that can be dragged with one finger and moved, pinch-zoomed and rotated with
 * two. init installs the redraw listener and a touch action through the superclass;
 * createSVGWhenLayouted builds a two-layer SVG drawer sized to the view and sets fixed zoom limits
 * of 0.7 and 2.0. Each MOVE turns the change between this event's pointers and the previous
 * event's into translate, scale and rotate calls on one Editor and commits them, and release
 * commits once more with refresh(true). Only scale is clamped; panning and rotation are unbounded.
 */
package kelvin.backup.bitmap_loader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kelvin.backup.bitmap_loader.action.PictureDrawerAction;
import kelvin.backup.bitmap_loader.drawer.Editor;
import kelvin.backup.bitmap_loader.drawer.OnUpdatedListener;
import kelvin.backup.bitmap_loader.drawer.PictureDrawer;
import kelvin.backup.bitmap_loader.drawer.TwoLayerSVGDrawer;
import kelvin.backup.bitmap_loader.loader.svg.SVGLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.Size;

public class MapSVGViewer extends AbstractSVGViewer {

    @Override
    public long testMemoryUsage() {
        return getPictureDrawer().testMemoryUsage();
    }

    /**
     * At most two pointers are read per event, so rotation and pinch always use the first two
     * fingers.
     */
    private static final int mCountedPointer = 2;
    private static final int mMaxScaleInMDPI = 2;
    private float mMinScale, mMaxScreenScale, mMaxScale;
    private OnUpdatedListener mOnUpdatedListener;

    private void init() {
        mMaxScreenScale = mMaxScaleInMDPI * getContext().getResources().getDisplayMetrics().density;
        mOnUpdatedListener = new OnUpdatedListener() {
            @Override
            public void onUpdatedInWT() {
                postInvalidate();
            }

            @Override
            public void onUpdatedInCT() {
                invalidate();
            }
        };
        super.setBitmapAction(new PictureDrawerAction() {

            private final float[] mReusableMidPoint = new float[2];
            private final float[] mReusablePrevMidPoint = new float[2];
            // Flat x,y pairs for this event and the previous one; the pinch branch also requires
            // two previous pointers, since a one-finger event leaves the second previous pair
            // stale.
            private final float[] mPointers = new float[2 * mCountedPointer];
            private final float[] mPrevPointers = new float[2 * mCountedPointer];
            private int mPrevPointerCounter = 0;
            private final MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();
            // Starts as identity and receives only the scale factors applied below, so the clamp
            // compares the running product of pinch scales against the limits; translations and
            // rotations are not added.
            private Matrix mTempUserActionMatrix = new Matrix();

            @Override
            public boolean onTouch(MotionEvent event, PictureDrawer editable) {
                if (editable == null) {
                    return false;
                }
                final int pointerCount = event.getPointerCount();
                final int countFetch = Math.min(pointerCount, mCountedPointer);
                for (int index = 0; index < countFetch; ++index) {
                    mPointers[2 * index] = event.getX(index);
                    mPointers[2 * index + 1] = event.getY(index);
                }
                // Only MOVE edits the map; DOWN and POINTER_DOWN reach only the bookkeeping below,
                // so the next MOVE measures from where the fingers touched.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        Editor editor = editable.edit();
                        // One finger now and before: move by its displacement.
                        if (pointerCount == 1 && mPrevPointerCounter == 1) {
                            editor.translate(mPointers[0] - mPrevPointers[0],
                                    mPointers[1] - mPrevPointers[1]);
                        } else if (pointerCount > 1 && mPrevPointerCounter > 1) {
                            mReusablePrevMidPoint[0] = (mPrevPointers[0] + mPrevPointers[2]) * 0.5f;
                            mReusablePrevMidPoint[1] = (mPrevPointers[1] + mPrevPointers[3]) * 0.5f;
                            mReusableMidPoint[0] = (mPointers[0] + mPointers[2]) * 0.5f;
                            mReusableMidPoint[1] = (mPointers[1] + mPointers[3]) * 0.5f;

                            // Pan by how far the two-finger midpoint moved.
                            editor.translate(
                                    mReusableMidPoint[0] - mReusablePrevMidPoint[0],
                                    mReusableMidPoint[1] - mReusablePrevMidPoint[1]);
                            // Both limits are zero until layout, so pinch zoom is skipped before
                            // createSVGWhenLayouted has run.
                            if (mMinScale != mMaxScale) {
                                // Ratio of current to previous finger distance: 100 px growing to
                                // 120 px gives sqrt(14400 / 10000) = 1.2.
                                final double zoomAmount = Math.sqrt(
                                        ((mPointers[2] - mPointers[0]) * (mPointers[2] - mPointers[0]) +
                                                (mPointers[3] - mPointers[1]) * (mPointers[3] - mPointers[1]))
                                                /
                                                ((mPrevPointers[2] - mPrevPointers[0]) * (mPrevPointers[2] - mPrevPointers[0]) +
                                                        (mPrevPointers[3] - mPrevPointers[1]) * (mPrevPointers[3] - mPrevPointers[1])));
                                final float px = (mReusableMidPoint[0] + mReusablePrevMidPoint[0]) * 0.5f;
                                final float py = (mReusableMidPoint[1] + mReusablePrevMidPoint[1]) * 0.5f;
                                editor.scale((float) zoomAmount, px, py);
                                mTempUserActionMatrix.postScale((float) zoomAmount, (float) zoomAmount, px, py);

                                mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                                float scale = mReusableMatrixExtractor.getScaleX();
                                // A running scale of 2.4 exceeds 2.0, so a further 2.0 / 2.4 ≈
                                // 0.833 brings it back to the limit about the same pivot.
                                if (scale < mMinScale) {
                                    editor.scale(mMinScale / scale, px, py);
                                    mTempUserActionMatrix.postScale(mMinScale / scale, mMinScale / scale, px, py);
                                } else if (scale > mMaxScale) {
                                    editor.scale(mMaxScale / scale, px, py);
                                    mTempUserActionMatrix.postScale(mMaxScale / scale, mMaxScale / scale, px, py);
                                }
                            }
                            // Rotate by the change of the first pointer's angle around the midpoint
                            final double dxPrev = mPrevPointers[0] - mReusablePrevMidPoint[0];
                            final double dyPrev = mPrevPointers[1] - mReusablePrevMidPoint[1];
                            final double radPrev = Math.atan2(dyPrev, dxPrev);
                            final double dx = mPointers[0] - mReusableMidPoint[0];
                            final double dy = mPointers[1] - mReusableMidPoint[1];
                            // Radians to degrees: the first finger going from (100,0) to (0,100)
                            // relative to the midpoint gives π/2, i.e. 90; crossing ±180, e.g. 179
                            // to -179, gives -358, the same orientation as +2.
                            final double degree = (Math.atan2(dy, dx) - radPrev) / Math.PI * 180;
                            editor.rotate(
                                    (float) degree,
                                    mReusablePrevMidPoint[0], mReusablePrevMidPoint[1]
                            );
                        }
                        editor.refresh(false).commit();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        editable.edit().refresh(true).commit();
                        break;
                }
                // After POINTER_UP the remaining pointers may change index, so the count is zeroed
                // and the next MOVE matches neither branch instead of jumping.
                mPrevPointerCounter = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : pointerCount;
                for (int index = 0; index < 2 * countFetch; ++index) {
                    mPrevPointers[index] = mPointers[index];
                }

                return true;
            }
        });
    }

    public MapSVGViewer(Context context) {
        super(context);
        init();
    }

    public MapSVGViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapSVGViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MapSVGViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected PictureDrawer createSVGWhenLayouted(SVGLoader svgLoader, long memoryLimit) {
        // The drawer is sized to the current view width and height.
        final PictureDrawer drawer = TwoLayerSVGDrawer.createConsideringMemory(
                memoryLimit,
                svgLoader.getNewSVG(),
                new Size(getWidth(), getHeight()), null, mOnUpdatedListener,
                32
        );

        // Fixed limits, the same for every view size and density.
        mMinScale = 0.7f;
        mMaxScale = 2.0f;

        return drawer;
    }

    @Override
    protected void onDrawAfterBitmapDrawn(Canvas canvas) {

    }

    @Override
    protected void onLayoutAfterInit(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    protected void releaseAfterBitmapReleased() {

    }
}
