/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * runs a hotspot's onClick command on the view. The command that matters here is
 * load('<URL of a panorama's JSON>', ...): it loads that panorama with a blend. Other commands
 * only steer drawing and are left.
 */
package com.tortelio.interpreters;

import android.content.Context;

import com.tortelio.PLIView;
import com.tortelio.loaders.PLJSONLoader;
import com.tortelio.transitions.PLTransitionBlend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PLCommandInterpreter {
    private static final Pattern LOAD = Pattern.compile("\\bload\\(\\s*['\"]([^'\"]*)['\"]");

    /** context is the panorama view (a PLView activity). */
    public void interpret(Context context, String command) {
        Matcher load = LOAD.matcher(command);
        while (load.find()) {
            ((PLIView) context).load(new PLJSONLoader(load.group(1)), true, new PLTransitionBlend(1.0f));
        }
    }
}
