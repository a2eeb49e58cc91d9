/*
 * A FrameworkWrapper that supplies the hc_toolbar_wrapper layout through getBackground and does
 * nothing else. No views are looked up or configured, and the four constructors pass straight
 * through to the superclass.
 */
package brabenia.wherami.uncategorized.background.wrapper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import garnenia.FrameworkWrapper;

import wherami.oceanterminal.R;

public class HCToolbarWrapper extends FrameworkWrapper {

    public HCToolbarWrapper(Context context) {
        super(context);
    }

    public HCToolbarWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCToolbarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HCToolbarWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View getBackground(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the view is returned unattached and container only provides
        // layout params.
        return inflater.inflate(R.layout.hc_toolbar_wrapper, container, false);
    }
}
