/*
 * Two navigation options, "normal" and "disable", each shown as a checkbox plus icon and stored as
 * a boolean preference. init inflates the layout and wraps each checkbox and icon pair in a
 * NaviButton, which loads its stored state and draws it. A tap on either option row flips that
 * option, sets the other one to the tapped option's former state, and then notifies the listener.
 * The getters derive lift, escalator and stair permissions from the two states.
 */
package garnenia;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.PreferenceUtils;

public class NaviChoices extends FrameLayout implements View.OnClickListener {


    private LinearLayout normalBt, disableBt;
    private NaviButton normalButton, disableButton;
    private ImageView normalIv, disableIv;
    private CheckBox normalCb, disableCb;
    private static final boolean LIFT_DEFAULT_VAL = true;
    private static final boolean ESCALATOR_DEFAULT_VAL = true;
    private static final boolean DISABLE_DEFAULT_VAL = false;
    /**
     * Called after each handled tap. If it is null, taps still change and persist the state.
     */
    private OnOptionChangedListener onOptionChangedListener;

    public void setOnOptionChangedListener(OnOptionChangedListener onOptionChangedListener) {
        this.onOptionChangedListener = onOptionChangedListener;
    }

    public interface OnOptionChangedListener {
        void onOptionChanged();
    }


    @Override
    public void onClick(View view) {

        // The other option takes this option's old state before this one is inverted. For example,
        // with normal on and disable off, a tap turns disable on and then normal off. The first
        // call must read isTurnOn before the second call changes it.
        if (view == normalBt) {
            disableButton.turnOn(normalButton.isTurnOn);
            normalButton.turnOn(!normalButton.isTurnOn);
            if (onOptionChangedListener != null) {
                onOptionChangedListener.onOptionChanged();
            }
        } else if (view == disableBt) {


            normalButton.turnOn(disableButton.isTurnOn);
            disableButton.turnOn(!disableButton.isTurnOn);

            if (onOptionChangedListener != null) {
                onOptionChangedListener.onOptionChanged();
            }
        }
    }

    /**
     * Binds one checkbox and icon to a preference key. isTurnOn mirrors the stored value, and each
     * change is written back immediately.
     */
    private class NaviButton {
        private ImageView mImg;
        private CheckBox mCheckBox;
        protected boolean isTurnOn, isInited;
        private String mPreferenceTag;
        private int mTurnOnRes, mTurnOffRes;
        /**
         * This is initialised before the constructor body runs, so the outer view's context must
         * already exist, as it does in init.
         */
        private Context applicationContext = NaviChoices.this.getContext().getApplicationContext();

        /**
         * Loads the stored value, or defalutVal when none is stored. It applies that value while
         * isInited is still false, so this first turnOn always updates the checkbox, the icon and
         * the preference.
         */
        private NaviButton(CheckBox checkBox, ImageView imageView, int turnOnRes, int turnOffRes, String preferenceTag, boolean defalutVal) {
            mCheckBox = checkBox;
            mImg = imageView;
            mTurnOnRes = turnOnRes;
            mTurnOffRes = turnOffRes;
            mPreferenceTag = preferenceTag;
            isTurnOn = PreferenceUtils.getBooleanValue(applicationContext, mPreferenceTag, defalutVal);
            turnOn(isTurnOn);
            isInited = true;
        }

        /**
         * After construction, asking for the state already held returns without touching views or
         * preferences. Otherwise it sets the flag, checks or unchecks the box, switches between
         * the on and off drawables and saves the value.
         */
        protected void turnOn(boolean turnOn) {
            if (turnOn) {
                if (isInited && isTurnOn)
                    return;
                isTurnOn = true;
                mCheckBox.setChecked(isTurnOn);
                mImg.setImageResource(mTurnOnRes);
                PreferenceUtils.saveBooleanValue(applicationContext, mPreferenceTag, isTurnOn);
            } else {
                if (isInited && !isTurnOn)
                    return;
                isTurnOn = false;
                mCheckBox.setChecked(isTurnOn);
                mImg.setImageResource(mTurnOffRes);
                PreferenceUtils.saveBooleanValue(applicationContext, mPreferenceTag, isTurnOn);
            }
        }
    }

    public NaviChoices(Context context) {
        super(context);
        init(context);
    }

    public NaviChoices(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    @TargetApi(11)
    public NaviChoices(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    @TargetApi(21)
    public NaviChoices(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);

    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.navi_choices, this, true);
        normalBt = (LinearLayout) findViewById(R.id.normal_bt);
        normalBt.setOnClickListener(this);
        disableBt = (LinearLayout) findViewById(R.id.disable_bt);
        disableBt.setOnClickListener(this);
        normalIv = (ImageView) findViewById(R.id.normal_iv);
        disableIv = (ImageView) findViewById(R.id.disable_iv);
        disableCb = (CheckBox) findViewById(R.id.disable_cb);
        normalCb = (CheckBox) findViewById(R.id.normal_cb);
        normalCb.setContentDescription(LanguageController.getString("oceanterminal_normal"));
        disableCb.setContentDescription(LanguageController.getString("oceanterminal_disabled"));

        // The normal option is stored under NAVI_LIFT and the disable option under NAVI_DISABLE.
        // NewNavigationView reads these same keys for its lift and disable settings.
        normalButton = new NaviButton(normalCb, normalIv, R.drawable.ic_normal_white, R.drawable.ic_normal_lightwhite, PreferenceUtils.NAVI_LIFT, LIFT_DEFAULT_VAL);
        disableButton = new NaviButton(disableCb, disableIv, R.drawable.ic_disable_white, R.drawable.ic_disable_lightwhite, PreferenceUtils.NAVI_DISABLE, DISABLE_DEFAULT_VAL);
    }

    /**
     * Lifts are allowed when either option is on. Escalators and stairs follow the normal option
     * only, so with just disable on they report false.
     */
    public boolean isLiftOn() {
        return normalButton.isTurnOn || disableButton.isTurnOn;
    }

    public boolean isEscalatorOn() {
        return normalButton.isTurnOn;
    }

    public boolean isStairOn() {
        return normalButton.isTurnOn;
    }

    public boolean isDisableOn() {
        return disableButton.isTurnOn;
    }

}
