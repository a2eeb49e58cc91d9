/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * a hotspot of a panorama, read from its JSON by PLJSONLoader.
 */
package com.tortelio.hotspots;

public interface PLIHotspot {
    long getIdentifier();

    /** Horizontal angle, in degrees. */
    float getAth();

    /** Vertical angle, in degrees. */
    float getAtv();

    /** The command run when the hotspot is tapped (see PLCommandInterpreter), or null. */
    String getOnClick();
}
