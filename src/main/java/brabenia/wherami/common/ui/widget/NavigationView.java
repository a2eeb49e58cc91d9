/*
 * Shows a route picker with a source row, a destination row, a swap button, a navigate button, and
 * route options for lifts, escalators, stairs and a disabled-access switch. The host calls init,
 * then setSrc or setDes as places are picked. It reads the chosen locations, facilities and
 * myLocationPos back through the getters. Taps on the two rows and the navigate button are passed
 * on to a NavigationViewListener. Every change to the endpoints ends in update, which rebuilds
 * both labels from the shared from/to fields and mLan. The route-option flags are read from and
 * saved to PreferenceUtils, so they outlive the view.
 */
package brabenia.wherami.common.ui.widget;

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

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.PreferenceUtils;
import brabenia.wherami.lbs.datatype.Location;

public class NavigationView extends LinearLayout implements View.OnClickListener, Animation.AnimationListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Values of myLocationPos tell which end, if any, is the user's own position; swap exchanges
     * the first two and leaves NONE unchanged.
     */
    public static final int MY_LOCATION_ON_SRC = 0;
    public static final int MY_LOCATION_ON_DES = 1;
    public static final int MY_LOCATION_NONE = 2;

    private ImageView fromIcon;
    private ImageView toIcon;
    private TextView fromTv;
    private TextView toTv;
    private ImageView swapBt;
    private TextView navigateBt;
    private Animation fromTvAnim;
    private Animation fromIconAnim;
    private Animation toTvAnim;
    private Animation toIconAnim;

    private SiteConfig site;
    private Location fromLocation = null;
    private Location toLocation = null;
    /**
     * When an end has a facility, update shows the facility's name instead of that end's location
     * text.
     */
    private Facility fromFacility = null;
    private Facility toFacility = null;

    private int myLocationPos = MY_LOCATION_NONE;
    /**
     * Language key passed to LanguageController for every label; only init assigns it, so it stays
     * null until then.
     */
    private String mLan;

    /**
     * Counts finished swap animations; it goes back to 0 after the fourth, so the next swap counts
     * from zero again.
     */
    private int animationEndCount = 0;
    private LinearLayout optionsForNormal;

    private NavigationViewListener nvl;

    private LinearLayout liftBt;
    private LinearLayout escalatorBt;
    private LinearLayout stairBt;
    private Switch diableSwitch;
    private ImageView disableIv;
    private ImageView liftIv;
    private ImageView escalatorIv;
    private ImageView stairIv;
    private CheckBox liftCb;
    private CheckBox escalatorCb;
    private CheckBox stairCb;
    /**
     * Route-option flags; while isDisable is on they are forced to true and the user's own choices
     * are kept in the Temp fields.
     */
    public boolean isLift;
    public boolean isEsca;
    public boolean isStair;
    public boolean isDisable;
    public boolean isLiftTemp;
    public boolean isEscaTemp;
    public boolean isStairTemp;

    /**
     * Stays false while the constructor restores the switch, so onCheckedChanged ignores that
     * programmatic setChecked.
     */
    public boolean disableSwitchInited;

    public interface NavigationViewListener {
        void onSrcClick();

        void onDesClick();

        void onNaviBtClick();
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.navigation_view, this);

        diableSwitch = (Switch) findViewById(R.id.diable_switch);
        diableSwitch.setOnCheckedChangeListener(this);
        optionsForNormal = (LinearLayout) findViewById(R.id.options_for_nomal);
        fromIcon = (ImageView) findViewById(R.id.from_icon);
        toIcon = (ImageView) findViewById(R.id.to_icon);
        fromTv = (TextView) findViewById(R.id.from_tv);
        toTv = (TextView) findViewById(R.id.to_tv);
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

        disableIv = (ImageView) findViewById(R.id.disable_iv);
        liftIv = (ImageView) findViewById(R.id.lift_iv);
        escalatorIv = (ImageView) findViewById(R.id.elevator_iv);
        stairIv = (ImageView) findViewById(R.id.stair_iv);

        liftCb = (CheckBox) findViewById(R.id.lift_cb);
        escalatorCb = (CheckBox) findViewById(R.id.elevator_cb);
        stairCb = (CheckBox) findViewById(R.id.stair_cb);

        // With nothing saved, all three route types are allowed and disabled access is off.
        isLift = PreferenceUtils.getBooleanValue(getContext(), PreferenceUtils.NAVI_LIFT, true);
        isEsca = PreferenceUtils.getBooleanValue(getContext(), PreferenceUtils.NAVI_ELE, true);
        isStair = PreferenceUtils.getBooleanValue(getContext(), PreferenceUtils.NAVI_STAIR, true);
        isDisable = PreferenceUtils.getBooleanValue(getContext(), PreferenceUtils.NAVI_DISABLE, false);

        // Icons and checkboxes are drawn before the disabled branch, so they show the saved
        // choices rather than the forced all-true values.
        updateTypesChoices();

        // Restores the disabled mode directly instead of through onCheckedChanged, which would
        // flip isDisable a second time.
        if (isDisable) {
            diableSwitch.setChecked(true);
            disableIv.setImageResource(R.drawable.ic_disable_white);
            optionsForNormal.setVisibility(GONE);
            disableOn();
        } else {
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
     * Copies the three choices into the Temp fields and then allows every route type.
     */
    public void disableOn() {
        isLiftTemp = isLift;
        isEscaTemp = isEsca;
        isStairTemp = isStair;

        isLift = true;
        isEsca = true;
        isStair = true;
    }

    /**
     * Puts back the choices saved by disableOn; if disableOn never ran, all three become the Temp
     * fields' default of false.
     */
    public void disableOff() {
        isLift = isLiftTemp;
        isEsca = isEscaTemp;
        isStair = isStairTemp;
    }

    /**
     * Sets each icon (white when allowed, lightwhite when not) and each checkbox from the three
     * flags; it does not save anything.
     */
    public void updateTypesChoices() {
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

    @Override
    public void onClick(View v) {
        // Swap only starts the animations; the fields change later, once onAnimationEnd has
        // counted all four.
        if (v == swapBt) {
            startSwap();

        } else if (v == fromTv) {
            // Row and button taps are dropped when no listener has been set.
            if (nvl != null)
                nvl.onSrcClick();

        } else if (v == toTv) {
            if (nvl != null)
                nvl.onDesClick();

        } else if (v == navigateBt) {
            if (nvl != null)
                nvl.onNaviBtClick();

        } else if (v == liftBt) {
            // Each option row flips its flag, redraws that row the way updateTypesChoices does,
            // and saves at once; e.g. lift true becomes false, gets the lightwhite icon, is
            // unchecked and NAVI_LIFT is stored as false.
            isLift = !isLift;
            if (isLift) {
                liftIv.setImageResource(R.drawable.ic_lift_white);
                liftCb.setChecked(true);
            } else {
                liftIv.setImageResource(R.drawable.ic_lift_lightwhite);
                liftCb.setChecked(false);
            }
            PreferenceUtils.saveBooleanValue(getContext(), PreferenceUtils.NAVI_LIFT, isLift);

        } else if (v == escalatorBt) {
            isEsca = !isEsca;
            if (isEsca) {
                escalatorIv.setImageResource(R.drawable.ic_escalator_white);
                escalatorCb.setChecked(true);
            } else {
                escalatorIv.setImageResource(R.drawable.ic_escalator_lightwhite);
                escalatorCb.setChecked(false);
            }
            PreferenceUtils.saveBooleanValue(getContext(), PreferenceUtils.NAVI_ELE, isEsca);

        } else if (v == stairBt) {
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
     * The from row slides down and the to row slides up; all four animations report to this view
     * so onAnimationEnd can count them.
     */
    private void initAnimation() {
        fromTvAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        fromIconAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        toTvAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        toIconAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);

        fromTvAnim.setAnimationListener(this);
        fromIconAnim.setAnimationListener(this);
        toTvAnim.setAnimationListener(this);
        toIconAnim.setAnimationListener(this);
    }

    /**
     * Starts the four animations together; each one that ends adds one to animationEndCount.
     */
    private void startSwap() {
        fromTv.startAnimation(fromTvAnim);
        toTv.startAnimation(toTvAnim);
        fromIcon.startAnimation(fromIconAnim);
        toIcon.startAnimation(toIconAnim);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // E.g. after the from text, to text, from icon and to icon animations end, the count
        // reaches 4, swap runs and the count returns to 0.
        animationEndCount++;

        // swap only once all four swap animations have finished
        if (animationEndCount == 4) {
            swap();
            animationEndCount = 0;
        }
    }

    /**
     * Posted to the view's message queue, so the exchange and the relabel run after the current
     * animation callback returns.
     */
    private void swap() {
        post(new Runnable() {
            @Override
            public void run() {
                Location temp = fromLocation;
                fromLocation = toLocation;
                toLocation = temp;

                Facility tempF = fromFacility;
                fromFacility = toFacility;
                toFacility = tempF;

                // The own-position marker moves with its endpoint: SRC becomes DES and DES becomes
                // SRC.
                if (myLocationPos == MY_LOCATION_ON_DES) {
                    myLocationPos = MY_LOCATION_ON_SRC;

                } else if (myLocationPos == MY_LOCATION_ON_SRC) {
                    myLocationPos = MY_LOCATION_ON_DES;
                }

                update();
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Turning the switch on hides the normal options and allows every route type. Turning it off
     * restores the saved choices before showing the options again. Either way, the new state is
     * saved under NAVI_DISABLE.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!disableSwitchInited) {
            return;
        }

        // Flips the flag instead of reading isChecked, which is why the guard above must skip the
        // constructor's restore.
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
     * Replaces every endpoint field, the site used for location labels and the language, then
     * relabels both rows.
     */
    public void init(SiteConfig _site, Location _fromLocation, Location _toLocation, Facility _fromFacility,
                     Facility _toFacility, int _myLocationPos, String lan) {
        site = _site;
        fromLocation = _fromLocation;
        toLocation = _toLocation;
        fromFacility = _fromFacility;
        toFacility = _toFacility;
        myLocationPos = _myLocationPos;
        mLan = lan;

        update();
    }

    /**
     * A source that is not the user's position clears the marker only if the marker was on the
     * source; e.g. DES stays DES, and SRC becomes NONE.
     */
    public void setSrc(Location _fromLocation, Facility _fromFacility, boolean isMyLocation) {
        fromLocation = _fromLocation;
        fromFacility = _fromFacility;

        if (isMyLocation) {
            myLocationPos = MY_LOCATION_ON_SRC;
        } else if (myLocationPos == MY_LOCATION_ON_SRC) {
            myLocationPos = MY_LOCATION_NONE;
        }

        update();
    }

    /**
     * Works like setSrc, but for the destination end and MY_LOCATION_ON_DES.
     */
    public void setDes(Location _toLocation, Facility _toFacility, boolean isMyLocation) {
        toLocation = _toLocation;
        toFacility = _toFacility;

        if (isMyLocation) {
            myLocationPos = MY_LOCATION_ON_DES;
        } else if (myLocationPos == MY_LOCATION_ON_DES) {
            myLocationPos = MY_LOCATION_NONE;
        }

        update();
    }

    /**
     * Each end's label comes from the facility name first, then the my-location text, then the
     * area and building text, and otherwise a grey prompt. Icons and the text colour are reset
     * first, so an earlier my-location circle or grey prompt does not linger.
     */
    private void update() {
        String facilityName;

        diableSwitch.setTextOn(LanguageController.getString("switch_on", mLan));
        diableSwitch.setTextOff(LanguageController.getString("switch_off", mLan));

        fromIcon.setImageResource(R.drawable.ic_location);
        toIcon.setImageResource(R.drawable.ic_location);
        int white = getContext().getResources().getColor(R.color.white);
        fromTv.setTextColor(white);
        if (fromFacility != null) {
            // A pure name equal to "{}" falls back to the facility's multi-type description; any
            // other name is parsed as per-language JSON for mLan.
            if (fromFacility.getPureName().equals("{}")) {
                facilityName = fromFacility.getMultiTypeDescription(mLan);
            } else {
                facilityName = LanguageController.parseLanJson(fromFacility.getPureName(), mLan);
            }

            fromTv.setText(facilityName);

        } else if (myLocationPos == MY_LOCATION_ON_SRC && fromLocation != null) {
            fromTv.setText(LanguageController.getString("button_my_location", mLan));
            fromIcon.setImageResource(R.drawable.ic_circle);

        } else if (fromLocation != null) {
            fromTv.setText(getLocationString(fromLocation));

        } else {
            fromTv.setText(LanguageController.getString("select_source", mLan));
            int grey = getContext().getResources().getColor(R.color.grayd);
            fromTv.setTextColor(grey);
        }

        // The destination row follows the same order as the source row above.
        white = getContext().getResources().getColor(R.color.white);
        toTv.setTextColor(white);
        if (toFacility != null) {
            if (toFacility.getPureName().equals("{}")) {
                facilityName = toFacility.getMultiTypeDescription(mLan);
            } else {
                facilityName = LanguageController.parseLanJson(toFacility.getPureName(), mLan);
            }
            toTv.setText(facilityName);

        } else if (myLocationPos == MY_LOCATION_ON_DES && toLocation != null) {
            toTv.setText(LanguageController.getString("button_my_location", mLan));
            toIcon.setImageResource(R.drawable.ic_circle);

        } else if (toLocation != null) {
            toTv.setText(getLocationString(toLocation));

        } else {
            toTv.setText(LanguageController.getString("select_destination", mLan));
            int grey = getContext().getResources().getColor(R.color.grayd);
            toTv.setTextColor(grey);
        }
    }

    private String getLocationString(Location location) {
        // Returns an empty string until init supplies a site.
        if (site == null) {
            return "";
        }

        String areaName = "";
        String buildingName = "";
        // Every building is checked, so if several hold the area, the last one wins; with no match
        // both names stay empty and only the point part is shown.
        for (Building b : site.getBuildings()) {
            Area a = b.getArea(location.areaId);
            if (a != null) {
                areaName = LanguageController.parseLanJson(a.getName(), mLan);
                buildingName = LanguageController.parseLanJson(b.getName(), mLan);
            }
        }

        // E.g. area "Hall", building "A" and pts {12, 34} give "Hall A (12,34)".
        return areaName + " " + buildingName + " (" + location.pts[0] + "," + location.pts[1] + ")";
    }

    public void updateNavigationBtText() {
        // Reads mLan when called, so the text uses whatever language is set at that moment.
        navigateBt.setText(LanguageController.getString("navigation", mLan));
    }

    public void setNavigationListener(NavigationViewListener nvl) {
        this.nvl = nvl;
    }

    /**
     * Returns the label exactly as shown, which may be a prompt rather than a place name.
     */
    public String getFromText() {
        return fromTv.getText().toString();
    }

    public String getToText() {
        return toTv.getText().toString();
    }

    /**
     * Returns one of the MY_LOCATION_ constants.
     */
    public int getMyLocationPos() {
        return myLocationPos;
    }

    public Location getFromLocation() {
        return fromLocation;
    }

    public Location getToLocation() {
        return toLocation;
    }

    public Facility getFromFacility() {
        return fromFacility;
    }

    public Facility getToFacility() {
        return toFacility;
    }
}
