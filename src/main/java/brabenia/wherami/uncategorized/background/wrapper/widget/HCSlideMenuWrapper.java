/*
 * Hosts a drawer-based slide menu inflated from hc_slide_menu_wrapper. init grabs the DrawerLayout
 * and keeps the constructor's Context; openDrawer and closeDrawer then slide the drawer from the
 * start edge. setSlideMenu, called once the host activity is known, hides unwanted entries and
 * wires each menu button to log its click through the application's network module and then
 * navigate. It also sets the localized labels and enlarges them when large text is on. homeMode,
 * read at click time, decides whether navigating away finishes the current activity.
 */
package brabenia.wherami.uncategorized.background.wrapper.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import evrelio.ConstantValue;
import evrelio.application.SyncDataEvent;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.DirectoryFavoriteListSlideMenuActivity;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.uncategorized.NewInfoActivity;
import brabenia.wherami.uncategorized.NewMapActivity;
import brabenia.wherami.uncategorized.NewMenuActivity;
import brabenia.wherami.uncategorized.NewNewDirectoryActivity;
import brabenia.wherami.uncategorized.NewSettingActivity;

import garnenia.FrameworkWrapper;
import garnenia.HCConstants;

import wherami.oceanterminal.R;

public class HCSlideMenuWrapper extends FrameworkWrapper {

    /**
     * When false, the map, directory, facility, about us, favorites and setting entries finish the
     * current activity before opening their target; when true, that activity is left open. The
     * home entry finishes it either way.
     */
    private boolean homeMode = false;
    /**
     * Looked up once in init. If the layout lacks drawer_layout it stays null, and openDrawer,
     * closeDrawer and setSlideMenu all throw.
     */
    private DrawerLayout drawerLayout;
    /**
     * The click handlers cast context.getApplicationContext() to MyApplication, so that cast must
     * hold. The large-text check and resizing also use this context.
     */
    private Context context;
    public HCSlideMenuWrapper(Context context) {
        super(context);
        init(context);
    }

    public HCSlideMenuWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HCSlideMenuWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HCSlideMenuWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Runs after super(...), so drawer_layout must already be findable when the superclass
     * constructor returns.
     */
    private void init(Context context){
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.context = context;
    }

    @Override
    protected View getBackground (LayoutInflater inflater, ViewGroup container){
        return inflater.inflate(R.layout.hc_slide_menu_wrapper, container, false);
    }

    /**
     * Gravity.START means the left edge in left-to-right layouts and the right edge in
     * right-to-left ones.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * The listeners capture activity, so they act on the activity passed here. hideViewIds may be
     * empty but not null. Each id in it must exist in this layout, or findViewById returns null
     * and setVisibility throws.
     */
    public void setSlideMenu(final Activity activity, int [] hideViewIds) {
        // A transparent scrim leaves the content behind the open drawer undimmed.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        // Unlocked, the drawer can also be swiped open or closed by the user, not only opened
        // through openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        for (int hideViewId: hideViewIds){
            // GONE removes the entry from layout, so the remaining entries close up with no gap.
            findViewById(hideViewId).setVisibility(GONE);
        }

