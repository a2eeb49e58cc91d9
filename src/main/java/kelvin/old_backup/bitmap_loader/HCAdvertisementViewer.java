/*
 * Full-width bitmap viewer that supports one-finger panning and two-finger pinch zoom, and keeps
 * the image edges pinned to the view. When a drawer is created, the image is scaled so that its
 * width fills the view, and that scale becomes the minimum zoom. The maximum is a fixed multiple
 * of screen density, and if the fit scale already reaches that maximum, zooming is disabled. On
 * each move, the touch handler reloads the drawer's current action matrix, copies every pan and
 * zoom step onto that local matrix, and uses the result to clamp the scale and the edges. It then
 * reports to an optional listener which corners the image has reached.
 */
package kelvin.old_backup.bitmap_loader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kelvin.old_backup.bitmap_loader.action.BitmapAction;
import kelvin.old_backup.bitmap_loader.drawer.BitmapDrawer;
import kelvin.old_backup.bitmap_loader.drawer.OnUpdatedListener;
import kelvin.old_backup.bitmap_loader.drawer.TwoLayerBitmapDrawer;
import kelvin.old_backup.bitmap_loader.loader.BitmapLoaderInterface;

import brabenia.wherami.common.utils.MatrixUtils;
import brabenia.wherami.dataapi.utils.Size;

public class HCAdvertisementViewer extends AbstractBitmapViewer {

    /**
     * Only the first two pointers are read, so each coordinate buffer holds two x,y pairs.
     */
    private static final int mCountedPointer = 2;

    public enum CornerType {
        LEFT_TOP,
        LEFT_BOTTM,
        RIGHT_TOP,
        RIGHT_BOTTM
    }

    public interface OnTouchCornerListener {
        public void onTouchCorner(CornerType type);

        public void onLeaveCorner();
    }

    private float mFullScreenScale;

    /**
     * The zoom cap in density-independent terms: at density 2 the cap is 4 × 2 = 8.
     */
    private static final int mMaxScaleInMDPI = 4;

    private float mMaxScreenScale;

    private float mMinScale;

    private float mMaxScale;

    /**
     * Bitmap bounds as left, top, right and bottom in bitmap coordinates, rebuilt each time a
     * drawer is created.
     */
    private float[] mMapCorner;

    /**
     * The same bounds after mapping through the action matrix, read as screen left x, top y, right
     * x and bottom y.
     */
    private float[] mMapCornerInScreen;

    private OnTouchCornerListener mOnTouchCornerListener;

    private OnUpdatedListener mOnUpdatedListener;

    public void setOnTouchCornerListener(final OnTouchCornerListener listener) {
        mOnTouchCornerListener = listener;
    }

