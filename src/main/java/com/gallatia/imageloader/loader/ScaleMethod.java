/*
 * Lists two scaling modes, FIT and FILL, with no behavior of their own.
 */
package com.gallatia.imageloader.loader;

public enum ScaleMethod {
    FIT, FILL
}
