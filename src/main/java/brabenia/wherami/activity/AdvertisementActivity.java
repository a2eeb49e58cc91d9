/*
 * Shows one advertisement passed in by intent. onCreate binds the image, title, description and
 * two localized action labels. A click on the navigation label hands the advertisement to the map
 * screen and closes this one; a click on the favorite label does nothing. Back press sends the
 * favorite flags to the caller as a RESULT_OK result, and adds the advertisement when the change
 * flag is set.
 */
package brabenia.wherami.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.ScaleMethod;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.ViewObserver;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.utils.ConstantValue;

import wherami.oceanterminal.R;

public class AdvertisementActivity extends Activity implements View.OnClickListener {


    private TextView mTitleTv;
    private TextView mDescriptionTv;
    private Advertisement mAdvertisement;
    private TextView     mFavoriteTv, mNavigationTv;
    private ImageView mAdImageView;


    /**
     * Both flags start false and are only read in onBackPressed, where they become the
     * "isFavorite" and "isChangeFavorite" result extras.
     */
    private boolean mIsFavorite = false;
    private boolean mIsChangeFavorite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_activity);
        mAdImageView = (ImageView) findViewById(R.id.adImv);
        mTitleTv = (TextView) findViewById(R.id.adTitleTv);
        mDescriptionTv = (TextView) findViewById(R.id.adDesTv);
        mFavoriteTv = (TextView) findViewById(R.id.favorite);
        mNavigationTv = (TextView) findViewById(R.id.navigation);


        // Label strings are looked up by resource name through LanguageController, so the text
        // follows the current language rather than a fixed resource id.
        mFavoriteTv.setText(getResources().getString(LanguageController.
                getIdWithLanguageAdaptation("string", "favorite_message")));
        mNavigationTv.setText(getResources().getString(LanguageController.
                getIdWithLanguageAdaptation("string", "navigation")));

        // The caller must supply a Serializable "advertisement" extra; the image URL, title and
        // description below are all read from it.
        mAdvertisement =
                (Advertisement) getIntent().getSerializableExtra("advertisement");

        // The image URL joins the current site's prefix and the advertisement's image path with a
        // slash, so prefix P and image "a.png" give "P/a.png"; FIT scales the loaded bitmap into
        // the view.
        ImageLoader.getInstance().loadImage(new ViewObserver(mAdImageView),
                new BitmapInfo(
                        new GetURL(String.format("%s/%s",
                                WheramiApplication.getCurrentSite().getUrlPrefix(),
                                mAdvertisement.getImage()), null),
                        null,
                        null,
                        ScaleMethod.FIT
                )
        );

        mTitleTv.setText(mAdvertisement.getTitle());

        mDescriptionTv.setText(mAdvertisement.getDescription());

        mFavoriteTv.setOnClickListener(this);
        mNavigationTv.setOnClickListener(this);


    }

    /**
     * Replaces the default back handling so the caller always gets RESULT_OK with both flags
     * before finish closes the screen.
     */
    @Override
    public void onBackPressed() {

        final Intent intent = new Intent();
        intent.putExtra("isChangeFavorite", this.mIsChangeFavorite);
        intent.putExtra("isFavorite", this.mIsFavorite);
        if (mIsChangeFavorite) {
            intent.putExtra("advertisement", mAdvertisement);
        }
        setResult(RESULT_OK, intent);

        finish();

    }

    @Override
    public void onClick(View v) {
        if (v == mFavoriteTv) {

        } else if (v == mNavigationTv) {

            // The map screen receives the same advertisement tagged FROM_ADVERTISEMENT, and finish
            // drops this screen so back from the map does not return here.
            final Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("from", ConstantValue.FROM_ADVERTISEMENT);
            intent.putExtra("advertisement", mAdvertisement);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the screen with a slide left/right animation; every menu item is reported as
        // consumed by returning true.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left, brabenia.mapviewapi.R.anim.slide_out_right);
        }

        return true;
    }
}
