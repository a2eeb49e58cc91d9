/*
 * Serves as a value key for an image request. Two keys are equal when location, width, height and
 * scale method all match, so the same image asked for at two sizes or with two methods counts as
 * two entries.
 */
package com.gallatia.imageloader.loader.data;

import com.gallatia.imageloader.loader.ScaleMethod;

import java.util.Objects;

/**
 * One image as the loader caches it: its location and the size it is scaled to. A null width or
 * height keeps the image's own size.
 */
public class BitmapInfo {
    public final ResourceLocation location;
    public final Integer width;
    public final Integer height;
    public final ScaleMethod scaleMethod;

    public BitmapInfo(ResourceLocation location, Integer width, Integer height) {
        // When no method is given, the image is fitted inside the box.
        this(location, width, height, ScaleMethod.FIT);
    }

    public BitmapInfo(ResourceLocation location, Integer width, Integer height, ScaleMethod scaleMethod) {
        this.location = location;
        this.width = width;
        this.height = height;
        this.scaleMethod = scaleMethod;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapInfo)) {
            return false;
        }
        BitmapInfo other = (BitmapInfo) o;
        // Objects.equals lets a null width or height match only another null.
        return Objects.equals(location, other.location) && Objects.equals(width, other.width)
                && Objects.equals(height, other.height) && scaleMethod == other.scaleMethod;
    }

    @Override
    public int hashCode() {
        return Objects.hash(location, width, height, scaleMethod);
    }

    @Override
    public String toString() {
        // A 100 by 50 FIT request reads "path (100x50 FIT)", and an unsized one "path (nullxnull
        // FIT)".
        return location + " (" + width + "x" + height + " " + scaleMethod + ")";
    }
}
