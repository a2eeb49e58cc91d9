/*
 * Supplies a back button for the top-left icon slot. Given an ImageView, it sets a drawable, a
 * localized content description and a click listener that finishes the stored activity without a
 * transition animation.
 */
package brabenia.wherami.uncategorized.background;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.uncategorized.ActivityUtils;

import wherami.oceanterminal.R;

public class HCBackController implements HCTopLeftIconController {

    private int resId;
    private Activity mActivity;

    /**
     * Falls back to the oceanterminal_back drawable when no icon is given.
     */
    public HCBackController(Activity activity) {
        this(activity, R.drawable.oceanterminal_back);
    }

    /**
     * resId can be any drawable resource id. Nothing touches a view until setTopLeftIcon runs.
     */
    public HCBackController(Activity activity, int resId) {
        mActivity = activity;
        this.resId = resId;
    }

    @Override
    public void setTopLeftIcon(ImageView imageView) {
        imageView.setImageResource(resId);
        imageView.setContentDescription(LanguageController.getString("oceanterminal_back"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses mActivity as captured at construction, not the activity that currently
                // shows the icon.
                ActivityUtils.finishWithoutTransition(mActivity);
            }
        });
    }
}
