/*
 * Hosts a map fragment variant whose layout adds a back button, a QR scan button and a search box,
 * and forwards their clicks to listeners supplied by the host. Those listeners are read only in
 * onCreateView, so the init*ClickEvent setters must run before the view is created. A listener set
 * later has no effect on a view that already exists. Show and hide animators for the search panel
 * are assembled in a runnable posted after layout, so getShowAnimator and getHideAnimator return
 * null until that runnable has run. setUtilsLayerBottom needs onCreateView to have assigned
 * utilsLayer first.
 */
package brabenia.wherami.demo;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class FullFunctionedMapWithSearchFragmentV4 extends IndoorMapFragmentV4 {

    /**
     * Host-supplied handlers for the back button, scan button and search box; each may be null,
     * and each null case is handled differently in onCreateView.
     */
    private View.OnClickListener backClickEvent;
    private View.OnClickListener scanClickEvent;
    private View.OnClickListener textClickEvent;

    private AnimatorSet showAnimator, hideAnimator;

    private View searchPanel, utilsLayer;

    public void initBackClickEvent(View.OnClickListener listener){
        backClickEvent = listener;
    }
    public void initScanClickEvent(View.OnClickListener listener){
        scanClickEvent = listener;
    }
    public void initTextClickEvent(View.OnClickListener listener){
        textClickEvent = listener;
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container) {
        // onCreateView looks up back_bt, scan_bt, search_input_et, search_panel and utils in the
        // view that the superclass returns, so this layout is expected to contain those ids.
        return inflater.inflate(R.layout.fragment_full_functioned_map_with_search, container, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);



        ImageView backBt = (ImageView)v.findViewById(R.id.back_bt);

        // A null back listener removes the button with GONE, so it also takes up no space in the
        // layout.
        if(backClickEvent == null)
            backBt.setVisibility(View.GONE);

        else
            backBt.setOnClickListener(backClickEvent);

        ImageView scanBt = (ImageView)v.findViewById(R.id.scan_bt);
        // Hidden by default: the button stays GONE when the site's funcs map lacks the QR key or
        // maps it to false.
        scanBt.setVisibility(View.GONE);

        // The scan button is only shown when the current site enables the QR code function
        HashMap<String, Boolean> funcs = SiteManager.getInstance().getCurrentSiteInfo().funcs;
        if (funcs.containsKey(SiteConfig.FUNC_QRCODE)){
            boolean showQrCode = funcs.get(SiteConfig.FUNC_QRCODE);
            if (showQrCode) {
                scanBt.setVisibility(View.VISIBLE);
                // With the function enabled but no scan listener, the button shows but does
                // nothing when tapped.
                if (scanClickEvent != null)
                    scanBt.setOnClickListener(scanClickEvent);
            }
        }


        EditText textEt = (EditText) v.findViewById(R.id.search_input_et);

        textEt.setHint(LanguageController.getString("search"));
        textEt.setHintTextColor(Color.parseColor("#DCDCDC"));

        // On finger-up with a text listener set, the tap goes to that listener and the event is
        // consumed, so the EditText does not get that up event. Every other action returns false
        // and reaches the EditText as usual.
        textEt.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_UP:

                        if(textClickEvent != null)
                        {
                            textClickEvent.onClick(v);

                            return true;
                        }

                        // With no textClickEvent the event falls through to return false, so the
                        // field behaves as an ordinary editable input.
                        break;
                }

                return false;
            }
        });


        searchPanel = v.findViewById(R.id.search_panel);
        searchPanel.setContentDescription(LanguageController.getString("search"));

        // Animators are built after layout so the panel's top and bottom are known
        searchPanel.post(new Runnable() {
            @Override
            public void run() {
                // Sends the panel's Y to minus its bottom, which places it fully above the
                // parent's top. For example, with top 20 and bottom 120 the panel ends at Y -120
                // and spans -120 to -20.
                ObjectAnimator slideOut = ObjectAnimator.ofFloat(searchPanel, View.Y, -searchPanel.getBottom())
                        .setDuration(200);
                slideOut.setInterpolator(new AccelerateInterpolator());

                // Returns Y to the laid-out top, so in the same example the panel goes back to 20.
                ObjectAnimator slideIn = ObjectAnimator.ofFloat(searchPanel, View.Y, searchPanel.getTop())
                        .setDuration(200);
                slideIn.setInterpolator(new AccelerateInterpolator());

                Animator hideButtonsAnimator = getHideButtonsAnimator();
                hideAnimator = new AnimatorSet();
                // The panel slide and the base class's button animator start together as one set;
                // the show set below pairs them the same way.
                hideAnimator.play(slideOut).with(hideButtonsAnimator);

                Animator showButtonsAnimator = getShowButtonsAnimator();
                showAnimator = new AnimatorSet();
                showAnimator.play(slideIn).with(showButtonsAnimator);
            }
        });


        utilsLayer = v.findViewById(R.id.utils);


        return v;
    }

    /**
     * Sets the utils layer's height, not its position, to the given pixel value.
     */
    public void setUtilsLayerBottom(int bottom){
        ViewGroup.LayoutParams p = utilsLayer.getLayoutParams();
        p.height = bottom;
        utilsLayer.setLayoutParams(p);
    }

    /**
     * Null until the posted runnable has built the sets; callers start the returned animator
     * themselves.
     */
    public Animator getHideAnimator(){return hideAnimator;}
    public Animator getShowAnimator(){return showAnimator;}
}
