/*
 * Supplies decoded bitmaps to the drawers: the whole image (optionally subsampled), a single
 * region, and the image's pixel size.
 */
package kelvin.bitmap_loader.loader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import brabenia.wherami.dataapi.utils.Size;

public interface BitmapLoader {
    /**
     * 要分配Bitmap記憶體的時候會呼叫這個function，subsample的方式來自BitmapFactory.Options.inSampleSize
     */
    Bitmap getNewBitmap(BitmapFactory.Options opt);

    /**
     * skia有提供解region的功能，但不一定（用BitmapRegionDecoder解圖時）
     *
     * @return 回傳null則代表無法解圖
     */
    Bitmap getNewBitmap(Rect specified, BitmapFactory.Options opt);

    /**
     * Full pixel size of the source image.
     */
    Size getBitmapSize();
}
