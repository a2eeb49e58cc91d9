/*
 * Shows the details of one facility passed in the intent. The facility and target activity become
 * a FacilityDetailAdapter, which is shown by a NewNewDirectoryPlaceDetailView built with the icons
 * for website, phone, opening hours, location and saved state. The view's icon animation follows
 * pause, resume and destroy, and the current site key is saved so a recreated process can restore
 * its state. When the intent asks for it, localization starts right after creation.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import brabenia.mapviewapi.R;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.uncategorized.background.HCBackController;
import brabenia.wherami.uncategorized.background.wrapper.HCBackgroundWithTopLeftIcon;
import brabenia.wherami.uncategorized.widget.FacilityDetailAdapter;
import brabenia.wherami.uncategorized.widget.NewNewDirectoryPlaceDetailView;
import brabenia.wherami.uncategorized.widget.PlaceDetailAdapterInterface;

import garnenia.SiteManager;

public class NewDirectoryFacilityDetailActivity extends Activity {
    private Facility facility;
    public static String BUNDLE_FACILITY = "facility";
    public static String BUNDLE_LOCALIZE_TO = "localizeTo";
    private NewNewDirectoryPlaceDetailView placeDetailView;
    private SiteConfig mSiteInfo;
    public static String redirectToNavSelectionPage = "redirectToNavSelectionPage";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current site key so onActivityRestore can initialise localization with it if
        // the process is recreated.
        MyApplication.onActivityHidden(outState, mSiteInfo.key);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // The icon animation stops while the activity is not in the foreground and resumes in
        // onResume.
        placeDetailView.pauseIconAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        placeDetailView.resumeIconAnimation();
    }

    @Override
    protected void onDestroy() {
        placeDetailView.stopIconAnimation();
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Restore runs before super.onCreate and before the current site is read on the next
        // lines, since that site is set during restore; the call does nothing after the first time
        // in a process.
        if(savedInstanceState != null) {
            MyApplication.onActivityRestore(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        mSiteInfo = SiteManager.getInstance().getCurrentSiteInfo();
        setContentView(R.layout.new_new_new_place_detail_view);
        HCBackgroundWithTopLeftIcon background = (HCBackgroundWithTopLeftIcon) findViewById(R.id.background);
        background.setLeftTopIcon(new HCBackController(this));
        String language = LanguageController.getLanguage();
        Intent intent = getIntent();

        // getSerializableExtra gives null when the extra is missing, and that value goes to the
        // adapter as is.
        PlaceDetailAdapterInterface.TargetActivity targetActivity = (PlaceDetailAdapterInterface.TargetActivity) intent.getSerializableExtra(BUNDLE_LOCALIZE_TO);
        facility = (Facility) intent.getSerializableExtra(BUNDLE_FACILITY);
        FacilityDetailAdapter adapter = new FacilityDetailAdapter(facility, language, SiteManager.getInstance().getCurrentSiteData(), targetActivity);
        // Drawables come from two R classes: the four place icons from the app module, and the
        // saved and unsaved icons from the map view module.
        placeDetailView = new NewNewDirectoryPlaceDetailView(this,
                SiteManager.getInstance().getCurrentSiteInfo(),
                adapter,
                wherami.oceanterminal.R.drawable.new_oceanterminal_place_website,
                wherami.oceanterminal.R.drawable.new_oceanterminal_place_phone,
                wherami.oceanterminal.R.drawable.new_oceanterminal_place_opening_hour,
                wherami.oceanterminal.R.drawable.new_oceanterminal_place_location,
                R.drawable.ic_saved_new, R.drawable.new_ic_save_blue);

        // Go straight to localization when requested
        if (getIntent().getBooleanExtra(redirectToNavSelectionPage, false)) {
            // A zero delay posts to the main looper, so onLocalize runs after onCreate returns,
            // not during it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Starts localization through the view's controller, as if the user had asked
                    // for it.
                    placeDetailView.getmController().onLocalize();
                }
            }, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes with no transition animation.
        ActivityUtils.finishWithoutTransition(this);
    }
}
