/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * the view's events, each a no-op until overridden.
 */
package com.tortelio;

import com.tortelio.hotspots.PLIHotspot;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.loaders.PLILoader;
import com.tortelio.structs.PLPosition;
import com.tortelio.transitions.PLITransition;

public abstract class PLViewListener {

    public void onDidBeginLoader(PLIView view, PLILoader loader) {
    }

    /** After the new panorama is in place: the view's getPanorama() returns it. */
    public void onDidCompleteLoader(PLIView view, PLILoader loader) {
    }

    public void onDidErrorLoader(PLIView view, PLILoader loader, String error) {
    }

    public void onDidBeginTransition(PLIView view, PLITransition transition) {
    }

    public void onDidEndTransition(PLIView view, PLITransition transition) {
    }

    /** Not sent here: a transition is never stopped part way. */
    public void onDidStopTransition(PLIView view, PLITransition transition, int progress) {
    }

    /** Sent on a tap, before the hotspot's onClick command runs. */
    public void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition position) {
    }

    public void onDidLookAtCamera(PLIView view, Object panorama, PLICamera camera, float pitch, float yaw, boolean animated) {
    }
}
