package brabenia.wherami.uncategorized.background.wrapper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import wherami.oceanterminal.R;

public class HCFullFrameBackgroundWithTopLeftIcon extends HCBackgroundWithTopLeftIcon {

    public HCFullFrameBackgroundWithTopLeftIcon(Context context) {
        super(context);
    }

    public HCFullFrameBackgroundWithTopLeftIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCFullFrameBackgroundWithTopLeftIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HCFullFrameBackgroundWithTopLeftIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View getBackground (LayoutInflater inflater, ViewGroup container){
        // Returned unattached, because attachToRoot is false.
        return inflater.inflate(R.layout.hc_full_frame_background_with_top_left_icon, container, false);
    }
}
