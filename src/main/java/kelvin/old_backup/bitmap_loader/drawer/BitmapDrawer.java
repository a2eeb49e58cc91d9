/*
 * Declares a drawer that paints a bitmap through an accumulated transform, and an Editor that
 * collects translate, scale, rotate and concat calls into one matrix and hands it to a listener on
 * commit. Callers get the editor from edit(), chain transforms and an optional refresh flag, then
 * call commit(). After each commit the next transform starts a fresh matrix, so each commit
 * delivers only the change made since the previous one.
 */
package kelvin.old_backup.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

public interface BitmapDrawer {

    Editor edit();

    class Editor {
        private final Matrix mActionMatrix = new Matrix();
        /**
         * When true, the next transform overwrites mActionMatrix with a set call instead of
         * post-multiplying, and a commit with no transform in between resets it to identity; it
         * starts false, which behaves the same because a new Matrix is identity.
         */
        private boolean mReset;
        private boolean mRefresh, mRefreshSet;
        private final BitmapDrawer.Editor.OnCommitListener mOnCommitListener;

        public Editor(@NonNull OnCommitListener onCommitListener) {
            mOnCommitListener = onCommitListener;
        }

        public interface OnCommitListener {
            boolean onCommit(Matrix matrix, boolean refresh);
        }

        /**
         * Sets whether the next commit should instruct the drawer to refresh the bitmap.
         * If not called before a commit, no refresh is requested.
         * @param refresh whether to refresh the bitmap
         * @return this editor
         */
        public Editor refresh(boolean refresh) {
            mRefreshSet = true;
            mRefresh = refresh;
            return this;
        }

        /**
         * Passes its own reused matrix instance to the listener, so a listener must copy or
         * concatenate it rather than keep it. Example: translate(5, 0) then commit delivers that
         * translation, and a second commit with no transform in between delivers identity.
         */
        public boolean commit() {
            if (mReset)
                mActionMatrix.reset();
            else
                mReset = true;
            if (!mRefreshSet) {
                mRefresh = false;
            }
            mRefreshSet = false;
            return mOnCommitListener.onCommit(mActionMatrix, mRefresh);
        }

        public Editor translate(float dx, float dy) {
            if (mReset) {
                mActionMatrix.setTranslate(dx, dy);
                mReset = false;
            } else {
                mActionMatrix.postTranslate(dx, dy);
            }

            return this;
        }

        public Editor scale(float scale, float pivotX, float pivotY) {
            if (mReset) {
                mActionMatrix.setScale(scale, scale, pivotX, pivotY);
                mReset = false;
            } else {
                mActionMatrix.postScale(scale, scale, pivotX, pivotY);
            }

            return this;
        }

        public Editor rotate(float degree, float pivotX, float pivotY) {
            if (mReset) {
                mActionMatrix.setRotate(degree, pivotX, pivotY);
                mReset = false;
            } else {
                mActionMatrix.postRotate(degree, pivotX, pivotY);
            }

            return this;
        }

        public Editor concat(Matrix m) {
            if (mReset) {
                mActionMatrix.set(m);
                mReset = false;
            } else {
                mActionMatrix.postConcat(m);
            }
            return this;
        }

        /**
         * Discards pending transforms lazily: the next transform overwrites the matrix, or the
         * next commit sends identity.
         */
        public Editor reset() {
            mReset = true;
            return this;
        }
    }

    void draw(Canvas canvas);

    void release();

    void getUsingActionMatrix(Matrix dst);
}
