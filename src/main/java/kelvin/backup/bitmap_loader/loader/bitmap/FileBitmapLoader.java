/*
 * Decodes a bitmap stored at a file path, either whole through BitmapFactory or by region through
 * a BitmapRegionDecoder that is opened on the first region request and then kept. The pixel size
 * is read once by a bounds-only decode and cached.
 */
package kelvin.backup.bitmap_loader.loader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.io.IOException;

import brabenia.wherami.dataapi.utils.Size;

public class FileBitmapLoader implements BitmapLoader {

    private String mFileName;
    private BitmapRegionDecoder bitmapRegionDecoder;
    /**
     * Set when opening the region decoder throws IOException, so later region calls return null at
     * once instead of trying to open again.
     */
    private boolean fileNotExisted;
    private Size size;

    public FileBitmapLoader(@NonNull String fileName) {
        this.mFileName = fileName;
    }

    @Override
    public Bitmap getNewBitmap(@NonNull BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(this.mFileName, options);
    }

    @Override
    public Bitmap getNewBitmap(Rect rect, @NonNull BitmapFactory.Options options) {
        // The decoder is opened only on the first region request, and a failed open is not
        // retried.
        if (!fileNotExisted && bitmapRegionDecoder == null) {
            try {
                bitmapRegionDecoder = BitmapRegionDecoder.newInstance(mFileName, false);
            } catch (IOException e) {
                fileNotExisted = true;
            }
        }
        if (fileNotExisted) return null;

        return bitmapRegionDecoder.decodeRegion(rect, options);
    }

    @Override
    public synchronized Size getBitmapSize() {
        // Synchronized so concurrent first calls cannot both run the bounds decode; later calls
        // return the cached value.
        if (this.size == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            getNewBitmap(options);
            this.size = new Size(options.outWidth, options.outHeight);
        }
        return this.size;
    }

}
