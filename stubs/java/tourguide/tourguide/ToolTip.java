/*
 * Stand-in for the TourGuide library's ToolTip (tourguide.tourguide), which no registry here serves:
 * the members NewNewDirectoryPlaceDetailView calls. TourGuide shows it beside the target view as a
 * light card with the title over the description.
 */
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolTip {
    String mTitle;
    String mDescription;
    int mGravity = Gravity.CENTER;
    Animation mEnterAnimation;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    /** Where the tooltip stands against the target's centre, e.g. LEFT | TOP: left of and above it. */
    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public ToolTip setEnterAnimation(Animation enterAnimation) {
        mEnterAnimation = enterAnimation;
        return this;
    }

    View createView(Context context) {
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(mTitle);
        title.setTextColor(0xff212121);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);
        TextView description = new TextView(context);
        description.setText(mDescription);
        description.setTextColor(0xff424242);
        card.addView(description);
        return card;
    }
}
