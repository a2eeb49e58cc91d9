/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * the camera of the current panorama; angles in degrees.
 */
package com.tortelio;

public interface PLICamera {
    void lookAt(float pitch, float yaw, boolean animated);
}
