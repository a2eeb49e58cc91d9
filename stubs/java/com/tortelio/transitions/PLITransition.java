/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * what the view plays between two panoramas. With nothing drawn, it only marks the
 * onDidBeginTransition / onDidEndTransition events around the change.
 */
package com.tortelio.transitions;

public interface PLITransition {
}
