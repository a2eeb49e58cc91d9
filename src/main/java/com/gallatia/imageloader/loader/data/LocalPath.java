/*
 * Names a device file by its path string; two instances are equal whenever their paths are, and
 * hashCode agrees, so they work as map keys.
 */
package com.gallatia.imageloader.loader.data;

import java.util.Objects;

/**
 * An image file on this device.
 */
public class LocalPath extends ResourceLocation {
    public final String path;

    public LocalPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalPath && Objects.equals(path, ((LocalPath) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return path;
    }
}
