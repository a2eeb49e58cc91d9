package kelvin.bitmap_loader.action;

import android.view.MotionEvent;

import kelvin.bitmap_loader.drawer.PictureDrawer;

/**
 * Touch handler that edits a PictureDrawer. It returns whether the event was consumed.
 */
public interface PictureDrawerAction {

    /**
     * Can`t hold the Bitmap Drawer and MotionEvent.
     */
    public boolean onTouch(MotionEvent motionEvent, PictureDrawer pictureDrawer);
}
