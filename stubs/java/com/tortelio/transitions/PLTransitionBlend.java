/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * a blend from one panorama to the next. Nothing is drawn, so there is no blend to time.
 */
package com.tortelio.transitions;

public class PLTransitionBlend implements PLITransition {

    public PLTransitionBlend(float duration) {
    }
}
