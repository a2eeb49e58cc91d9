/*
 * Bitmap viewer that fits a picture to the view width and lets the user drag it with one finger
 * and pinch-zoom it with two, without gaps at the left and right sides. Each build creates a
 * two-layer drawer for the view size, scales it to the fit scale, and sets zoom bounds from that
 * fit up to a cap based on display density. The fixed touch action reloads the drawer's action
 * matrix on each move, applies the gesture and then the edge clamps through one editor, and
 * commits. It also tells an optional listener when a zoomed picture rests against two edges.
 */
package kelvin.bitmap_loader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kelvin.bitmap_loader.action.PictureDrawerAction;
import kelvin.bitmap_loader.drawer.Editor;
import kelvin.bitmap_loader.drawer.OnUpdatedListener;
import kelvin.bitmap_loader.drawer.PictureDrawer;
import kelvin.bitmap_loader.drawer.TwoLayerBitmapDrawer;
import kelvin.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.Size;

public class HCAdvertisementViewer extends AbstractBitmapViewer {

    public HCAdvertisementViewer(Context context) {
        super(context);
        init();
    }

    public HCAdvertisementViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HCAdvertisementViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HCAdvertisementViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * mFullScreenScale makes the bitmap width equal the view width, and mMaxScreenScale is the
     * density-scaled cap. mMinScale and mMaxScale bound the pinch zoom and set the corner
     * threshold. They are equal when the fit already reaches the cap.
     */
    private float mFullScreenScale, mMaxScreenScale, mMinScale, mMaxScale;

    /**
     * Bitmap top-left and bottom-right corners as x, y, x, y in bitmap pixels, plus their
     * positions after MatrixUtils.mapToScreenPoint with the pending matrix. Indexes 0 and 2 are
     * read as the left and right edges, and 1 and 3 as the top and bottom.
     */
    private float[] mMapCorner, mMapCornerInScreen;

    private OnUpdatedListener mOnUpdatedListener;

    private OnTouchCornerListener mOnTouchCornerListener;

