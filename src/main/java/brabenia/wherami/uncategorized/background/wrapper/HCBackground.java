package brabenia.wherami.uncategorized.background.wrapper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import brabenia.wherami.dataapi.language.LanguageController;

import garnenia.FrameworkWrapper;

import wherami.oceanterminal.R;

public class HCBackground extends FrameworkWrapper {

    private void init() {
        TextView tv = (TextView) findViewById(R.id.copyright_textview);
        tv.setText(LanguageController.getString("oceanterminal_copyright"));
    }

    public HCBackground(Context context) {
        super(context);
        init();
    }

    public HCBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HCBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HCBackground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected View getBackground (LayoutInflater inflater, ViewGroup container){
        // attachToRoot is false, so the view comes back unattached, using container only for its
        // layout params.
        return inflater.inflate(R.layout.hc_background, container, false);
    }
}
