package brabenia.wherami.uncategorized;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;

import java.util.HashMap;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

/**
 * The map with a search bar over it, for MapActivity: the android.app twin of
 * demo.FullFunctionedMapWithSearchFragmentV4, on FullFunctionedMapFragment, with the members
 * MapActivity uses.
 */
public class FullFunctionedMapWithSearchFragment extends FullFunctionedMapFragment {
    private View.OnClickListener backClickEvent;
    private View.OnClickListener textClickEvent;
    private AnimatorSet showAnimator, hideAnimator;
    private View searchPanel, utilsLayer;

    /** MapActivity makes it with no arguments: the map is in the current language. */
    public FullFunctionedMapWithSearchFragment() {
        Bundle arguments = new Bundle();
        setLan(LanguageController.getLanguage(), arguments);
        setArguments(arguments);
    }

    /** Call before the view is made: only then is the back button shown. */
    public void initBackClickEvent(View.OnClickListener listener) {
        backClickEvent = listener;
    }

    /** Taps on the search text go here instead of to the text field. */
    public void initTextClickEvent(View.OnClickListener listener) {
        textClickEvent = listener;
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_full_functioned_map_with_search, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        View backBt = v.findViewById(R.id.back_bt);
        if (backClickEvent == null) {
            backBt.setVisibility(View.GONE);
        } else {
            backBt.setOnClickListener(backClickEvent);
        }
        // The scan button shows only where the site offers the QR code function.
        HashMap<String, Boolean> funcs = SiteManager.getInstance().getCurrentSiteInfo().funcs;
        boolean qrCode = funcs.containsKey(SiteConfig.FUNC_QRCODE) && funcs.get(SiteConfig.FUNC_QRCODE);
        v.findViewById(R.id.scan_bt).setVisibility(qrCode ? View.VISIBLE : View.GONE);

        EditText textEt = (EditText) v.findViewById(R.id.search_input_et);
        textEt.setHint(LanguageController.getString("search"));
        textEt.setHintTextColor(Color.parseColor("#DCDCDC"));
        textEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP && textClickEvent != null) {
                    textClickEvent.onClick(v);
                    return true;
                }
                return false;
            }
        });

        searchPanel = v.findViewById(R.id.search_panel);
        searchPanel.setContentDescription(LanguageController.getString("search"));
        // After layout, when the panel's place is known: it slides up out of sight and back,
        // together with the map's buttons.
        searchPanel.post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator slideOut = ObjectAnimator.ofFloat(searchPanel, View.Y, -searchPanel.getBottom()).setDuration(200);
                slideOut.setInterpolator(new AccelerateInterpolator());
                ObjectAnimator slideIn = ObjectAnimator.ofFloat(searchPanel, View.Y, searchPanel.getTop()).setDuration(200);
                slideIn.setInterpolator(new AccelerateInterpolator());
                hideAnimator = new AnimatorSet();
                hideAnimator.play(slideOut).with(getHideButtonsAnimator());
                showAnimator = new AnimatorSet();
                showAnimator.play(slideIn).with(getShowButtonsAnimator());
            }
        });
        utilsLayer = v.findViewById(R.id.utils);
        return v;
    }

    /** The utils layer's height, in pixels. */
    public void setUtilsLayerBottom(int bottom) {
        ViewGroup.LayoutParams p = utilsLayer.getLayoutParams();
        p.height = bottom;
        utilsLayer.setLayoutParams(p);
    }

    /** Null until the first layout. */
    public Animator getHideAnimator() {
        return hideAnimator;
    }

    public Animator getShowAnimator() {
        return showAnimator;
    }
}
