/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * what PLCommandInterpreter asks of the view.
 */
package com.tortelio;

import com.tortelio.loaders.PLILoader;
import com.tortelio.transitions.PLITransition;

public interface PLIView {
    void load(PLILoader loader, boolean clean, PLITransition transition);
}
