/*
 * Shows a source place and a destination place for navigation, together with a swap button, a
 * navigate button and a NaviChoices panel whose four toggles are exposed through getters. Callers
 * pick places with the setSrc, setDes and my-location setters. Each setter wraps its input in a
 * NavigationPlaceInterface built with the current language mLan and redraws both labels through
 * update(). Taps on the labels and on the navigate button go to the NavigationViewListener. A tap
 * on swap plays four animations and exchanges the two places only after all four have ended.
 */
package garnenia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import evrelio.ConstantValue;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.lbs.datatype.Location;

public class NewNewNavigationView extends LinearLayout implements View.OnClickListener,Animation.AnimationListener {

    public NavigationViewListener getNvl() {
        return nvl;
    }

    public interface NavigationViewListener {
        void onSrcClick();

        void onDesClick();

        void onNaviBtClick();
    }

    private ImageView fromIcon;
    private ImageView toIcon;
    private TextView fromTv;
    private TextView toTv;
    private ImageView swapBt;
    private TextView navigateBt;
    /**
     * A null place means none has been chosen yet, and update() then shows a gray prompt in its
     * label.
     */
    private NavigationPlaceInterface fromLocation;
    private NavigationPlaceInterface toLocation;
    private NavigationViewListener nvl;
    /**
     * Language passed to LanguageController and to each new place object; it is null until init or
     * setLan is called.
     */
    private String mLan;
    private NaviChoices naviChoices;
    private Animation fromTvAnim;
    private Animation fromIconAnim;
    private Animation toTvAnim;
    private Animation toIconAnim;
    /**
     * Counts animation ends during a swap; the fourth end triggers the exchange and resets the
     * count to 0.
     */
    private int animationEndCount = 0;

