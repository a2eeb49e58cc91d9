/*
 * Decodes bitmaps from a file path: the whole image through BitmapFactory, regions through a
 * BitmapRegionDecoder created on first use and reused afterwards, and the size through a
 * bounds-only decode cached after the first call.
 */
package kelvin.old_backup.bitmap_loader.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.io.IOException;

import brabenia.wherami.dataapi.utils.Size;

public class FileBitmapLoader implements BitmapLoaderInterface {
    private String mFileName;
    private BitmapRegionDecoder bitmapRegionDecoder;
    /**
     * Set once opening the region decoder throws IOException; later region calls then return null
     * without trying to open it again.
     */
    private boolean fileNotExisted;
    private Size size;

    public FileBitmapLoader(@NonNull String string) {
        mFileName = string;
    }

    @Override
    public Bitmap getBitmap(@NonNull BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(mFileName, options);
    }

    @Override
    public Bitmap getBitmapRegion(Rect rect, @NonNull BitmapFactory.Options options) {
        if (!fileNotExisted && bitmapRegionDecoder == null) {
            try {
                bitmapRegionDecoder = BitmapRegionDecoder.newInstance(mFileName, false);
            } catch (IOException e) {
                fileNotExisted = true;
            }
        }
        return fileNotExisted ? null : bitmapRegionDecoder.decodeRegion(rect, options);
    }

    @Override
    public synchronized Size getBitmapSize() {
        if (size == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Makes the decode fill only outWidth and outHeight without allocating pixel memory.
            options.inJustDecodeBounds = true;
            getBitmap(options);
            // Cached for all later calls; because the method is synchronized, concurrent callers
            // cannot run the bounds decode twice.
            size = new Size(options.outWidth, options.outHeight);
        }
        return size;
    }
}
