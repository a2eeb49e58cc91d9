package com.gallatia.imageloader.loader.data;

/**
 * Where an image comes from. Locations are map and cache keys, so equal locations name the same
 * image.
 */
public abstract class ResourceLocation {
}
