/*
 * Decodes a bitmap file by path, using BitmapFactory for whole images and a lazily opened
 * BitmapRegionDecoder for regions, and caches the image size.
 */
package kelvin.bitmap_loader.loader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.io.IOException;

import brabenia.wherami.dataapi.utils.Size;

public class FileBitmapLoader implements BitmapLoader {
    private BitmapRegionDecoder bitmapRegionDecoder;
    private String mFileName;
    /**
     * Set once opening the region decoder fails; later region requests then return null without
     * retrying.
     */
    private boolean fileNotExisted;

    private Size size;

    public FileBitmapLoader(@NonNull String fileName) {
        this.mFileName = fileName;
    }

    @Override
    public Bitmap getNewBitmap(@NonNull BitmapFactory.Options opt) {
        return BitmapFactory.decodeFile(mFileName, opt);
    }

    @Override
    public Bitmap getNewBitmap(Rect specified, @NonNull BitmapFactory.Options opt) {
        if (!fileNotExisted && bitmapRegionDecoder == null) {
            try {
                bitmapRegionDecoder = BitmapRegionDecoder.newInstance(mFileName, false);
            } catch (IOException e) {
                fileNotExisted = true;
            }
        }

        // Null means the file could not be opened as a region decoder.
        return fileNotExisted ? null : bitmapRegionDecoder.decodeRegion(specified, opt);
    }

    @Override
    public synchronized Size getBitmapSize() {
        if (size == null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Bounds-only decode: BitmapFactory fills outWidth and outHeight without returning
            // pixels.
            opt.inJustDecodeBounds = true;
            getNewBitmap(opt); // BitmapRegionDecoder得自己打開檔案
            size = new Size(opt.outWidth, opt.outHeight);
        }

        return size;
    }
}
