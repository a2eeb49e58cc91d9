/*
 * Stand-in for the TourGuide library's Pointer (tourguide.tourguide), which no registry here serves:
 * TourGuide shows it as a white dot on the target's centre.
 */
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

public class Pointer {

    View createView(Context context) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.WHITE);
        View view = new View(context);
        view.setBackground(dot);
        return view;
    }
}
