package brabenia.wherami.uncategorized.background.wrapper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import wherami.oceanterminal.R;

public class HCFrameBackground extends HCBackground {

    public HCFrameBackground(Context context) {
        super(context);
    }

    public HCFrameBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCFrameBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public HCFrameBackground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View getBackground (LayoutInflater inflater, ViewGroup container){
        return inflater.inflate(R.layout.hc_frame_background, container, false);
    }
}