    private void init() {
        mMaxScreenScale = mMaxScaleInMDPI * getContext().getResources().getDisplayMetrics().density;
        // The WT callback uses postInvalidate, which may be called off the UI thread, while the CT
        // callback uses invalidate, which must run on the UI thread.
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
        // The action keeps the previous event's pointer positions and count, so each move is
        // handled as a delta from the last event.
        setBitmapAction(new BitmapAction() {

            private final float[] mReusableMidPoint = new float[(2)];

            private final float[] mReusablePrevMidPoint = new float[(2)];

            private final float[] mPointers = new float[(mCountedPointer * 2)];

            private final float[] mPrevPointers = new float[(mCountedPointer * 2)];

            private int mPrevPointerCounter = 0;

            private final MatrixUtils.ReusableMatrixExtractor mReusableMatrixExtractor = MatrixUtils
                    .createReusableMatrixExtractor();

            // Reloaded from the drawer at the start of each move. The two helpers below add every
            // editor step to it as well, so the scale and edges can be predicted before commit.
            private final Matrix mTempUserActionMatrix = new Matrix();

            private void translateWithUserAction(final BitmapDrawer.Editor editor,
                    final float tX, final float tY) {
                editor.translate(tX, tY);
                mTempUserActionMatrix.postTranslate(tX, tY);
            }

            private void scaleWithUserAction(final BitmapDrawer.Editor editor,
                    final float scale, final float px, final float py) {
                editor.scale(scale, px, py);
                mTempUserActionMatrix.postScale(scale, scale, px, py);
            }

            @Override
            public boolean onTouch(final MotionEvent event, final BitmapDrawer bitmapDrawer) {
                // Before layout or after release there is no drawer, so the event is declined and
                // falls back to default View handling.
                if (bitmapDrawer == null) {
                    return false;
                }
                final int pointerCounter = event.getPointerCount();
                final int usePointerCounter = Math.min(pointerCounter, mCountedPointer);
                for (int i = 0; i < usePointerCounter; ++i) {
                    mPointers[(i * 2)] = event.getX(i);
                    mPointers[(i * 2 + 1)] = event.getY(i);
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Lifting the last finger or cancelling commits a refresh(true), while
                        // moves commit with refresh(false).
                        bitmapDrawer.edit().refresh(true).commit();
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // ignored
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        bitmapDrawer.getUsingActionMatrix(mTempUserActionMatrix);
                        final BitmapDrawer.Editor editor = bitmapDrawer.edit();
                        // Panning needs one finger both now and in the previous event. A change in
                        // finger count only updates the baseline, so the image does not jump.
                        if (pointerCounter == 1 && mPrevPointerCounter == 1) {
                            translateWithUserAction(editor, mPointers[(0)] - mPrevPointers[(0)],
                                    mPointers[(1)] - mPrevPointers[(1)]);
                        } else if (pointerCounter > 1 && mPrevPointerCounter > 1) {
                            // A two-finger move pans by the shift of the midpoint between the
                            // fingers.
                            mReusablePrevMidPoint[(0)] = (mPrevPointers[(0)] + mPrevPointers[(2)]) * 0.5f;
                            mReusablePrevMidPoint[(1)] = (mPrevPointers[(1)] + mPrevPointers[(3)]) * 0.5f;
                            mReusableMidPoint[(0)] = (mPointers[(0)] + mPointers[(2)]) * 0.5f;
                            mReusableMidPoint[(1)] = (mPointers[(1)] + mPointers[(3)]) * 0.5f;
                            translateWithUserAction(editor, mReusableMidPoint[(0)] - mReusablePrevMidPoint[(0)],
                                    mReusableMidPoint[(1)] - mReusablePrevMidPoint[(1)]);
                            // When the fit scale already reached the cap, min equals max and
                            // pinching does nothing.
                            if (mMinScale != mMaxScale) {
                                final float thisDistSq = (mPointers[(2)] - mPointers[(0)])
                                                * (mPointers[(2)] - mPointers[(0)])
                                                + (mPointers[(3)] - mPointers[(1)])
                                                        * (mPointers[(3)] - mPointers[(1)]);
                                final float prevDistSq = (mPrevPointers[(2)] - mPrevPointers[(0)])
                                                * (mPrevPointers[(2)] - mPrevPointers[(0)])
                                                + (mPrevPointers[(3)] - mPrevPointers[(1)])
                                                        * (mPrevPointers[(3)] - mPrevPointers[(1)]);
                                // The factor is the ratio of finger distances, for example 100 px
                                // apart before and 120 px now gives 1.2.
                                final float changedScale = (float)Math.sqrt(thisDistSq / prevDistSq);
                                // The pivot is halfway between the old and new midpoints.
                                final float px = (mReusableMidPoint[(0)] + mReusablePrevMidPoint[(0)]) * 0.5f;
                                final float py = (mReusableMidPoint[(1)] + mReusablePrevMidPoint[(1)]) * 0.5f;
                                scaleWithUserAction(editor, changedScale, px, py);
                                mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                                final float curScale = mReusableMatrixExtractor.getScaleX();
                                // The applied factor is corrected back to the limit, for example a
                                // max of 8 and a predicted scale of 9.6 gives a further 8 / 9.6 ≈
                                // 0.83, pivoted on the same point.
                                if (curScale < mMinScale) {
                                    scaleWithUserAction(editor, mMinScale / curScale, px, py);
                                } else if (curScale > mMaxScale) {
                                    scaleWithUserAction(editor, mMaxScale / curScale, px, py);
                                }
                            }
                        }
                        // The scale is read for every move, including single-finger pans, because
                        // the corner check below depends on it.
                        float curScale; {
                            mReusableMatrixExtractor.setMatrix(mTempUserActionMatrix);
                            curScale = mReusableMatrixExtractor.getScaleX();
                        }
                        // The edge corrections below go only to the editor. The local matrix is
                        // not updated, because it is reloaded from the drawer at the next move.
                        MatrixUtils.mapToScreenPoint(mMapCorner, mMapCornerInScreen, mTempUserActionMatrix);
                        boolean hasLeftCorner = false;
                        // Because the scale never drops below the full-width fit, the mapped width
                        // is not narrower than the view. A gap on the left is closed by shifting
                        // left, and a gap on the right by shifting right.
                        if (mMapCornerInScreen[(0)] > 0) {
                            editor.translate(-mMapCornerInScreen[(0)], 0);
                            hasLeftCorner = true;
                        }
                        boolean hasRightCorner = false;
                        if (mMapCornerInScreen[(2)] < getWidth()) {
                            editor.translate(getWidth() - mMapCornerInScreen[(2)], 0);
                            hasRightCorner = true;
                        }
                        boolean hasTopCorner = false;
                        boolean hasBottomCorner = false;
                        // An image taller than the view is clamped to whichever vertical edge has
                        // a gap.
                        if (mMapCornerInScreen[(3)] - mMapCornerInScreen[(1)] > getHeight()) {
                            if (mMapCornerInScreen[(1)] > 0) {
                                editor.translate(0, -mMapCornerInScreen[(1)]);
                                hasTopCorner = true;
                            } else if (mMapCornerInScreen[(3)] < getHeight()) {
                                editor.translate(0, getHeight() - mMapCornerInScreen[(3)]);
                                hasBottomCorner = true;
                            }
                        } else {
                            // An image shorter than the view must leave a gap at the top, the
                            // bottom or both, so the translate below always pins its top to y = 0.
                            // Either gap still counts as a touched corner.
                            if (mMapCornerInScreen[(1)] > 0) {
                                hasTopCorner = true;
                            }
                            if (mMapCornerInScreen[(3)] < getHeight()) {
                                hasBottomCorner = true;
                            }
                            if (mMapCornerInScreen[(1)] > 0 || mMapCornerInScreen[(3)] < getHeight()) {
                                editor.translate(0, -mMapCornerInScreen[(1)]);
                            }
                        }
                        if (mOnTouchCornerListener != null) {
                            // Corners are reported only when zoomed past 30% of the way from min
                            // to max, for example min 2 and max 8 give a threshold of 3.8. With a
                            // fixed scale, curScale sits at that threshold and the leave callback
                            // is sent instead.
                            if (curScale > (mMinScale * 0.7f + mMaxScale * 0.3f)) {
                                if (hasRightCorner && hasTopCorner) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.RIGHT_TOP);
                                }
                                if (hasRightCorner && hasBottomCorner) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.RIGHT_BOTTM);
                                }
                                if (hasLeftCorner && hasTopCorner) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.LEFT_TOP);
                                }
                                if (hasLeftCorner && hasBottomCorner) {
                                    mOnTouchCornerListener.onTouchCorner(CornerType.LEFT_BOTTM);
                                }
                                // Several corner callbacks can fire in the same move, and the
                                // leave callback fires when no horizontal or no vertical edge has
                                // been reached.
                                if ((!hasLeftCorner && !hasRightCorner) || (!hasTopCorner && !hasBottomCorner)) {
                                    mOnTouchCornerListener.onLeaveCorner();
                                }
                            } else {
                                mOnTouchCornerListener.onLeaveCorner();
                            }
                        }
                        editor.refresh(false).commit();
                        break;
                    }
                }
                // Saved for every action, including ignored ones, as the base for the next move.
                // A lifted finger can shift the pointer indices, so the next move only records.
                mPrevPointerCounter = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : pointerCounter;
                for (int i = 0, size = usePointerCounter * 2; i < size; ++i) {
                    mPrevPointers[(i)] = mPointers[(i)];
                }
                // Every event is consumed, including ACTION_DOWN, which only records the baseline
                // for the next move.
                return true;
            }
        });
    }

    public HCAdvertisementViewer(final Context context) {
        super(context);
        init();
    }

    public HCAdvertisementViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HCAdvertisementViewer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HCAdvertisementViewer(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Sets the same field as setOnTouchCornerListener, so whichever is called last wins.
     */
    public void setTouchCornerListener(final OnTouchCornerListener listener) {
        mOnTouchCornerListener = listener;
    }

    @Override
    protected void onDrawAfterBitmapDrawn(final Canvas canvas) {
        // do nothing here
    }

    @Override
    protected void onLayoutAfterInit(final boolean changed, final int left, final int top, final int right,
            final int bottom) {

    }

    @Override
    protected void releaseAfterBitmapReleased() {

    }

    @Override
    protected BitmapDrawer createBitmapWhenLayouted(final BitmapLoaderInterface loader, final int allowedMem) {
        // The drawer is sized to the current view bounds, which is why AbstractBitmapViewer
        // rebuilds it after any layout change.
        BitmapDrawer bitmapDrawer = TwoLayerBitmapDrawer.createConsideringMemory(allowedMem, loader, new Size(
                getWidth(), getHeight()), mOnUpdatedListener, 32, 32, false);

        final Size bitmapSize = loader.getBitmapSize();
        mMapCorner = new float[] { 0, 0, bitmapSize.width, bitmapSize.height };
        mMapCornerInScreen = new float[mMapCorner.length];

        final Size bitmapRawSize = loader.getBitmapSize();

        // The fit scale makes the bitmap width equal the view width, for example a 1080 px view
        // and a 540 px bitmap give 2.0.
        mFullScreenScale = getWidth() / (float)bitmapRawSize.width;

        final BitmapDrawer.Editor editor = bitmapDrawer.edit();
        editor.scale(mFullScreenScale, 0, 0);
        // The initial scale is committed before the zoom limits are chosen, and the action matrix
        // read on moves includes it, so the min and max compare against the total scale.
        editor.refresh(true).commit();

        // NOTE: user interface operation constraint
        if (mFullScreenScale >= mMaxScreenScale) {
            // fixed scale, no zooming
            mMaxScale = mMinScale = mFullScreenScale;
        } else {
            // use user operation action
            mMinScale = mFullScreenScale;
            // Example: a fit of 2.0 with a cap of 12 allows zooming from 2.0 to 12, while a fit of
            // 21.6 against the same cap fixes the scale at 21.6.
            mMaxScale = mMaxScreenScale;
        }

        return bitmapDrawer;
    }

}
