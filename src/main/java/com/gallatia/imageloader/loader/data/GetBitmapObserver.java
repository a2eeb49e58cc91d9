package com.gallatia.imageloader.loader.data;

import android.graphics.Bitmap;

/**
 * Told of a loaded image, or of null when it could not be loaded. Called on a loader thread.
 */
public interface GetBitmapObserver {
    void onGetBitmap(Bitmap bitmap);
}
