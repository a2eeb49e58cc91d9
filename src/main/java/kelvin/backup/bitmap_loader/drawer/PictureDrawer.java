/*
 * Drawer contract: edit and read an action matrix, draw to a canvas, release, report memory.
 */
package kelvin.backup.bitmap_loader.drawer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import kelvin.backup.bitmap_loader.MemoryTester;

public interface PictureDrawer extends MemoryTester {

    Editor edit();

    void draw(Canvas canvas);

    void release();

    void getActionMatrix(Matrix matrix);
}
