/*
 * Route-planning panel that holds a source place, a destination place and the route-type choices:
 * lift, escalator, stair and a "disable" switch. Taps on the from text, the to text or the
 * navigate button are forwarded to a NavigationViewListener. The setSrc and setDes methods build
 * places in the current language, and update redraws both labels. The swap button plays four slide
 * animations and exchanges source and destination once all four have ended. Each route-type toggle
 * is saved at once; turning disable on forces all three types on, and turning it off restores the
 * earlier choices.
 */
package garnenia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.lbs.datatype.Location;

public class NewNavigationView extends LinearLayout implements View.OnClickListener,
        Animation.AnimationListener,CompoundButton.OnCheckedChangeListener{

    private TextView fromTv,toTv,navigateBt;
    private ImageView swapBt;
    private ImageView fromIcon,toIcon;

    private NavigationPlaceInterface fromLocation,toLocation;

    private String mLan;

    private Animation fromTvAnim,fromIconAnim,toTvAnim,toIconAnim;

    private NavigationViewListener nvl;

    /**
     * Counts finished swap animations; it reaches 4 once per swap and is then reset.
     */
    private int animationEndCount = 0;

    private Switch diableSwitch;

    private LinearLayout optionsForNormal,liftBt,escalatorBt,stairBt;
    private ImageView disableIv,liftIv,escalatorIv,stairIv;
    private CheckBox liftCb,escalatorCb,stairCb;

    /**
     * The current route-type choices. While isDisable is true, all three types are forced on.
     */
    public boolean isLift,isEsca,isStair,isDisable;

    /**
     * The temp flags hold the choices saved by disableOn for disableOff to restore.
     * disableSwitchInited is false during construction so that onCheckedChanged ignores the
     * constructor's own setChecked.
     */
    public boolean isLiftTemp,isEscaTemp,isStairTemp,disableSwitchInited;
    /**
     * Loads the four stored choices: lift, escalator and stair default to true, and disable
     * defaults to false. The texts are set before init supplies a language, so mLan is still null
     * when updateNavigationBtText runs here.
     */
    public NewNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.new_navigation_view,this);

        diableSwitch = (Switch) findViewById(R.id.diable_switch);
        diableSwitch.setOnCheckedChangeListener(this);
        optionsForNormal = (LinearLayout) findViewById(R.id.options_for_nomal);
        fromIcon = (ImageView) findViewById(R.id.from_icon);
        toIcon = (ImageView) findViewById(R.id.to_icon);
        fromTv = (TextView)findViewById(R.id.from_tv);
        toTv = (TextView)findViewById(R.id.to_tv);
        swapBt = (ImageView) findViewById(R.id.swap_bt);
        navigateBt = (TextView) findViewById(R.id.navigation_bt);

        fromTv.setText("");
        toTv.setText("");
        fromIcon.setImageResource(R.drawable.ic_location);
        toIcon.setImageResource(R.drawable.ic_location);

        liftBt = (LinearLayout) findViewById(R.id.lift_bt);
        escalatorBt = (LinearLayout) findViewById(R.id.elevator_bt);
        stairBt = (LinearLayout) findViewById(R.id.stair_bt);
        liftBt.setOnClickListener(this);
        escalatorBt.setOnClickListener(this);
        stairBt.setOnClickListener(this);
        disableIv =(ImageView) findViewById(R.id.disable_iv);
        liftIv = (ImageView) findViewById(R.id.lift_iv);
        escalatorIv = (ImageView) findViewById(R.id.elevator_iv);
        stairIv = (ImageView) findViewById(R.id.stair_iv);

        liftCb = (CheckBox) findViewById(R.id.lift_cb);
        escalatorCb = (CheckBox) findViewById(R.id.elevator_cb);
        stairCb = (CheckBox) findViewById(R.id.stair_cb);

        //init navi option data

        isLift = PreferenceUtils.getBooleanValue(getContext(),PreferenceUtils.NAVI_LIFT,true);
        isEsca = PreferenceUtils.getBooleanValue(getContext(),PreferenceUtils.NAVI_ELE,true);
        isStair = PreferenceUtils.getBooleanValue(getContext(),PreferenceUtils.NAVI_STAIR,true);
        isDisable = PreferenceUtils.getBooleanValue(getContext(),PreferenceUtils.NAVI_DISABLE,false);

        // Icons and checkboxes are drawn from the stored choices before disableOn overwrites the
        // flags, so they still show the user's own selection.
        updateTypesChoices();

        // The switch is checked before disableSwitchInited is set, so the resulting callback
        // returns early and isDisable is not flipped a second time.
        if(isDisable){
            diableSwitch.setChecked(true);
            disableIv.setImageResource(R.drawable.ic_disable_white);
            optionsForNormal.setVisibility(GONE);
            disableOn();
        }
        else{
            disableIv.setImageResource(R.drawable.ic_disable_lightwhite);
            optionsForNormal.setVisibility(VISIBLE);
        }

        disableSwitchInited = true;

        navigateBt.setOnClickListener(this);
        fromTv.setOnClickListener(this);
        toTv.setOnClickListener(this);
        swapBt.setOnClickListener(this);

        updateNavigationBtText();
        initAnimation();
    }

    /**
     * Must alternate with disableOff. Two calls in a row would copy the forced true values into
     * the temps.
     */
    public void disableOn(){
        isLiftTemp = isLift;
        isEscaTemp = isEsca;
        isStairTemp = isStair;
        isLift = true;
        isEsca = true;
        isStair = true;
    }
    /**
     * Restores what the last disableOn saved. Preferences are untouched because disableOn never
     * wrote the forced values.
     */
    public void disableOff(){
        isLift = isLiftTemp;
        isEsca = isEscaTemp;
        isStair = isStairTemp;
    }

    /**
     * Sets each type's icon (white when on, light white when off) and its checkbox from the flags.
     * It saves nothing.
     */
    public void updateTypesChoices(){
        if (isLift) {
            liftIv.setImageResource(R.drawable.ic_lift_white);
            liftCb.setChecked(true);
        } else {
            liftIv.setImageResource(R.drawable.ic_lift_lightwhite);
            liftCb.setChecked(false);
        }

        if (isEsca) {
            escalatorIv.setImageResource(R.drawable.ic_escalator_white);
            escalatorCb.setChecked(true);
        } else {
            escalatorIv.setImageResource(R.drawable.ic_escalator_lightwhite);
            escalatorCb.setChecked(false);
        }

        if (isStair) {
            stairIv.setImageResource(R.drawable.ic_stair_white);
            stairCb.setChecked(true);

        } else {
            stairIv.setImageResource(R.drawable.ic_stair_lightwhite);
            stairCb.setChecked(false);
        }
    }

    public interface NavigationViewListener{
        public void onSrcClick();
        public void onDesClick();
        public void onNaviBtClick();
    }

    @Override
    public void onClick(View view) {
        // Source, destination and navigate taps reach the listener only when one is set. The three
        // route-type rows instead toggle their flag, redraw it and persist it under their own key.
        if(view==swapBt){
            startSwap();
        }
        else if(view==fromTv){
            if(nvl!=null)
                nvl.onSrcClick();
        }
        else if (view==toTv){
            if(nvl!=null)
                nvl.onDesClick();
        }
        else if(view==navigateBt){
            if(nvl!=null)
                nvl.onNaviBtClick();
        }
        else if(view==liftBt){
            isLift = !isLift;
            if (isLift) {
                liftIv.setImageResource(R.drawable.ic_lift_white);
                liftCb.setChecked(true);
            } else {
                liftIv.setImageResource(R.drawable.ic_lift_lightwhite);
                liftCb.setChecked(false);
            }
            PreferenceUtils.saveBooleanValue(getContext(), PreferenceUtils.NAVI_LIFT, isLift);
        }
        else if(view==escalatorBt){
            isEsca = !isEsca;
            if (isEsca) {
                escalatorIv.setImageResource(R.drawable.ic_escalator_white);
                escalatorCb.setChecked(true);
            } else {
                escalatorIv.setImageResource(R.drawable.ic_escalator_lightwhite);
                escalatorCb.setChecked(false);
            }
            PreferenceUtils.saveBooleanValue(getContext(), PreferenceUtils.NAVI_ELE, isEsca);
        }
        else if(view==stairBt){
            isStair = !isStair;
            if (isStair) {
                stairIv.setImageResource(R.drawable.ic_stair_white);
                stairCb.setChecked(true);

            } else {
                stairIv.setImageResource(R.drawable.ic_stair_lightwhite);
                stairCb.setChecked(false);
            }
            PreferenceUtils.saveBooleanValue(getContext(), PreferenceUtils.NAVI_STAIR, isStair);
        }
    }

    /**
     * Source elements slide down and destination elements slide up. This view listens to all four
     * animations so it can tell when the whole swap has finished.
     */
    private void initAnimation(){
        fromTvAnim = AnimationUtils.loadAnimation(getContext(),R.anim.slide_down);
        fromIconAnim = AnimationUtils.loadAnimation(getContext(),R.anim.slide_down);
        toTvAnim = AnimationUtils.loadAnimation(getContext(),R.anim.slide_up);
        toIconAnim = AnimationUtils.loadAnimation(getContext(),R.anim.slide_up);

        fromTvAnim.setAnimationListener(this);
        fromIconAnim.setAnimationListener(this);
        toTvAnim.setAnimationListener(this);
        toIconAnim.setAnimationListener(this);
    }

    /**
     * The places themselves stay unchanged until onAnimationEnd has counted all four endings.
     */
    private void startSwap(){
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
        animationEndCount++;
        // Only the fourth ending triggers the exchange. For example, after fromTv, toTv and
        // fromIcon have ended the count is 3, and nothing happens yet.
        if(animationEndCount==4){
            swap();
            animationEndCount = 0;
        }
    }

    private void swap(){
        // Posting runs the exchange on a later message-loop pass, after the current animation
        // callback has returned.
        post(new Runnable() {
            @Override
            public void run() {
                // A null side moves across as null, and update then shows the select prompt for
                // it.
                NavigationPlaceInterface npi = fromLocation;
                fromLocation = toLocation;
                toLocation = npi;
                update();
            }
        });

    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips the callback fired by the constructor's setChecked.
        if(!disableSwitchInited)
            return;
        // Flips the flag instead of reading isChecked, so it stays in step only if each callback
        // reports a real change. For example, if isDisable is false and the user checks the
        // switch, isDisable becomes true, the panel hides, disableOn saves and forces the three
        // choices, and true is stored under NAVI_DISABLE.
        isDisable = !isDisable;

            if (isDisable) {
                disableIv.setImageResource(R.drawable.ic_disable_white);
                optionsForNormal.setVisibility(GONE);
                disableOn();
            } else {
                disableOff();
                disableIv.setImageResource(R.drawable.ic_disable_lightwhite);
                optionsForNormal.setVisibility(VISIBLE);
            }
            PreferenceUtils.saveBooleanValue(getContext(), PreferenceUtils.NAVI_DISABLE, isDisable);
    }

    /**
     * Sets the language for later place construction and lookups without redrawing; setLan also
     * calls update.
     */
    public void init(String language){
        mLan = language;
    }

    /**
     * Each setter replaces one side with a new place built in the current mLan and redraws both
     * sides.
     */
    public void setSrcWithMyLocation(){
        fromLocation = new NavigationMyLocation(mLan);
        update();
    }

    public void setDesWithMyLocation(){
        toLocation = new NavigationMyLocation(mLan);
        update();
    }

    /**
     * A facility used as the source contributes its exit points, and as the destination its
     * entrance points.
     */
    public void setSrc(Facility f){
        fromLocation = new NavigationFacility(f,mLan,true);
        update();
    }

    public void setDes(Facility f){
        toLocation = new NavigationFacility(f,mLan,false);
        update();
    }

    public void setSrc(Location loc,List<Building> b){
        fromLocation = new NavigationLocation(loc,b,mLan);
        update();
    }

    public void setDes(Location loc,List<Building> b){
        toLocation = new NavigationLocation(loc,b,mLan);
        update();
    }



    /**
     * Also refreshes the switch's on and off labels. An empty side shows the localised select
     * prompt in grayd, and a filled side shows its place name in white.
     */
    private void update(){
        diableSwitch.setTextOn(LanguageController.getString("switch_on", mLan));
        diableSwitch.setTextOff(LanguageController.getString("switch_off", mLan));

        fromIcon.setImageResource(R.drawable.ic_location);
        toIcon.setImageResource(R.drawable.ic_location);

        if(fromLocation==null){
            fromTv.setText(LanguageController.getString("select_source",mLan));
            int color = getContext().getResources().getColor(R.color.grayd);
            fromTv.setTextColor(color);
        }
        else{
            fromTv.setText(fromLocation.getName());
            int color = getContext().getResources().getColor(R.color.white);
            fromTv.setTextColor(color);
        }

        if(toLocation==null){
            toTv.setText(LanguageController.getString("select_destination",mLan));
            int color = getContext().getResources().getColor(R.color.grayd);
            toTv.setTextColor(color);
        }
        else{
            toTv.setText(toLocation.getName());
            int color = getContext().getResources().getColor(R.color.white);
            toTv.setTextColor(color);
        }
    }

    public void updateNavigationBtText(){
        navigateBt.setText(LanguageController.getString("navigation",mLan));
    }

    public void setNavigationListener(NavigationViewListener nvl){
        this.nvl = nvl;
    }

    /**
     * Returns the label as shown, which is the select prompt when that side is empty.
     */
    public String getFromText(){
        return fromTv.getText().toString();
    }

    public String getToText(){
        return toTv.getText().toString();
    }

    public NavigationPlaceInterface getFromLocation(){
        return fromLocation;
    }

    public NavigationPlaceInterface getToLocation(){
        return toLocation;
    }

    /**
     * update reads each place's cached name, so the places' own updateText must run to relocalise
     * them. The navigate button text is set only by updateNavigationBtText.
     */
    public void setLan(String language){
        mLan = language;
        update();
    }
}
