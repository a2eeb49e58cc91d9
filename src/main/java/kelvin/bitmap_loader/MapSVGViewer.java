/*
 * Shows an SVG map through a PictureDrawer and turns touch gestures into edits of the drawer's
 * matrix. One finger pans; two fingers pan, pinch-zoom and rotate together. Every constructor runs
 * init, which builds an update listener that invalidates the view and installs the touch action.
 * After layout, createSVGWhenLayouted builds a TwoLayerSVGDrawer wired to that listener and sets
 * the scale bounds that turn on pinch zoom. Moves commit without refresh, while lifting or
 * cancelling commits a refresh so the drawer rebuilds its picture.
 */
package kelvin.bitmap_loader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import kelvin.bitmap_loader.action.PictureDrawerAction;
import kelvin.bitmap_loader.drawer.Editor;
import kelvin.bitmap_loader.drawer.OnUpdatedListener;
import kelvin.bitmap_loader.drawer.PictureDrawer;
import kelvin.bitmap_loader.drawer.TwoLayerSVGDrawer;
import kelvin.bitmap_loader.loader.svg.SVGLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.Size;

public class MapSVGViewer extends AbstractSVGViewer {

    /**
     * Only the first two pointers of an event are read, so a third finger is ignored.
     */
    private static final int mCountedPointer = 2;

    private static final int mMaxScaleInMDPI = 2;

    /**
     * Set in init to mMaxScaleInMDPI times the display density, e.g. 2 × 3.0 = 6 on a density-3
     * screen.
     */
    private float mMaxScreenScale = 0f;

    private OnUpdatedListener mOnUpdatedListener = null;

    /**
     * Stays 0, equal to mMaxScale, until createSVGWhenLayouted sets 0.7 and 2; while the two are
     * equal the touch handler skips pinch scaling.
     */
    private float mMinScale = 0f;

    private float mMaxScale = 0f;

    private void init() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float density = metrics.density;
        mMaxScreenScale = mMaxScaleInMDPI * density;

        mOnUpdatedListener = new OnUpdatedListener() {
            @Override
            public void onUpdatedInWT() {
                // postInvalidate is used here because invalidate may only run on the UI thread,
                // which is where the other callback is called.
                MapSVGViewer.this.postInvalidate();
            }

            @Override
            public void onUpdatedInCT() {
                MapSVGViewer.this.invalidate();
            }
        };

