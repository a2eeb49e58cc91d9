/*
 * Makes the top-left icon open a slide menu. setTopLeftIcon puts the blue menu drawable on the
 * given ImageView, and a click asks the wrapped HCSlideMenuWrapper to open its drawer.
 */
package brabenia.wherami.uncategorized.background;

import android.view.View;
import android.widget.ImageView;

import brabenia.mapviewapi.R;
import brabenia.wherami.uncategorized.background.wrapper.widget.HCSlideMenuWrapper;

public class HCSlideMenuController implements HCTopLeftIconController {

    private HCSlideMenuWrapper mHCSlideMenuWrapper;

    public HCSlideMenuController(HCSlideMenuWrapper hcSlideMenuWrapper) {
        mHCSlideMenuWrapper = hcSlideMenuWrapper;
    }

    @Override
    public void setTopLeftIcon(ImageView imageView) {
        // No content description is set here, so the one already on the ImageView stays.
        imageView.setImageResource(R.drawable.ic_menu_menu_blue);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHCSlideMenuWrapper.openDrawer();
            }
        });
    }
}
