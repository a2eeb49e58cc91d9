/*
 * Collects translate, scale, rotate and concat steps into one delta matrix and hands it to an
 * OnCommitListener on commit. Steps append with Matrix post* calls, so they apply in call order.
 * After each commit the next step replaces the matrix instead of appending, so every commit
 * delivers only the change since the previous one. For example translate(10, 0).scale(2, 0,
 * 0).commit() sends a matrix that maps x to (x + 10) * 2.
 */
package kelvin.backup.bitmap_loader.drawer;

import android.graphics.Matrix;
import android.support.annotation.NonNull;

public class Editor {

    private final Matrix mActionMatrix;

    private final OnCommitListener mOnCommitListener;

    /**
     * When true, the next step starts a fresh matrix with a set* call; commit sets it, and a
     * commit with no steps since the last one sends identity.
     */
    private boolean mReset;

    private boolean mRefresh;

    private boolean mRefreshSet;

    public interface OnCommitListener {

        boolean onCommit(Matrix matrix, boolean refresh);
    }

    public Editor(@NonNull OnCommitListener onCommitListener) {
        mActionMatrix = new Matrix();
        mOnCommitListener = onCommitListener;
    }

    /**
     * The flag applies only to the next commit; commit clears it, and commits without it pass
     * false.
     */
    public Editor refresh(boolean refresh) {
        mRefreshSet = true;
        mRefresh = refresh;
        return this;
    }

    public boolean commit() {
        if (mReset) {
            mActionMatrix.reset();
        } else {
            mReset = true;
        }
        if (!mRefreshSet) {
            mRefresh = false;
        }
        mRefreshSet = false;
        // The listener receives this Editor's own matrix, which later steps overwrite, so it must
        // copy anything it keeps.
        return mOnCommitListener.onCommit(mActionMatrix, mRefresh);
    }

    public Editor translate(float delX, float delY) {
        if (mReset) {
            mActionMatrix.setTranslate(delX, delY);
            mReset = false;
        } else {
            mActionMatrix.postTranslate(delX, delY);
        }
        return this;
    }

    public Editor scale(float scale, float px, float py) {
        if (mReset) {
            mActionMatrix.setScale(scale, scale, px, py);
            mReset = false;
        } else {
            mActionMatrix.postScale(scale, scale, px, py);
        }
        return this;
    }

    public Editor rotate(float delDegree, float px, float py) {
        if (mReset) {
            mActionMatrix.setRotate(delDegree, px, py);
            mReset = false;
        } else {
            mActionMatrix.postRotate(delDegree, px, py);
        }
        return this;
    }

    public Editor concat(Matrix matrix) {
        if (mReset) {
            mActionMatrix.set(matrix);
            mReset = false;
        } else {
            mActionMatrix.postConcat(matrix);
        }
        return this;
    }

    public Editor reset() {
        mReset = true;
        return this;
    }
}
