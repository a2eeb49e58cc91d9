/*
 * Stand-in for the TourGuide library's Overlay (tourguide.tourguide), which no registry here serves:
 * the members NewNewDirectoryPlaceDetailView calls. TourGuide draws it as a dim layer over the
 * screen with a clear circle around the target; taps in the circle reach the target.
 */
package tourguide.tourguide;

import android.view.View;

public class Overlay {
    public enum Style { Circle }

    boolean mDisableClick;
    View.OnClickListener mOnClickListener;

    /** True: the overlay swallows taps outside the target; false: they reach the views below. */
    public Overlay disableClick(boolean disableClick) {
        mDisableClick = disableClick;
        return this;
    }

    /** Circle is the one style: the clear space round the target is a circle. */
    public Overlay setStyle(Style style) {
        return this;
    }

    /** Told of a tap on the overlay outside the target; the overlay's view is passed. */
    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }
}
