package kelvin.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import kelvin.bitmap_loader.MemoryTester;

/**
 * A picture drawn through an action matrix. Changes go through edit() and commit; release() ends
 * its use.
 */
public interface PictureDrawer extends MemoryTester {

    /**
     * @return An editor for modifying matrix, do the commit before using other function of this
     *         class.
     */
    public Editor edit();

    /**
     * Draws the picture with the action matrix applied.
     */
    public void draw(Canvas canvas);

    /**
     * Releases the resources; later actions on the object are considered illegal.
     */
    public void release();

    /**
     * Copies the action matrix into outputActionMatrix.
     */
    public void getActionMatrix(Matrix outputActionMatrix);

}
