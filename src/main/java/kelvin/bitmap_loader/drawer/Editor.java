/*
 * Collects a batch of translate, scale, rotate and concat steps into one matrix and hands it to an
 * OnCommitListener on commit. The first step after a commit or reset overwrites the matrix with a
 * set call, and later steps append with post calls. As a result, each commit delivers only the
 * steps made since the previous one. The listener receives this Editor's own matrix object.
 */
package kelvin.bitmap_loader.drawer;

import android.graphics.Matrix;
import android.support.annotation.NonNull;

public class Editor {

    public static interface OnCommitListener {
        /**
         * @param refresh Whether refresh the picture.
         */
        public boolean onCommit(Matrix matrix, boolean refresh);
    }

    private final Matrix mActionMatrix = new Matrix();

    private final OnCommitListener mOnCommitListener;

    public Editor(@NonNull OnCommitListener onCommitListener) {
        mOnCommitListener = onCommitListener;
    }

    /**
     * @param refresh Whether refresh the picture.
     */
    public Editor refresh(boolean refresh) {
        // A refresh value applies only to the next commit; without this call, commit sends false.
        mRefreshSet = true;
        mRefresh = refresh;
        return this;
    }

    public boolean commit() {
        // A commit with no step since the last commit, or after reset, sends the identity matrix.
        // Otherwise mReset is armed so the next step starts a fresh batch.
        if (mReset) {
            mActionMatrix.reset();
        } else {
            mReset = true;
        }
        if (!mRefreshSet) {
            mRefresh = false;
        }
        mRefreshSet = false;
        return mOnCommitListener.onCommit(mActionMatrix, mRefresh);
    }

    private boolean mRefreshSet;

    private boolean mRefresh;

    private boolean mReset;

    public Editor translate(float xDistance, float yDistance) {
        if (mReset) {
            mActionMatrix.setTranslate(xDistance, yDistance);
            mReset = false;
        } else {
            mActionMatrix.postTranslate(xDistance, yDistance);
        }
        return this;
    }

    public Editor scale(float scale, float postPivotX, float postPivotY) {
        if (mReset) {
            mActionMatrix.setScale(scale, scale, postPivotX, postPivotY);
            mReset = false;
        } else {
            mActionMatrix.postScale(scale, scale, postPivotX, postPivotY);
        }
        return this;
    }

    public Editor rotate(float degree, float postPivotX, float postPivotY) {
        if (mReset) {
            mActionMatrix.setRotate(degree, postPivotX, postPivotY);
            mReset = false;
        } else {
            mActionMatrix.postRotate(degree, postPivotX, postPivotY);
        }
        return this;
    }

    public Editor concat(Matrix copiedMatrix) {
        if (mReset) {
            mActionMatrix.set(copiedMatrix);
            mReset = false;
        } else {
            mActionMatrix.postConcat(copiedMatrix);
        }
        return this;
    }

    /**
     * Marks the pending action matrix to be discarded by the next transform or commit.
     */
    public Editor reset() {
        mReset = true;
        return this;
    }

}
