/*
 * Shows a place's details, taken from a PlaceDetailAdapterInterface model, on views already
 * inflated in the given Activity, and sends taps to a NewPlaceDetailController built in the
 * constructor. The constructor looks up the views and starts a worker thread that waits for the
 * header image and posts the result to the main thread. It also schedules the icon carousel, plays
 * a tutorial on first run, and ends by calling updateText. updateText hides each row whose value
 * is missing or blank, and turns websites, phone numbers and (when allowed) addresses into
 * clickable spans that call the controller. The controller calls updateSaveImage back after
 * toggling favourite state.
 */
package brabenia.wherami.uncategorized.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetBitmapObserver;
import com.gallatia.imageloader.loader.data.LocalPath;
import com.gallatia.imageloader.loader.data.ResourceLocation;
import com.gallatia.imageloader.loader.data.URLPath;

import evrelio.ConstantValue;

import brabenia.mapviewapi.R;
import brabenia.wherami.common.ui.adapter.BitmapAdapter;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Future;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import garnenia.NewNewImageSwitchView;

public class NewNewDirectoryPlaceDetailView implements View.OnClickListener {
	public static final String CONTINUE_METHOD = "continue_method";
	/**
	 * Goes before the generated table HTML: it loads a font from the app assets and gives the body
	 * a transparent background, so the WebView made transparent in updateText shows the layout
	 * behind it.
	 */
	private final static String STANDARD_CSS_TEXT = "<style type=\"text/css\">@font-face {font-family: TryFont; src: url(\"file:///android_asset/fonts/TRY.TTC\");} body {font-family: TryFont; font-size: medium; text-align: left; color:#C0C0C0; background-color: transparent;}</style>";
	/**
	 * A description that starts with this prefix is rendered as a table; the prefix is cut off
	 * before generateHtmlTable parses the rest.
	 */
	private final static String TABLE_TAG = "<table>";

	private PlaceDetailControllerInterface mController;
	private PlaceDetailAdapterInterface mModel;
	private int mChosenContinueMethod;
	private ImageView headerImageView;
	/**
	 * Drawable shown in saveIv when the model reports the place as favourite; mNonFavourIconRes is
	 * shown otherwise.
	 */
	private int mFavourIconRes;
	private int mNonFavourIconRes;

	public PlaceDetailControllerInterface getmController() {
		return mController;
	}

	public void setmController(PlaceDetailControllerInterface mController) {
		this.mController = mController;
	}

	/**
	 * Runs on its own thread because getData can wait (it throws InterruptedException). A null
	 * location or a null bitmap collapses the header to zero height. A loaded bitmap sets the
	 * height to half the view width, so a view 1080 px wide becomes 540 px tall.
	 */
	private static class HeaderImageViewLoader implements Runnable {
		private ImageView mHeaderImageView;
		private Future<ResourceLocation> mResourceLocationFuture;

		private HeaderImageViewLoader(ImageView headerImageView,
			Future<ResourceLocation> resourceLocationFuture) {
			mHeaderImageView = headerImageView;
			mResourceLocationFuture = resourceLocationFuture;
		}

