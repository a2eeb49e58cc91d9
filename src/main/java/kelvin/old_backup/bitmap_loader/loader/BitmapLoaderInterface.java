/*
 * Describes a bitmap source that can decode the whole image or a rectangular region with
 * caller-supplied options, and can report its dimensions.
 */
package kelvin.old_backup.bitmap_loader.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import brabenia.wherami.dataapi.utils.Size;

public interface BitmapLoaderInterface {
    Bitmap getBitmap(BitmapFactory.Options options);

    Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options);

    Size getBitmapSize();
}