        super.setBitmapAction(new PictureDrawerAction() {

            private final float[] mReusableMidPoint = new float[2];

            private final float[] mReusablePrevMidPoint = new float[2];

            // Laid out as [x0, y0, x1, y1], with pointer i's x at index 2i and its y at 2i + 1.
            private final float[] mPointers = new float[mCountedPointer * 2];
            private final float[] mPrevPointers = new float[mCountedPointer * 2];

            // A move applies a gesture only when this count and the current count fall in the same
            // case, so adding or lifting a finger never turns stale coordinates into a jump.
            private int mPrevPointerCounter = 0;

            private final MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor = MatrixUtils
                    .createReusableMatrixExtractor();

            // Collects only the pinch scales, so its scale X is the total user zoom that gets
            // clamped; pans and rotations do not reach it.
            private Matrix mTempUserActionMatrix = new Matrix();

            @Override
            public boolean onTouch(MotionEvent event, PictureDrawer bitmapDrawer) {
                if (bitmapDrawer == null) {
                    // Without a drawer the event is left unconsumed.
                    return false;
                }
                int pointerCounter = event.getPointerCount();
                int countedPointCounter = Math.min(pointerCounter, mCountedPointer);
                for (int i = 0; i < countedPointCounter; ++i) {
                    mPointers[(i << 1)] = event.getX(i);
                    mPointers[(i << 1) + 1] = event.getY(i);
                }
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Do nothing.
                }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    Editor editor = bitmapDrawer.edit();
                    if (pointerCounter == 1 && mPrevPointerCounter == 1) {
                        // A one-finger drag moves by the change of the first pointer, e.g. from
                        // (100, 200) to (110, 195) translates by (10, -5).
                        editor.translate(mPointers[0] - mPrevPointers[0], mPointers[1]
                                - mPrevPointers[1]);
                    } else if (pointerCounter > 1 && mPrevPointerCounter > 1) { // If
                        // has
                        // more
                        // than
                        // one
                        // pointer.
                        mReusablePrevMidPoint[0] = (mPrevPointers[0] + mPrevPointers[2]) * 0.5f;
                        mReusablePrevMidPoint[1] = (mPrevPointers[1] + mPrevPointers[3]) * 0.5f;
                        mReusableMidPoint[0] = (mPointers[0] + mPointers[2]) * 0.5f;
                        mReusableMidPoint[1] = (mPointers[1] + mPointers[3]) * 0.5f;
                        // Pan by how far the midpoint moved, e.g. fingers going from (0,0),(100,0)
                        // to (20,10),(120,10) move the midpoint from (50,0) to (70,10), a
                        // translate of (20, 10).
                        editor.translate(mReusableMidPoint[0] - mReusablePrevMidPoint[0],
                                mReusableMidPoint[1] - mReusablePrevMidPoint[1]);
                        // translate的複合
                        if (mMinScale != mMaxScale) {
                            // movable scale
                            float fingerDistance = (float) Math.sqrt((mPointers[2] - mPointers[0])
                                    * (mPointers[2] - mPointers[0]) + (mPointers[3] - mPointers[1])
                                    * (mPointers[3] - mPointers[1]));
                            float prevFingerDistance = (float) Math.sqrt((mPrevPointers[2]
                                    - mPrevPointers[0])
                                    * (mPrevPointers[2] - mPrevPointers[0])
                                    + (mPrevPointers[3] - mPrevPointers[1])
                                    * (mPrevPointers[3] - mPrevPointers[1]));
                            // The zoom step is the ratio of finger distances, e.g. fingers going
                            // from 100 px apart to 150 px apart scale by 1.5.
                            float scale = fingerDistance / prevFingerDistance;

                            float postPivotX = (mReusableMidPoint[0] + mReusablePrevMidPoint[0]) * 0.5f;
                            float postPivotY = (mReusableMidPoint[1] + mReusablePrevMidPoint[1]) * 0.5f;
                            editor.scale(scale, postPivotX, postPivotY);
                            mTempUserActionMatrix.postScale(scale, scale, postPivotX, postPivotY);

                            mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                            // If the total zoom left the bounds, a corrective scale at the same
                            // pivot brings it back to the bound. For example, a total of 2.4 with
                            // mMaxScale 2 applies 2 / 2.4 ≈ 0.833. The same factor also goes into
                            // mTempUserActionMatrix so it stays in step.
                            float scaledScale = mReusableMatrixExtractor.getScaleX();
                            if (scaledScale < mMinScale) {
                                editor.scale(mMinScale / scaledScale, postPivotX, postPivotY);
                                mTempUserActionMatrix.postScale(mMinScale / scaledScale, mMinScale / scaledScale, postPivotX, postPivotY);
                            } else if (mMaxScale < scaledScale) {
                                editor.scale(mMaxScale / scaledScale, postPivotX, postPivotY);
                                mTempUserActionMatrix.postScale(mMaxScale / scaledScale, mMaxScale / scaledScale, postPivotX, postPivotY);
                            }
                        }

                        {
                            // rotatable
                            double fingerRadian = Math.atan2(mPrevPointers[1]
                                    - mReusablePrevMidPoint[1], mPrevPointers[0]
                                    - mReusablePrevMidPoint[0]);
                            // The rotation is the change in the first finger's angle around the
                            // midpoint, in degrees, applied at the previous midpoint. For example,
                            // that finger moving from due right of the midpoint to straight below
                            // it gives 90.
                            double newFingerRadian = Math.atan2(mPointers[1] - mReusableMidPoint[1],
                                    mPointers[0] - mReusableMidPoint[0]);
                            double radian = newFingerRadian - fingerRadian;
                            float degree = (float) (radian / Math.PI * 180);
                            editor.rotate(degree, mReusablePrevMidPoint[0], mReusablePrevMidPoint[1]);
                        }
                    }
                    // Committing without refresh lets the drawer update only its matrix;
                    // rebuilding the picture waits for the gesture to end.
                    editor.refresh(false).commit();
                }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Commits with refresh set and no new transform, so the drawer rebuilds its
                    // picture for the final matrix.
                    bitmapDrawer.edit().refresh(true).commit();
                }
                    break;
                }
                // After ACTION_POINTER_UP the count becomes 0, so the next move matches neither
                // case and only records where the remaining fingers are.
                mPrevPointerCounter = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : pointerCounter;
                // Only the counted pointers are copied; with one finger, the second pair in
                // mPrevPointers keeps older values.
                for (int i = 0, s = countedPointCounter * 2; i < s; ++i) {
                    mPrevPointers[i] = mPointers[i];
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

    public MapSVGViewer(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected PictureDrawer createSVGWhenLayouted(SVGLoader svgLoader, long byteCountLimit) {
        // Sizes the drawer to the view's width and height, which are only meaningful after layout,
        // and passes mOnUpdatedListener so drawer updates invalidate this view.
        PictureDrawer pictureDrawer = TwoLayerSVGDrawer.createConsideringMemory(
                byteCountLimit, svgLoader.getNewSVG(), new Size(getWidth(), getHeight()), null,
                mOnUpdatedListener, 32);
        // From here on the bounds differ, so pinch scaling in the touch handler becomes active.
        mMinScale = 0.7f;
        mMaxScale = 2f;
        return pictureDrawer;
    }

    @Override
    protected void onLayoutAfterInit(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDrawAfterBitmapDrawn(Canvas canvas) {

    }

    @Override
    public long testMemoryUsage() {
        return getPictureDrawer().testMemoryUsage();
    }

    @Override
    protected void releaseAfterBitmapReleased() {

    }

}
