/*
 * Lets a touch event act on a PictureDrawer, returning a boolean result.
 */
package kelvin.backup.bitmap_loader.action;

import android.view.MotionEvent;

import kelvin.backup.bitmap_loader.drawer.PictureDrawer;

public interface PictureDrawerAction {

    boolean onTouch(MotionEvent event, PictureDrawer pictureDrawer);
}
