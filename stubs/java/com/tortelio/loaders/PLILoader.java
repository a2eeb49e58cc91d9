/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * what PLView asks of a loader. Called off the UI thread.
 */
package com.tortelio.loaders;

import com.tortelio.hotspots.PLIHotspot;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

public interface PLILoader {
    List<PLIHotspot> loadHotspots() throws IOException, JSONException;
}