		@Override
		public void run() {
			try {
				final ResourceLocation resourceLocation = mResourceLocationFuture
					.getData();
				if (resourceLocation == null) {
					// Work moves to the main looper and then to View.post, which queues it on the
					// view itself so it runs once the view is attached.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							mHeaderImageView.post(new Runnable() {
								@Override
								public void run() {
									mHeaderImageView.setImageBitmap(null);
									ViewGroup.LayoutParams params = mHeaderImageView.getLayoutParams();
									params.height = 0;

									mHeaderImageView.setLayoutParams(params);
									mHeaderImageView.invalidate();
								}
							});
						}
					});
				} else {
					Log.e("samtest", resourceLocation.toString());
					// The bitmap callback may arrive off the main thread, so it repeats the same
					// double post before touching the view.
					ImageLoader.getInstance().loadImage(new GetBitmapObserver() {
						@Override
						public void onGetBitmap(final Bitmap bitmap) {
							Log.e("samtest",
								"bitmap: " + (bitmap == null));
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									mHeaderImageView.post(new Runnable() {
										@Override
										public void run() {
											if (bitmap == null) {
												mHeaderImageView
													.setImageBitmap(null);
												ViewGroup.LayoutParams params = mHeaderImageView.getLayoutParams();
												params.height = 0;

												mHeaderImageView.setLayoutParams(params);
												mHeaderImageView.invalidate();
											} else {
												ViewGroup.LayoutParams params = mHeaderImageView.getLayoutParams();
												// The width is read when the runnable runs; if the
												// view has not been laid out yet, the width is 0 and
												// so is the height.
												params.height = mHeaderImageView.getWidth() / 2;

												mHeaderImageView.setLayoutParams(params);
												mHeaderImageView
													.setImageBitmap(bitmap);
												mHeaderImageView.invalidate();
											}
										}
									});
								}
							});
						}
					}, new BitmapInfo(resourceLocation, null, null));
				}
			} catch (InterruptedException e) {
				// If the wait is interrupted, the header keeps whatever it showed before.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Covers one number inside the phone text; a tap passes exactly that substring to onDial.
	 */
	private static class PhoneClickableSpan extends ClickableSpan {
		private String mPhoneNum;
		private PlaceDetailControllerInterface mController;

		public PhoneClickableSpan(String phoneNum,
			PlaceDetailControllerInterface controller) {
			mPhoneNum = phoneNum;
			mController = controller;
		}

		@Override
		public void onClick(View v) {
			mController.onDial(mPhoneNum);
		}
	}

	/**
	 * The activity must already contain every id looked up here, or a later call on a null view
	 * throws. The view references must be assigned before updateSaveImage and updateText use them.
	 */
	@TargetApi(16)
	public NewNewDirectoryPlaceDetailView(Activity activity, final SiteConfig siteInfo, final PlaceDetailAdapterInterface model, int websiteIconRes, int phoneIconRes, int openingHourIconRes, int locationIconRes, int favourIcon, int nonFavourIcon) {
		// Created first because the click listeners and the spans built in updateText call
		// mController.
		mController = new NewPlaceDetailController(activity, model, this);
		mModel = model;

		/*********************************
		 * Header image
		 **********************************/

		headerImageView = (ImageView) activity
			.findViewById(R.id.header_iv);

		mFavourIconRes = favourIcon;
		mNonFavourIconRes = nonFavourIcon;

		Future<ResourceLocation> imageFuture = model.getImagePath();
		// The loader waits on the image future, so it runs on its own thread and posts its
		// results back to the main looper once the views are laid out.
		new Thread(new HeaderImageViewLoader(headerImageView,
			imageFuture)).start();

		/*********************************
		 * Load icon images
		 **********************************/

		placeDetailIcons = (NewNewImageSwitchView) activity
			.findViewById(R.id.place_detail_icons);
		// With no icon ids the carousel is hidden and never started.
		if (this.mModel.getIconIds().length == 0) {
			placeDetailIcons.setVisibility(View.GONE);
		} else {
			// new Handler() binds to the constructing thread's looper, so the constructor must run
			// on a looper thread. The adapter is set 50 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					placeDetailIcons
						.setAdapter(new BitmapAdapter(
							placeDetailIcons.getContext(), siteInfo,
							model.getIconIds()));
					placeDetailIcons.start();
				}
			}, 50);
		}

		/*********************************
		 * Buttons and detail rows
		 **********************************/

		shareBt = activity.findViewById(R.id.share_bt);
		shareBt.setOnClickListener(this);
		shareTv = (TextView) activity.findViewById(R.id.share_tv);
		saveBt = activity.findViewById(R.id.save_bt);
		saveBt.setOnClickListener(this);
		saveTv = (TextView) activity.findViewById(R.id.save_tv);
		saveIv = (ImageView) activity.findViewById(R.id.save_iv);
		// Needs saveIv, mModel and both icon resources, which are all assigned above.
		updateSaveImage();

		websiteTv = (TextView) activity.findViewById(R.id.website_tv);
		// LinkMovementMethod lets ClickableSpans in this TextView receive taps; openingHourTv gets
		// none because it never holds spans.
		websiteTv.setMovementMethod(LinkMovementMethod.getInstance());
		phoneDeatilTv = (TextView) activity.findViewById(R.id.phone_detail_tv);
		phoneDeatilTv.setMovementMethod(LinkMovementMethod.getInstance());
		openingHourTv = (TextView) activity.findViewById(R.id.opening_hour_tv);
		locationTv = (TextView) activity.findViewById(R.id.location_tv);
		locationTv.setMovementMethod(LinkMovementMethod.getInstance());
		descTv = (TextView) activity.findViewById(R.id.desc_tv);
		descWv = (WebView) activity.findViewById(R.id.desc_wv);

		webSiteIcon = (ImageView) activity.findViewById(R.id.website_iv);
		webSiteIcon.setImageResource(websiteIconRes);

		phoneIcon = (ImageView) activity.findViewById(R.id.phone_detail_iv);
		phoneIcon.setImageResource(phoneIconRes);

		openingHourIcon = (ImageView) activity.findViewById(R.id.opening_hour_iv);
		openingHourIcon.setImageResource(openingHourIconRes);

		locationIcon = (ImageView) activity.findViewById(R.id.location_iv);
		locationIcon.setImageResource(locationIconRes);

		locationTv.setTextColor(activity.getResources().getColor(R.color.black3));
		websiteTv.setTextColor(activity.getResources().getColor(R.color.black3));
		openingHourTv.setTextColor(activity.getResources().getColor(R.color.black3));
		descTv.setTextColor(activity.getResources().getColor(R.color.black3));
		phoneDeatilTv.setTextColor(activity.getResources().getColor(R.color.black3));
		websiteTv.setTextColor(activity.getResources().getColor(R.color.black3));

		// While this is false, updateText shows the address as plain text, and the map opens only
		// through headerLocation.
		allowLocalize = false;
		headerLocation = (ImageView) activity.findViewById(R.id.header_location);
		headerLocation.setContentDescription(LanguageController.getString("oceanterminal_tab_map_place_detail"));
		TextView headerLabel = (TextView) activity.findViewById(R.id.tv_header_label);
		headerLocation.setOnClickListener(this);
		headerLabel.setText(LanguageController.getString("oceanterminal_tab_map_place_detail"));
		// English labels are 14 dip; all other languages get 12 dip.
		switch (LanguageController.getLanguage()) {
			case LanguageController.LANGUAGE_EN_KEY:
				headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				break;
			default:
				headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				break;
		}

		SharedPreferences prefs = activity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		// The flag defaults to true, so the tutorial plays on the first visit. It is cleared right
		// after the tutorial starts, so it does not play again even if the user leaves at once.
		if (prefs.getBoolean("runPageDetailTutorial", true)) {
			SharedPreferences.Editor editor = prefs.edit();
			// Slides the tooltip up from 200 px below over one second with a bounce, and keeps it
			// at the end position.
			Animation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
			enterAnimation.setDuration(1000);
			enterAnimation.setFillAfter(true);
			enterAnimation.setInterpolator(new BounceInterpolator());

			ToolTip toolTip = new ToolTip()
					.setTitle(LanguageController.getString("oceanterminal_tab_map_place_detail_tutorial_nav_title"))
					.setDescription(LanguageController.getString("oceanterminal_tab_map_place_detail_tutorial_nav_desc"))
					.setGravity(Gravity.LEFT | Gravity.TOP)
					.setEnterAnimation(enterAnimation);
			Overlay overlay = new Overlay();
			// Keeps the overlay clickable; its clicks reach onClick through the listener set
			// below, and onClick dismisses the guide.
			overlay.disableClick(false);
			overlay.setStyle(Overlay.Style.Circle);
			Pointer pointer = new Pointer();
			// Non-null only when the tutorial was played; onClick uses it to clean the guide up.
			mTourGuideHandler = TourGuide.init(activity).with(TourGuide.Technique.Click)
					.setPointer(pointer)
					.setToolTip(toolTip)
					.setOverlay(overlay)
					.playOn(headerLocation);
			overlay.setOnClickListener(this);
			editor.putBoolean("runPageDetailTutorial", false);
			// commit writes the preference synchronously, before the constructor goes on.
			editor.commit();
		}

		website = activity.findViewById(R.id.website);
		phoneDetail = activity.findViewById(R.id.phone_detail);
		openingHour = activity.findViewById(R.id.opening_hour);
		location = activity.findViewById(R.id.location);

		title = (TextView) activity.findViewById(R.id.title);
		subTitle = (TextView) activity.findViewById(R.id.subtitle);

		// Must come after every row, title and subtitle view has been looked up.
		updateText();

		// In large-text mode the share label and the title are kept on one line with an ellipsis
		// at the end before all labels are resized.
		if (ConstantValue.isLargeTextEnabled(activity)) {
			shareTv.setEllipsize(TextUtils.TruncateAt.END);
			shareTv.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setSingleLine(true);
			ConstantValue.resizeTextView(activity, shareTv);
			ConstantValue.resizeTextView(activity, saveTv);
			ConstantValue.resizeTextView(activity, websiteTv);
			ConstantValue.resizeTextView(activity, phoneDeatilTv);
			ConstantValue.resizeTextView(activity, openingHourTv);
			ConstantValue.resizeTextView(activity, locationTv);
			ConstantValue.resizeTextView(activity, descTv);
			ConstantValue.resizeTextView(activity, title);
			ConstantValue.resizeTextView(activity, subTitle);
		}
	}

	/**
	 * Can be called again to refresh the screen; each branch sets both the text and the row
	 * visibility, so no stale value stays visible.
	 */
	public void updateText() {
		shareTv.setText(mModel.getShareTag());
		saveTv.setText(mModel.getSaveTag());

		String name = mModel.getName();
		String typeDesc = mModel.getTypeDesc();
		// Without a name, the type description moves up into the title and the subtitle is
		// cleared.
		if (name == null) {
			title.setText(typeDesc);
			subTitle.setText(null);
		} else {
			title.setText(name);
			subTitle.setText(typeDesc);
		}

		String website = mModel.getWebsite();
		if (website == null) {
			website = null;
		} else {
			website = website.trim();
		}

		if (website == null || website.length() == 0) {
			this.website.setVisibility(View.GONE);
			websiteTv.setText(null);
		} else {
			// Only strings matching Patterns.WEB_URL become a span that passes the trimmed string
			// to onBrowse; anything else is shown as plain text, and the row is still visible.
			if (Patterns.WEB_URL.matcher(website).matches()) {
				SpannableString webSS = new SpannableString(website);
				final String finalWebsiteStr = website;
				webSS.setSpan(new ClickableSpan() {

					@Override
					public void onClick(View widget) {
						mController.onBrowse(finalWebsiteStr);
					}
				}, 0, website.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				websiteTv.setText(webSS);
			} else {
				websiteTv.setText(website);
			}

			this.website.setVisibility(View.VISIBLE);
		}

		// first is the text; second is a flat array of start/end pairs (end exclusive) indexed
		// into the untrimmed text.
		Pair<String, int[]> phoneDetailStrAndPhoneRanges = mModel
				.getPhoneDetailStrAndPhoneRanges();
		if (phoneDetailStrAndPhoneRanges == null) {
			this.phoneDetail.setVisibility(View.GONE);
			phoneDeatilTv.setText(null);
		} else {
			// Count the leading characters trim removes so the ranges can be shifted after trimming
			int deleteLength = 0;
			// Counts the characters trim removes, which are those <= ' '. Example: "  Tel 1234"
			// with range [6,10] gives deleteLength 2, so the span covers 4..8, which is "1234" in
			// "Tel 1234".
			for (int i = 0; i < phoneDetailStrAndPhoneRanges.first.length(); i++) {
				if (phoneDetailStrAndPhoneRanges.first.charAt(i) <= ' ') {
					deleteLength += 1;
				} else {
					break;
				}
			}

			String phoneDetailStr = phoneDetailStrAndPhoneRanges.first.trim();
			if (phoneDetailStr.length() == 0) {
				this.phoneDetail.setVisibility(View.GONE);
				phoneDeatilTv.setText(null);
			} else {
				SpannableString phoneDetailSS = new SpannableString(phoneDetailStr);
				int[] phoneRanges = phoneDetailStrAndPhoneRanges.second;
				// The ranges are read two at a time; each shifted pair must fall inside the
				// trimmed text, or substring throws.
				for (int i = 0; i < phoneRanges.length; i += 2) {
					int start = phoneRanges[i] - deleteLength;
					int end = phoneRanges[i + 1] - deleteLength;
					String phoneStr = phoneDetailStr.substring(start, end);
					phoneDetailSS.setSpan(new PhoneClickableSpan(phoneStr,
							mController), start, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				phoneDeatilTv.setText(phoneDetailSS, TextView.BufferType.SPANNABLE);
				this.phoneDetail.setVisibility(View.VISIBLE);
			}
		}

		String openingHour = mModel.getOpeningHour();
		if (openingHour == null) {
			openingHour = null;
		} else {
			openingHour = openingHour.trim();
		}
		if (openingHour == null || openingHour.length() == 0) {
			this.openingHour.setVisibility(View.GONE);
			openingHourTv.setText(null);
		} else {
			 openingHourTv.setText(openingHour);
			this.openingHour.setVisibility(View.VISIBLE);
		}

		String address = mModel.getAddress();
		if (address == null) {
			address = null;
		} else {
			address = address.trim();
		}
		if (address == null || address.length() == 0) {
			location.setVisibility(View.GONE);
			locationTv.setText(null);
		} else {
			// The address becomes a span that opens the map only when allowLocalize is true.
			if (allowLocalize) {
				SpannableString addressSS = new SpannableString(address);
				addressSS.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						mController.onLocalize();
					}
				}, 0, address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				locationTv.setText(addressSS);
			} else {
				locationTv.setText(address);
			}
			location.setVisibility(View.VISIBLE);
		}

		String desc = mModel.getDesc();
		// A null or blank description hides both the WebView and the TextView.
		if (desc == null || desc.trim().length() == 0) {
			descWv.setVisibility(View.GONE);
			descTv.setVisibility(View.GONE);
			descTv.setText(null);
		} else {
			// Example: "<table>Mon\t9-5\nTue\t9-6" renders as two rows of two cells each.
			if (desc.startsWith(TABLE_TAG)) {
				desc = desc.substring(TABLE_TAG.length());
				desc = generateHtmlTable(desc);

				// A null base URL and null MIME type load the HTML as text/html in UTF-8.
				descWv.loadDataWithBaseURL(null, desc, null, "UTF-8", null);
				descTv.setVisibility(View.GONE);
				descWv.setBackgroundColor(0x00000000);
				descWv.setVisibility(View.VISIBLE);
			} else {
				descTv.setText(desc);
				descWv.setVisibility(View.GONE);
				descTv.setVisibility(View.VISIBLE);
			}
		}
	}

	// Rows are separated by newlines, cells by tabs
	private String generateHtmlTable(String desc) {
		// Cell text is appended without escaping, so any markup inside a cell passes through.
		// String.split drops trailing empty strings, so "a\tb\n" gives one row with two cells.
		StringBuilder builder = new StringBuilder();

		builder.append(STANDARD_CSS_TEXT);
		builder.append("<table width=\"100%\">");

		String[] rows = desc.split("\n");
		for (String row : rows) {
			builder.append("<tr>");

			String[] cells = row.split("\t");
			for (String cell : cells) {
				builder.append("<td>");
				builder.append(cell);
				builder.append("</td>");

			}

			builder.append("</tr>");
		}

		builder.append("</table>");

		return builder.toString();
	}

	/*********************************
	 * UI widgets
	 **********************************/

	private NewNewImageSwitchView placeDetailIcons;

	// Share and save buttons
	private View shareBt;
	private TextView shareTv;
	private View saveBt;
	private TextView saveTv;
	private ImageView saveIv;

	// location, phone detail, opening hours, desc
	private TextView websiteTv;
	private TextView phoneDeatilTv;
	private TextView openingHourTv;
	private TextView locationTv;
	private TextView descTv;
	private WebView descWv;

	private ImageView webSiteIcon;
	private ImageView phoneIcon;
	private ImageView openingHourIcon;
	private ImageView locationIcon;

	private TextView title;
	private TextView subTitle;

	/**
	 * Whole row containers, hidden or shown together with their TextViews in updateText.
	 */
	private View website;
	private View phoneDetail;
	private View openingHour;
	private View location;
	private boolean allowLocalize;

	// Header location button
	private ImageView headerLocation;

	/**
	 * Set only when the first-run tutorial was played.
	 */
	private TourGuide mTourGuideHandler;


	@Override
	public void onClick(View v) {
		// Any tap first dismisses the tutorial. An overlay tap matches none of the branches below,
		// so dismissing is all it does.
		if (mTourGuideHandler != null) {
			mTourGuideHandler.cleanUp();
		}
		if (v == shareBt) {
			try {
				String imageUrl = "";
				// A local path or URL becomes the image reference; any other location type, or
				// null, leaves the empty string. The phone text is passed exactly as displayed.
				if (mModel.getImagePath().getData() instanceof LocalPath) {
					imageUrl = ((LocalPath) mModel.getImagePath().getData()).path;
				} else if (mModel.getImagePath().getData() instanceof URLPath) {
					imageUrl = ((URLPath) mModel.getImagePath().getData()).url;
				}
				mController.onShareLocation(imageUrl, phoneDeatilTv.getText().toString());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (v == saveBt) {
			mController.onFavor();
		} else if (v == headerLocation) {
			mController.onLocalize();
		}
	}
	/**
	 * These three methods only forward to the carousel; it exists even when it was hidden for
	 * having no icons.
	 */
	public void stopIconAnimation() {
		placeDetailIcons.stop();
	}

	public void pauseIconAnimation() {
		placeDetailIcons.pause();
	}

	public void resumeIconAnimation() {
		placeDetailIcons.resume();
	}

	/**
	 * Reads the current favourite state; the controller calls this after toggling it.
	 */
	public void updateSaveImage(){
		if(mModel.isFavour()) saveIv.setImageResource(mFavourIconRes);
		else saveIv.setImageResource(mNonFavourIconRes);
	}

	/**
	 * Scales by the screen's horizontal dpi over 160. For example, xdpi 320 and a value of 10 give
	 * 20 px.
	 */
	public int dpToPx(Context context, int value) {
		float px = value * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(px);
	}
}
