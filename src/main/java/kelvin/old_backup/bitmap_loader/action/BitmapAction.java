package kelvin.old_backup.bitmap_loader.action;

import android.view.MotionEvent;

import kelvin.old_backup.bitmap_loader.drawer.BitmapDrawer;

/**
 * Receives each touch event together with the drawer it may edit.
 */
public interface BitmapAction {

    /* interface to handle all touch event */
    boolean onTouch(MotionEvent event, BitmapDrawer drawer);
}
