/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * a point on the screen.
 */
package com.tortelio.ios.structs;

public class CGPoint {
    public float x, y;

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
