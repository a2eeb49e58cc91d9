/*
 * Carries out the actions that NewNewDirectoryPlaceDetailView triggers: sharing, favouriting,
 * dialing, browsing, opening the map and going back. The share, favourite, dial and browse actions
 * report an event through the application's network module with syncDataToServer before starting
 * an activity or refreshing the view. The application context must be a MyApplication, because it
 * is cast to reach that module. Facility data comes from the adapter the view passes in.
 */
package brabenia.wherami.uncategorized.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import evrelio.application.SyncDataEvent;

import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.MyApplication;
import brabenia.wherami.uncategorized.NewReadOnlyMapActivity;

public class NewPlaceDetailController implements
		PlaceDetailControllerInterface {
	private Activity mActivity;
	private NewNewDirectoryPlaceDetailView mPlaceDetailView;
	private PlaceDetailAdapterInterface mAdapter;

	/**
	 * The view passed in is the one that creates this controller; it is kept so onFavor can
	 * refresh its save icon.
	 */
	public NewPlaceDetailController(Activity activity, PlaceDetailAdapterInterface Adapter, NewNewDirectoryPlaceDetailView view) {
		mActivity = activity;
		mAdapter = Adapter;
		mPlaceDetailView = view;
	}

	@Override
	public void onNavigate() {

	}

	@Override
	public void onShareLocation(String imageUrl, String tel) {
		// Sends the text through a chooser titled with the localized "share_facility" string, so
		// the user picks the target app.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// Names are parsed for the current language. Title and description are percent-encoded as
		// query values; in the image reference spaces become %20, and no other character is
		// encoded. Known prefixes are removed from the image reference so only the remaining path
		// goes into the link.
		String shareString = LanguageController.getString("facility_share_from_harbourcity") + "\n" +
				LanguageController.parseLanJson(mAdapter.getFacility().getPureName()) + " mm- " + "\n" +
				"Url: http://shareproxy.example/s?title="
				+ Uri.encode(LanguageController.parseLanJson(mAdapter.getFacility().getPureName()))
				+ "&description=" + Uri.encode(mAdapter.getFacility().getNameAndDescForNonMap(LanguageController.getLanguage()).second)
				+ "&facility_id=" + mAdapter.getFacility().getId()
				+ "&image_url="
				+ imageUrl.replace("https://s3-ap-southeast-1.amazonaws.com/resource-bucket/default/", "")
				.replace(" ", "%20")
				.replace("69ce0e18-974d-46f2-9bb8-f64728be51d3/","") + "&action_type=shareFacility\n"+

				"Address: "+ mAdapter.getFacility().getAddress() + "\n" +
				"Tel: " + tel;
		Log.d("Facility", "Facility run: 2.0: " + shareString);
		share.putExtra(Intent.EXTRA_TEXT, shareString);
		// NEW_TASK lets the chosen app start in its own task.
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.toUri(Intent.URI_INTENT_SCHEME);
		((MyApplication)mActivity.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_SHARE_LOCATION, shareString);
		mActivity.startActivity(Intent.createChooser(share, LanguageController.getString("share_facility")));
	}

	@Override
	public void onFavor() {
		// The favourite state is toggled first, then the icon is refreshed, then the new state is
		// reported as "id|true" or "id|false".
		mAdapter.changeFavourState();
		mPlaceDetailView.updateSaveImage();
		((MyApplication)mActivity.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_FAVOR, mAdapter.getFacility().getId()
				+ "|" + String.valueOf(mAdapter.isFavour()));
	}

	@Override
	public void onBack() {
		// Closes the screen without a transition animation.
		ActivityUtils.finishWithoutTransition(mActivity);
	}

	@Override
	public void onDial(String phoneStr) {
		// ACTION_DIAL opens the dialer with the number filled in and places no call. The event
		// payload is "id|number".
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", phoneStr)));
		((MyApplication)mActivity.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_DIAL_EVENT, mAdapter.getFacility().getId()
				+ "|" + phoneStr);
		mActivity.startActivity(dialIntent);
	}

	@Override
	public void onBrowse(String website) {
		// The trimmed website string is parsed as it is; spans call this only for strings that
		// matched Patterns.WEB_URL.
		Intent browseIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(website));
		((MyApplication)mActivity.getApplicationContext()).getNetworkModule().syncDataToServer(null, SyncDataEvent.ON_BROWSE_EVENT, mAdapter.getFacility().getId()
				+ "|" + website);
		mActivity.startActivity(browseIntent);
	}

	@Override
	public void onLocalize() {
		// Opens the read-only map for this facility; BUNDLE_FACILITY serves as both the type value
		// and the extra key for the facility object.
		Intent intent = new Intent(mActivity,
				NewReadOnlyMapActivity.class);
		intent.putExtra(NewReadOnlyMapActivity.BUNDLE_TYPE, NewReadOnlyMapActivity.BUNDLE_FACILITY);
		intent.putExtra(NewReadOnlyMapActivity.BUNDLE_FACILITY, mAdapter.getFacility());
		ActivityUtils.startActivityWithoutTransition(mActivity, intent);
	}

	protected Activity getActivity() {
		return mActivity;
	}
}
