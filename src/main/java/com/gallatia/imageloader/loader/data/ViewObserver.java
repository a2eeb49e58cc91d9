package com.gallatia.imageloader.loader.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a loaded image in an ImageView, on the view's thread. Observers of the same view are
 * equal, so a newer request for a view replaces its older one.
 */
public class ViewObserver implements GetBitmapObserver {
    private final ImageView imageView;

    public ViewObserver(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onGetBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewObserver && ((ViewObserver) o).imageView == imageView;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(imageView);
    }
}
