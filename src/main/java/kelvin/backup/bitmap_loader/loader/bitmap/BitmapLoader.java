/*
 * Contract for sources that decode a whole bitmap or a rectangular region with given options, and
 * report its pixel size.
 */
package kelvin.backup.bitmap_loader.loader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import brabenia.wherami.dataapi.utils.Size;

public interface BitmapLoader {

    public Bitmap getNewBitmap(BitmapFactory.Options options);

    public Bitmap getNewBitmap(Rect rect, BitmapFactory.Options options);

    public Size getBitmapSize();

}