        // Each handler first reports the click to the network module. The entry's label is fetched
        // with LANGUAGE_EN_KEY rather than in the current language.
        findViewById(R.id.slide_menu_home_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyApplication)context.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_home", LanguageController.LANGUAGE_EN_KEY));
                        // Home finishes the activity regardless of homeMode and starts nothing
                        // new.
                        ActivityUtils.finishWithoutTransition(activity);
                    }
                });

        findViewById(R.id.slide_menu_map_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finish is called before the new activity is started. finish only
                        // schedules closing, so the later start from the same activity still goes
                        // ahead.
                        if (!homeMode)
                            activity.finish();
                        ((MyApplication)context.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_map", LanguageController.LANGUAGE_EN_KEY));
                        ActivityUtils.startActivityWithoutTransition(activity, new Intent(activity, NewMapActivity.class));
                    }
                });

        findViewById(R.id.slide_menu_directory_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!homeMode)
                            activity.finish();
                        Intent intent = new Intent(activity, NewNewDirectoryActivity.class);
                        // The directory screen gets a localized title extra. The facility entry
                        // opens the same screen with parentId instead and no title.
                        intent.putExtra("title", LanguageController.getString("oceanterminal_tab_directory"));
                        ((MyApplication)context.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_directory", LanguageController.LANGUAGE_EN_KEY));
                        ActivityUtils.startActivityWithoutTransition(activity, intent);
                    }
                });

        findViewById(R.id.slide_menu_facility_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!homeMode)
                            activity.finish();
                        Intent intent = new Intent(activity, NewNewDirectoryActivity.class);
                        // Same screen as the directory entry, given
                        // HCConstants.HARDCODED_FAC_TYPE_ID as parentId.
                        intent.putExtra("parentId", HCConstants.HARDCODED_FAC_TYPE_ID);
                        ((MyApplication)context.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_facility", LanguageController.LANGUAGE_EN_KEY));
                        ActivityUtils.startActivityWithoutTransition(activity, intent);
                    }
                });

        findViewById(R.id.slide_menu_about_us_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!homeMode)
                            activity.finish();

                        Intent i = new Intent(activity, NewInfoActivity.class);
                        // The about-us link comes from the language table in the current language
                        // and is sent along with the ABOUT_US info type.
                        i.putExtra(NewInfoActivity.WEB_LINK_KEY, LanguageController.getString("oceanterminal_tab_about_us_combo_link"));
                        i.putExtra(NewInfoActivity.INFO_TYPE, NewInfoActivity.InfoType.ABOUT_US);
                        ((MyApplication) context.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_about_us_combo_link", LanguageController.LANGUAGE_EN_KEY));
                        ActivityUtils.startActivityWithoutTransition(activity, i);
                    }
                });

        findViewById(R.id.slide_menu_favorites_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!homeMode)
                            activity.finish();
                        ((MyApplication)context.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("favorites_menu_item_label", LanguageController.LANGUAGE_EN_KEY));
                        ActivityUtils.startActivityWithoutTransition(activity, new Intent(activity, DirectoryFavoriteListSlideMenuActivity.class));
                    }
                });

        findViewById(R.id.slide_menu_setting_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!homeMode)
                            activity.finish();
                        ((MyApplication)context.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_CLICK_EVENT, LanguageController.getString("oceanterminal_tab_setting", LanguageController.LANGUAGE_EN_KEY));
                        // Only the settings entry is started for a result, with
                        // NewMenuActivity.REQUEST_CODE, and it does not use the no-transition
                        // helper.
                        activity.startActivityForResult(new Intent(activity, NewSettingActivity.class), NewMenuActivity.REQUEST_CODE);
                    }
                });

        ((TextView) findViewById(R.id.slide_menu_home_text)).setText(LanguageController.getString("oceanterminal_tab_home"));
        ((TextView) findViewById(R.id.slide_menu_map_text)).setText(LanguageController.getString("oceanterminal_tab_map"));
        ((TextView) findViewById(R.id.slide_menu_directory_text)).setText(LanguageController.getString("oceanterminal_tab_directory"));
        ((TextView) findViewById(R.id.slide_menu_facility_text)).setText(LanguageController.getString("oceanterminal_tab_facility"));
        ((TextView) findViewById(R.id.slide_menu_favorites_text)).setText(LanguageController.getString("favorites_menu_item_label"));
        ((TextView) findViewById(R.id.slide_menu_about_us_text)).setText(LanguageController.getString("oceanterminal_tab_about_us"));
        ((TextView) findViewById(R.id.slide_menu_setting_text)).setText(LanguageController.getString("oceanterminal_tab_setting"));

        // Runs after every label is set, so resizing acts on the final texts. When large text is
        // off, the layout's own sizes stay.
        if (ConstantValue.isLargeTextEnabled(context)){
            ConstantValue.resizeTextView(context, (TextView) findViewById(R.id.slide_menu_home_text));
            ConstantValue.resizeTextView(context, (TextView) findViewById(R.id.slide_menu_map_text));
            ConstantValue.resizeTextView(context, (TextView) findViewById(R.id.slide_menu_directory_text));
            ConstantValue.resizeTextView(context, (TextView) findViewById(R.id.slide_menu_facility_text));
            ConstantValue.resizeTextView(context, (TextView) findViewById(R.id.slide_menu_favorites_text));
            ConstantValue.resizeTextView(context, (TextView) findViewById(R.id.slide_menu_about_us_text));
            ConstantValue.resizeTextView(context, (TextView) findViewById(R.id.slide_menu_setting_text));
        }
    }

    /**
     * Can be called before or after setSlideMenu, because the listeners read homeMode when
     * clicked, not when created.
     */
    public void setHomeMode(boolean b) {
        this.homeMode = b;
    }
}
