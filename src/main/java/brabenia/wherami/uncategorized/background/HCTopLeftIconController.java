/*
 * Strategy for the top-left icon: each implementation sets the given ImageView's image and click
 * behaviour.
 */
package brabenia.wherami.uncategorized.background;

import android.widget.ImageView;

public interface HCTopLeftIconController {

    void setTopLeftIcon(ImageView imageView);
}
