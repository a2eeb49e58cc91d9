/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * a point in the panorama's space.
 */
package com.tortelio.structs;

public class PLPosition {
    public float x, y, z;

    public PLPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
