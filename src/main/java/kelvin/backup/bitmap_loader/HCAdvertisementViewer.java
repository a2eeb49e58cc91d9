/*
 * Shows a bitmap picture that the user drags with one finger and pinch-zooms with two, keeps it
 * from leaving the view's edges, and reports when a zoomed picture is pushed into a corner. Each
 * constructor runs init, which fixes the zoom cap from the screen density and installs a touch
 * action through the superclass. Once the view is laid out, createBitmapWhenLayouted builds the
 * drawer, fits the picture to the view width and sets the scale range and corner rectangle that
 * the touch action reads. Each gesture step goes through one Editor and is committed, and the
 * drawer's update callbacks invalidate the view.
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
import kelvin.backup.bitmap_loader.drawer.TwoLayerBitmapDrawer;
import kelvin.backup.bitmap_loader.loader.bitmap.BitmapLoader;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.Size;

public class HCAdvertisementViewer extends AbstractBitmapViewer {

    @Override
    public long testMemoryUsage() {
        return getPictureDrawer().testMemoryUsage();
    }

    /**
     * At most this many pointers are read from each event, so a pinch always uses the first two
     * fingers and any others are ignored.
     */
    private static final int mCountedPointer = 2;
    /**
     * Zoom cap before density; init multiplies it by the display density, so with density 2.0 the
     * cap is 4 × 2.0 = 8.
     */
    private static final int mMaxScaleInMDPI = 4;
    /**
     * mMinScale and mMaxScale bound the user matrix's scale during pinch, mFullScreenScale fits
     * the picture to the view width, and mMaxScreenScale is the density-adjusted cap.
     */
    private float mMinScale, mMaxScreenScale, mMaxScale, mFullScreenScale;
    private OnUpdatedListener mOnUpdatedListener;
    /**
     * Picture bounds as left, top, right, bottom in image pixels, and the same corners after
     * mapping through the user matrix; both arrays are created in createBitmapWhenLayouted, which
     * the MOVE handling relies on.
     */
    private float[] mMapCorner, mMapCornerInScreen;

    private OnTouchCornerListener mOnTouchCornerListener;

    /**
     * Writes the same field as setTouchCornerListener; passing null turns corner callbacks off.
     */
    public void setOnTouchCornerListener(OnTouchCornerListener onTouchCornerListener) {
        mOnTouchCornerListener = onTouchCornerListener;
    }

    @Override
    public void setBitmapAction(PictureDrawerAction bitmapAction) {
        // Always throws, so callers cannot replace the touch action that init installs through the
        // superclass method.
        throw new UnsupportedOperationException();
    }

    private void init() {
        mMaxScreenScale = mMaxScaleInMDPI * getContext().getResources().getDisplayMetrics().density;
        // onUpdatedInWT uses postInvalidate, which Android allows from any thread, while
        // onUpdatedInCT calls invalidate, which must run on the UI thread.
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
            // Flat x,y pairs for the first two pointers of this event and the previous one; after
            // a one-finger event the second previous pair may be stale, which is why the pinch
            // branch also requires two previous pointers.
            private final float[] mPointers = new float[2 * mCountedPointer];
            private final float[] mPrevPointers = new float[2 * mCountedPointer];
            private int mPointerCounter, mPrevPointerCounter = 0;
            private final MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor = MatrixUtils.createReusableMatrixExtractor();
            // Loaded from the drawer at each MOVE, then every translate or scale sent through the
            // two helpers below is appended too, so the scale and corner checks see the step
            // before it is committed.
            private final Matrix mTempUserActionMatrix = new Matrix();

            private void translateWithUserAction(Editor editor, float dx, float dy) {
                editor.translate(dx, dy);
                mTempUserActionMatrix.postTranslate(dx, dy);
            }

            private void scaleWithUserAction(Editor editor, float sx, float px, float py) {
                editor.scale(sx, px, py);
                mTempUserActionMatrix.postScale(sx, sx, px, py);
            }

            @Override
            public boolean onTouch(MotionEvent event, PictureDrawer editable) {
                if (editable == null) {
                    return false;
                }
                mPointerCounter = event.getPointerCount();
                final int countFetch = Math.min(mPointerCounter, mCountedPointer);
                for (int index = 0; index < countFetch; ++index) {
                    mPointers[2 * index] = event.getX(index);
                    mPointers[2 * index + 1] = event.getY(index);
                }
                boolean topEdge, bottomEdge, leftEdge, rightEdge;
                // Only MOVE edits the picture; DOWN and POINTER_DOWN reach only the bookkeeping
                // below, so the first MOVE after them measures from where the finger touched.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        editable.getActionMatrix(mTempUserActionMatrix);
                        Editor editor = editable.edit();
                        if (mPointerCounter == 1 && mPrevPointerCounter == 1) {
                            // One finger now and before: move by the finger's displacement, e.g.
                            // from (200,300) to (210,290) gives dx 10, dy -10.
                            translateWithUserAction(editor, mPointers[0] - mPrevPointers[0],
                                    mPointers[1] - mPrevPointers[1]);
                        } else if (mPointerCounter > 1 && mPrevPointerCounter > 1) {
                            mReusablePrevMidPoint[0] = (mPrevPointers[0] + mPrevPointers[2]) * 0.5f;
                            mReusablePrevMidPoint[1] = (mPrevPointers[1] + mPrevPointers[3]) * 0.5f;
                            mReusableMidPoint[0] = (mPointers[0] + mPointers[2]) * 0.5f;
                            mReusableMidPoint[1] = (mPointers[1] + mPointers[3]) * 0.5f;

                            // Pan by how far the two-finger midpoint moved, so a two-finger drag
                            // without spreading still moves the picture.
                            translateWithUserAction(editor,
                                    mReusableMidPoint[0] - mReusablePrevMidPoint[0],
                                    mReusableMidPoint[1] - mReusablePrevMidPoint[1]);
                            // Equal limits mean fitting the width already meets the density cap,
                            // so pinch zoom is off and only panning applies.
                            if (mMinScale != mMaxScale) {
                                // Ratio of current to previous finger distance from squared
                                // lengths: fingers 100 px apart moving to 120 px give sqrt(14400 /
                                // 10000) = 1.2.
                                final double zoomAmount = Math.sqrt(
                                        ((mPointers[2] - mPointers[0]) * (mPointers[2] - mPointers[0]) +
                                                (mPointers[3] - mPointers[1]) * (mPointers[3] - mPointers[1]))
                                                /
                                                ((mPrevPointers[2] - mPrevPointers[0]) * (mPrevPointers[2] - mPrevPointers[0]) +
                                                        (mPrevPointers[3] - mPrevPointers[1]) * (mPrevPointers[3] - mPrevPointers[1])));
                                final float px = (mReusableMidPoint[0] + mReusablePrevMidPoint[0]) * 0.5f;
                                final float py = (mReusableMidPoint[1] + mReusablePrevMidPoint[1]) * 0.5f;
                                scaleWithUserAction(editor, (float) zoomAmount, px, py);

                                mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                                float scale = mReusableMatrixExtractor.getScaleX();
                                // Overshoot is undone by the factor that lands on the limit: with
                                // min 2.0 and a resulting scale of 1.6, a further 2.0 / 1.6 = 1.25
                                // brings it back to 2.0 about the same pivot.
                                if (scale < mMinScale) {
                                    scaleWithUserAction(editor, mMinScale / scale, px, py);
                                } else if (scale > mMaxScale) {
                                    scaleWithUserAction(editor, mMaxScale / scale, px, py);
                                }
                            }
                        }

                        // Read after any clamp; this scale drives the corner threshold, and the
                        // mapped corners drive the edge correction.
                        mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                        float scale = mReusableMatrixExtractor.getScaleX();
                        MatrixUtils.mapToScreenPoint(mMapCorner, mMapCornerInScreen, mTempUserActionMatrix);
                        // Pull the picture back so that it does not leave the view's edges
                        leftEdge = false;
                        rightEdge = false;
                        topEdge = false;
                        bottomEdge = false;
                        // Indices 0 and 2 are the picture's left and right edges on screen, 1 and
                        // 3 its top and bottom; a left edge inside the view is shifted back to x =
                        // 0, a right edge inside the view out to the view width.
                        if (mMapCornerInScreen[0] > 0) {
                            editor.translate(-mMapCornerInScreen[0], 0);
                            leftEdge = true;
                        }
                        if (mMapCornerInScreen[2] < getWidth()) {
                            editor.translate(getWidth() - mMapCornerInScreen[2], 0);
                            rightEdge = true;
                        }
                        // A picture taller than the view is pulled so no gap opens at top or
                        // bottom; a shorter one is pinned with its top at y = 0, e.g. a 500 px
                        // picture whose top sits at 100 in an 800 px view moves up by 100, and
                        // both vertical flags may then be set.
                        if (mMapCornerInScreen[3] - mMapCornerInScreen[1] > getHeight()) {
                            if (mMapCornerInScreen[1] > 0) {
                                editor.translate(0, -mMapCornerInScreen[1]);
                                topEdge = true;
                            } else if (mMapCornerInScreen[3] < getHeight()) {
                                editor.translate(0, getHeight() - mMapCornerInScreen[3]);
                                bottomEdge = true;
                            }
                        } else {
                            if (mMapCornerInScreen[1] > 0) {
                                topEdge = true;
                            }
                            if (mMapCornerInScreen[3] < getHeight()) {
                                bottomEdge = true;
                            }
                            if (mMapCornerInScreen[1] > 0 || mMapCornerInScreen[3] < getHeight()) {
                                editor.translate(0, -mMapCornerInScreen[1]);
                            }
                        }
                        if (mOnTouchCornerListener != null) {
                            // Corners need a scale more than 30% of the way from min to max: with
                            // min 1.0 and max 4.0 the threshold is 0.7 + 1.2 = 1.9; below it only
                            // onLeaveCorner is sent.
                            if (scale > mMinScale * 0.7f + mMaxScale * 0.3f) {
                                if (rightEdge && topEdge) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.RIGHT_TOP);
                                }
                                if (rightEdge && bottomEdge) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.RIGHT_BOTTM);
                                }
                                if (leftEdge && topEdge) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.LEFT_TOP);
                                }
                                if (leftEdge && bottomEdge) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.LEFT_BOTTM);
                                }
                                // Leave fires when no horizontal or no vertical edge was hit, so
                                // it never coincides with a corner, which needs one of each.
                                if (!leftEdge && !rightEdge || (!topEdge && !bottomEdge)) {
                                    mOnTouchCornerListener.onLeaveCorner();
                                }
                            } else {
                                mOnTouchCornerListener.onLeaveCorner();
                            }
                        }
                        // The edge corrections share this commit with the gesture step.
                        editor.refresh(false).commit();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        editable.edit().refresh(true).commit();
                        break;
                }
                // After POINTER_UP the remaining pointers may change index, so the count is zeroed
                // and the next MOVE matches neither branch, restarting from the positions stored
                // below instead of jumping.
                mPrevPointerCounter = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : mPointerCounter;
                // Only the pairs read from this event are copied.
                for (int index = 0; index < 2 * countFetch; ++index) {
                    mPrevPointers[index] = mPointers[index];
                }

                return true;
            }
        });
    }

    /**
     * Each constructor runs init after super, so the zoom cap, redraw listener and touch action
     * exist before the first layout or touch.
     */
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

    public HCAdvertisementViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setTouchCornerListener(OnTouchCornerListener touchCornerListener) {
        mOnTouchCornerListener = touchCornerListener;
    }

    @Override
    protected void onLayoutAfterInit(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    protected void onDrawAfterBitmapDrawn(Canvas canvas) {

    }

    @Override
    protected void releaseAfterBitmapReleased() {

    }

    /**
     * Runs once the view has a size, as the mapping and width fit below use getWidth and
     * getHeight.
     */
    @Override
    protected PictureDrawer createBitmapWhenLayouted(BitmapLoader bitmapLoader, long memoryLimit) {
        PictureDrawer drawer = TwoLayerBitmapDrawer.createConsideringMemory(
                memoryLimit,
                bitmapLoader, new Size(getWidth(), getHeight()), mOnUpdatedListener,
                false,
                null,
                32
        );

        Size originalSize = bitmapLoader.getBitmapSize();
        mMapCorner = new float[]{
                0, 0,
                originalSize.width, originalSize.height
        };

        mMapCornerInScreen = new float[4];
        // The cast comes before the division, so this divides as float: a 540 px wide picture in a
        // 1080 px view gives 2.0, and scaling about (0,0) keeps its top-left corner at the view's
        // origin.
        mFullScreenScale = (float) getWidth() / originalSize.width;
        final Editor editor = drawer.edit();
        editor.scale(mFullScreenScale, /*px = */0, /*py = */0);
        editor.refresh(true).commit();

        // If fitting the width already reaches the cap, both limits equal the fit scale and pinch
        // zoom is disabled; otherwise the range runs from fit-to-width up to the cap, e.g. 2.0 to
        // 8.0.
        if (mFullScreenScale >= mMaxScreenScale) {
            mMaxScale = mMinScale = mFullScreenScale;
        } else {
            mMinScale = mFullScreenScale;
            mMaxScale = mMaxScreenScale;
        }

        return drawer;
    }

    /**
     * onTouchCorner can fire for two corners in one move when both horizontal or both vertical
     * edges are flagged.
     */
    public interface OnTouchCornerListener {
        void onTouchCorner(CornerType cornerType);

        void onLeaveCorner();
    }

    public enum CornerType {
        LEFT_TOP,
        LEFT_BOTTM,
        RIGHT_TOP,
        RIGHT_BOTTM
    }


}