    public NewNewNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout into this LinearLayout itself, so the findViewById calls below
        // search its children.
        LayoutInflater.from(context).inflate(R.layout.new_new_navigation_view, this);
        naviChoices = (NaviChoices) findViewById(R.id.path_choices);
        fromIcon = (ImageView) findViewById(R.id.from_icon);
        toIcon = (ImageView) findViewById(R.id.to_icon);
        fromTv = (TextView) findViewById(R.id.from_tv);
        toTv = (TextView) findViewById(R.id.to_tv);
        swapBt = (ImageView) findViewById(R.id.swap_bt);
        navigateBt = (TextView) findViewById(R.id.navigation_bt);
        // The labels stay empty, not showing the prompt, until the first setter or setLan calls
        // update().
        fromTv.setText("");
        toTv.setText("");
        fromIcon.setImageResource(R.drawable.ic_location);
        toIcon.setImageResource(R.drawable.ic_location);
        swapBt.setContentDescription(LanguageController.getString("oceanterminal_swap"));
        if (ConstantValue.isLargeTextEnabled(context)){
            ConstantValue.resizeTextView(context,fromTv);
            ConstantValue.resizeTextView(context,toTv);
            ConstantValue.resizeTextView(context,navigateBt);
        }
        navigateBt.setOnClickListener(this);
        fromTv.setOnClickListener(this);
        toTv.setOnClickListener(this);
        swapBt.setOnClickListener(this);
        // Runs while mLan is still null; init and setLan do not refresh this text, and only a
        // later call to updateNavigationBtText applies the new language.
        updateNavigationBtText();
        initAnimation();
    }

    public boolean isLiftOn() {
        return naviChoices.isLiftOn();
    }

    public boolean isEscalatorOn() {
        return naviChoices.isEscalatorOn();
    }

    public boolean isStairOn() {
        return naviChoices.isStairOn();
    }
    public boolean isDisableOn() {
        return naviChoices.isDisableOn();
    }

    @Override
    public void onClick(View v) {
        // Swap is handled here. The other three views only forward to the listener, and their taps
        // are dropped when no listener is set.
        if (v == swapBt){
            startSwap();
        }else if (v == fromTv){
            if (nvl != null){
                nvl.onSrcClick();
            }
        }else if (v == toTv){
            if (nvl != null){
                nvl.onDesClick();
            }
        }else if (v == navigateBt){
            if (nvl != null){
                nvl.onNaviBtClick();
            }
        }
    }

    private void initAnimation(){

        // Each view gets its own Animation object: slide_down for the source views and slide_up
        // for the destination views. All four report to this class.
        fromTvAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        fromIconAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        toTvAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        toIconAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        fromTvAnim.setAnimationListener(this);
        fromIconAnim.setAnimationListener(this);
        toTvAnim.setAnimationListener(this);
        toIconAnim.setAnimationListener(this);

    }

    private void startSwap(){
        // The places are not exchanged here; the exchange waits for onAnimationEnd.
        fromTv.startAnimation(fromTvAnim);
        toTv.startAnimation(toTvAnim);
        fromIcon.startAnimation(fromIconAnim);
        toIcon.startAnimation(toIconAnim);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // All four animations share this listener, so the fourth end means the whole swap
        // animation has finished.
        animationEndCount ++;
        if (animationEndCount == 4){
            swap();
            animationEndCount = 0;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private void swap(){
        // The exchange runs on a later turn of the message queue, after the animation callback has
        // returned, and both labels are then redrawn.
        post(new Runnable() {
            @Override
            public void run() {
                NavigationPlaceInterface temp = fromLocation;
                fromLocation = toLocation;
                toLocation = temp;
                update();
            }
        });

    }

    public void init(String language) {
        // Stores the language without redrawing; setLan does the same and also redraws.
        mLan = language;
    }

    public void setSrcWithMyLocation() {
        // Each setter builds its place with the language current at the time of the call.
        fromLocation = new NavigationMyLocation(mLan);
        update();
    }

    public void setDesWithMyLocation() {
        toLocation = new NavigationMyLocation(mLan);
        update();
    }

    public void setSrc(Facility facility) {
        // The boolean passed to NavigationFacility is true for the source and false for the
        // destination.
        fromLocation = new NavigationFacility(facility, mLan, true);
        update();
    }

    public void setDes(Facility facility) {
        toLocation = new NavigationFacility(facility, mLan, false);
        update();
    }

    public void setSrc(Location point, List<Building> buildingList) {
        fromLocation = new NavigationLocation(point, buildingList, mLan);
        update();
    }

    public void setDes(Location point, List<Building> buildingList) {
        toLocation = new NavigationLocation(point, buildingList, mLan);
        update();
    }

    private void update() {
        // Both icons are reset on every call. A null place shows the localized prompt in
        // R.color.grayd, and a set place shows getName() in R.color.white.
        fromIcon.setImageResource(R.drawable.ic_location);
        toIcon.setImageResource(R.drawable.ic_location);
        if (fromLocation == null) {
            fromTv.setText(LanguageController.getString("select_source", mLan));
            int navigationPlaceHolderColor = getContext().getResources().getColor(R.color.grayd);
            fromTv.setTextColor(navigationPlaceHolderColor);
        } else {
            fromTv.setText(fromLocation.getName());
            int navigationPlaceColor = getContext().getResources().getColor(R.color.white);
            fromTv.setTextColor(navigationPlaceColor);
        }

        if (toLocation == null) {
            toTv.setText(LanguageController.getString("select_destination", mLan));
            int navigationPlaceHolderColor = getContext().getResources().getColor(R.color.grayd);
            toTv.setTextColor(navigationPlaceHolderColor);
        } else {
            toTv.setText(toLocation.getName());
            int navigationPlaceColor = getContext().getResources().getColor(R.color.white);
            toTv.setTextColor(navigationPlaceColor);
        }

    }

    public void updateNavigationBtText() {
        navigateBt.setText(LanguageController.getString("navigation",mLan));
    }

    public void setNavigationListener(NavigationViewListener nvl) {
        this.nvl = nvl;
    }

    public String getFromText() {
        // Returns the label as displayed, so it may be the prompt text, or empty before the first
        // update(), rather than a place name.
        return fromTv.getText().toString();
    }

    public String getToText() {
        return toTv.getText().toString();
    }

    public NavigationPlaceInterface getFromLocation() {
        return fromLocation;
    }

    public NavigationPlaceInterface getToLocation() {
        return toLocation;
    }

    public void setLan(String lan) {
        mLan = lan;
        update();
    }

    public void forceInputSrcDsc() {
        // Calls the listener without a null check, so setNavigationListener must have been called
        // first.
        nvl.onNaviBtClick();
    }

}