    private void init() {
        // Example: at display density 2 the cap is 2 × 4 = 8.
        mMaxScreenScale = getContext().getResources().getDisplayMetrics().density * mMaxScaleInMDPI;
        mOnUpdatedListener = new OnUpdatedListener() {
            // postInvalidate can be called off the UI thread, while invalidate must run on it.
            @Override
            public void onUpdatedInWT() {
                postInvalidate();
            }

            @Override
            public void onUpdatedInCT() {
                invalidate();
            }
        };

        // Set through super because this class's setBitmapAction override always throws, which
        // keeps this action fixed.
        super.setBitmapAction(new PictureDrawerAction() {

            /**
             * Pointer coordinates of the current event, x followed by y for each counted pointer.
             */
            private final float[] mPointers = new float[mCountedPointer * 2];

            /**
             * Pointer coordinates of the previous event, x followed by y for each counted pointer.
             */
            private final float[] mPrevPointers = new float[mCountedPointer * 2];

            /**
             * The index of the x for middle-point, followed by the index of the y.
             */
            private final float[] mMidPoint = new float[2];

            /**
             * The previous middle-point, x followed by y.
             */
            private final float[] mPrevMidPoint = new float[2];

            private int mPrevPointerCount = 0;

            private final MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();

            // Loaded from the drawer's action matrix on each move and updated with each translate
            // and scale made through translateWithUserAction/scaleWithUserAction; the edge clamps
            // go to the editor only. This lets the scale and corner checks see the pending
            // transform before commit.
            private final Matrix mTempUserActionMatrix = new Matrix();

            private void translateWithUserAction(Editor editor, float dx, float dy) {
                editor.translate(dx, dy);
                mTempUserActionMatrix.postTranslate(dx, dy);
            }

            private void scaleWithUserAction(Editor editor, float s, float px, float py) {
                editor.scale(s, px, py);
                mTempUserActionMatrix.postScale(s, s, px, py);
            }

            @Override
            public boolean onTouch(MotionEvent event, PictureDrawer pictureDrawer) {
                // With no drawer there is nothing to move, so false hands the event back to View.
                if (pictureDrawer == null) return false;

                final int pointerCount = event.getPointerCount();
                // Only the first two pointers are stored. pointerCount keeps the full count that
                // tells a drag from a pinch.
                final int countedPointer = Math.min(pointerCount, mCountedPointer);
                for (int i = 0; i < countedPointer; i++) {
                    mPointers[i * 2 + 0] = event.getX(i);
                    mPointers[i * 2 + 1] = event.getY(i);
                }

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lift and cancel change no transform. They only commit refresh(true),
                        // where moves commit refresh(false).
                        Editor editor = pictureDrawer.edit();
                        editor.refresh(true).commit();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        pictureDrawer.getActionMatrix(mTempUserActionMatrix);
                        editor = pictureDrawer.edit();
                        // This is a drag event
                        if (pointerCount == 1 && mPrevPointerCount == 1) {
                            // Example: a previous pointer at (100, 50) and a current one at (110,
                            // 45) give a translate of (10, -5).
                            final float dx = mPointers[0] - mPrevPointers[0];
                            final float dy = mPointers[1] - mPrevPointers[1];

                            translateWithUserAction(editor, dx, dy);
                        }
                        // This is a scale event
                        else if (pointerCount > 1 && mPrevPointerCount > 1) {
                            // Set midPoint of previous.
                            mPrevMidPoint[0] = (mPrevPointers[0] + mPrevPointers[2]) * 0.5f;
                            mPrevMidPoint[1] = (mPrevPointers[1] + mPrevPointers[3]) * 0.5f;

                            // Set midPoint.
                            mMidPoint[0] = (mPointers[0] + mPointers[2]) * 0.5f;
                            mMidPoint[1] = (mPointers[1] + mPointers[3]) * 0.5f;

                            // Drag
                            final float dx = mMidPoint[0] - mPrevMidPoint[0];
                            final float dy = mMidPoint[1] - mPrevMidPoint[1];
                            // Moving the midpoint pans the picture, so two fingers that move
                            // together drag it.
                            translateWithUserAction(editor, dx, dy);

                            // scale
                            if (mMinScale != mMaxScale) {
                                // Reached only when the bounds differ; with equal bounds a pinch
                                // only pans.
                                float spanX = mPointers[2] - mPointers[0];
                                float spanY = mPointers[3] - mPointers[1];
                                float fingerDistance = (float) Math.sqrt(spanX * spanX + spanY * spanY);

                                float prevSpanX = mPrevPointers[2] - mPrevPointers[0];
                                float prevSpanY = mPrevPointers[3] - mPrevPointers[1];
                                float prevFingerDistance = (float) Math.sqrt(prevSpanX * prevSpanX + prevSpanY * prevSpanY);

                                // The zoom factor is the ratio of the new finger span to the old
                                // one, applied about the average of the two midpoints. Example:
                                // spans of 200 px and then 250 px give s = 1.25.
                                final float s = fingerDistance / prevFingerDistance;
                                final float px = (mMidPoint[0] + mPrevMidPoint[0]) * 0.5f;
                                final float py = (mMidPoint[1] + mPrevMidPoint[1]) * 0.5f;
                                scaleWithUserAction(editor, s, px, py);

                                // The total scale is read back from the pending matrix, and a
                                // second scale about the same pivot brings it back inside the
                                // bounds. Example: bounds 1 to 8 and a scale of 10 give a factor
                                // of 0.8, ending at 8.
                                mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                                float scale = mReusableMatrixExtractor.getScaleX();
                                if (scale < mMinScale) {
                                    scaleWithUserAction(editor, mMinScale / scale, px, py);
                                } else if (scale > mMaxScale) {
                                    scaleWithUserAction(editor, mMaxScale / scale, px, py);
                                }
                            }
                        }

                        // Runs on every move, including moves that neither drag nor pinch, so the
                        // clamps and the corner test see the current pending transform.
                        mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                        float scale = mReusableMatrixExtractor.getScaleX();

                        MatrixUtils.mapToScreenPoint(mMapCorner, mMapCornerInScreen, mTempUserActionMatrix);

                        boolean isLeft = false, isRight = false, isTop = false, isBottom = false;
                        // The clamps go to the editor only, so the mapped corners keep their
                        // unclamped values for the flags below. Example: a left edge at 30 px
                        // gives translate(-30, 0) and sets isLeft.
                        if (mMapCornerInScreen[0] > 0) {
                            editor.translate(-mMapCornerInScreen[0], 0);
                            isLeft = true;
                        }
                        if (mMapCornerInScreen[2] < getWidth()) {
                            editor.translate(getWidth() - mMapCornerInScreen[2], 0);
                            isRight = true;
                        }
                        // A picture taller than the view is clamped at its top or bottom, like the
                        // sides. One that fits in height has any gap flagged and is moved so its
                        // top sits at 0.
                        if (mMapCornerInScreen[3] - mMapCornerInScreen[1] > getHeight()) {
                            if (mMapCornerInScreen[1] > 0) {
                                editor.translate(0, -mMapCornerInScreen[1]);
                                isTop = true;
                            } else if (mMapCornerInScreen[3] < getHeight()) {
                                editor.translate(0, getHeight() - mMapCornerInScreen[3]);
                                isBottom = true;
                            }
                        } else {
                            if (mMapCornerInScreen[1] > 0) {
                                isTop = true;
                            }
                            if (mMapCornerInScreen[3] < getHeight()) {
                                isBottom = true;
                            }
                            if (mMapCornerInScreen[1] > 0 || mMapCornerInScreen[3] < getHeight()) {
                                editor.translate(0, -mMapCornerInScreen[1]);
                            }
                        }
                        if (mOnTouchCornerListener != null) {
                            // Corners count only past 30% of the way from mMinScale to mMaxScale.
                            // Example: bounds 1 and 8 give 0.7 + 2.4 = 3.1.
                            if (scale > mMinScale * 0.7f + mMaxScale * 0.3f) {
                                // Each pair of flagged edges reports its own corner, so one move
                                // can report two corners when the picture fits in height.
                                if (isRight && isTop)
                                    mOnTouchCornerListener.onTouchCorner(CornerType.RIGHT_TOP);
                                if (isRight && isBottom)
                                    mOnTouchCornerListener.onTouchCorner(CornerType.RIGHT_BOTTM);
                                if (isLeft && isTop)
                                    mOnTouchCornerListener.onTouchCorner(CornerType.LEFT_TOP);
                                if (isLeft && isBottom)
                                    mOnTouchCornerListener.onTouchCorner(CornerType.LEFT_BOTTM);

                                // Fires on every such move that is away from a corner, not once
                                // per leave.
                                if ((!isLeft && !isRight) || (!isTop && !isBottom)) {
                                    mOnTouchCornerListener.onLeaveCorner();
                                }
                            } else {
                                mOnTouchCornerListener.onLeaveCorner();
                            }
                        }
                        editor.refresh(false).commit();
                        break;
                }
                // ACTION_POINTER_UP stores 0, so the first move after a finger lifts neither drags
                // nor pinches with mismatched pointer positions.
                mPrevPointerCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : pointerCount;
                // Only the counted pointers are copied. The pinch branch reads the second slot
                // only when both events had two pointers.
                for (int i = 0; i < countedPointer * 2; i++) {
                    mPrevPointers[i] = mPointers[i];
                }
                return true;
            }
        });
    }

    public void setOnTouchCornerListener(OnTouchCornerListener onTouchCornerListener) {
        this.mOnTouchCornerListener = onTouchCornerListener;
    }

    public void setTouchCornerListener(OnTouchCornerListener onTouchCornerListener) {
        this.mOnTouchCornerListener = onTouchCornerListener;
    }

    /**
     * Always throws, so the gesture action set in init cannot be replaced.
     */
    @Override
    public void setBitmapAction(PictureDrawerAction pictureDrawerAction) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected PictureDrawer createBitmapWhenLayouted(BitmapLoader bitmapLoader, long maxAllowedMemory) {
        // Called only after layout, so getWidth and getHeight give the real view size for the
        // drawer.
        PictureDrawer pictureDrawer = TwoLayerBitmapDrawer.createConsideringMemory(maxAllowedMemory,
                bitmapLoader, new Size(getWidth(), getHeight()), mOnUpdatedListener, false, null, 32);

        Size size = bitmapLoader.getBitmapSize();
        // Left-top and right-bottom corners of the bitmap.
        mMapCorner = new float[]{0,          0,
                                 size.width, size.height};
        mMapCornerInScreen = new float[mMapCorner.length];
        // The fit uses widths only: a 500 px wide bitmap in a 1000 px view gives 2.0. The scaled
        // height may be taller or shorter than the view, and the vertical clamp handles each case.
        mFullScreenScale = (float) getWidth() / size.width;

        Editor editor = pictureDrawer.edit();
        // Scaling about (0, 0) keeps the picture's top-left corner at the view origin.
        editor.scale(mFullScreenScale, 0, 0);
        editor.refresh(true).commit();

        // A fit at or above the cap makes both bounds equal, which turns off pinch zoom. Example:
        // a fit of 10 with a cap of 8 sets both bounds to 10.
        if (mFullScreenScale >= mMaxScreenScale) {
            mMaxScale = mMinScale = mFullScreenScale;
        } else {
            mMinScale = mFullScreenScale;
            mMaxScale = mMaxScreenScale;
        }

        return pictureDrawer;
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

    @Override
    public long testMemoryUsage() {
        // Needs a built drawer, which exists only after a layout with a loader and before release.
        return getPictureDrawer().testMemoryUsage();
    }

    public interface OnTouchCornerListener {
        void onTouchCorner(CornerType type);

        void onLeaveCorner();
    }

    public enum CornerType {
        LEFT_TOP, LEFT_BOTTM, RIGHT_TOP, RIGHT_BOTTM
    }

    /**
     * Zoom cap at mdpi, which init multiplies by the display density.
     */
    private static final int mMaxScaleInMDPI = 4;

    /**
     * Number of tracked pointers, which sizes the pointer arrays.
     */
    private static final int mCountedPointer = 2;

}
