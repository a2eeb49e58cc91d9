package com.gallatia.imageloader.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.LocalPath;
import com.gallatia.imageloader.loader.data.URLPath;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads images from files: a LocalPath's own file, or the file a URLPath was downloaded to.
 */
public class LocalImageHelper {
    private static final Map<URLPath, String> storedImages = new ConcurrentHashMap<URLPath, String>();

    public static void recordStoredImage(URLPath url, String filepath) {
        storedImages.put(url, filepath);
    }

    /**
     * Decodes the image, scaled to fit within (FIT) or to cover (FILL) the wanted size while
     * keeping its aspect ratio. Null when there is no such file or it is no image.
     */
    public static Bitmap getLocalImage(BitmapInfo bitmapInfo) {
        String path = null;
        if (bitmapInfo.location instanceof LocalPath) {
            path = ((LocalPath) bitmapInfo.location).path;
        } else if (bitmapInfo.location instanceof URLPath) {
            path = storedImages.get(bitmapInfo.location);
        }
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path);
        Integer width = bitmapInfo.width, height = bitmapInfo.height;
        if (bmp == null || width == null || height == null || width <= 0 || height <= 0) {
            return bmp;
        }
        float sx = width / (float) bmp.getWidth();
        float sy = height / (float) bmp.getHeight();
        float scale = bitmapInfo.scaleMethod == ScaleMethod.FILL ? Math.max(sx, sy) : Math.min(sx, sy);
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
    }
}
