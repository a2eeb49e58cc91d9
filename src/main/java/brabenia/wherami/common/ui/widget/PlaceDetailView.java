/*
 * A slide-up place panel with a collapsible details section. setFacility fills the title,
 * subtitle, details and logos from a facility, while setLocation only records a location and hides
 * the logo, leaving the text unchanged. show and dismiss are guarded by isShowing, play slide
 * animations and wire click handlers that expand or collapse the details by animating the
 * section's layout height. The view is set to GONE only when the dismiss animation ends.
 * getLocation derives a location from the facility's logo coordinates whenever a facility is set.
 */
package brabenia.wherami.common.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.lbs.datatype.Location;

public class PlaceDetailView extends LinearLayout implements IPlaceDetailView {
	private Context mContext;

	public TextView placeDetailTv;
	public TextView subplaceDetailTv;
	private TextView detailsText;
	private LinearLayout layoutToExpand;
	public ImageView logo1;
	public ImageView logo2;
	public ImageView naviBt;
	private Animation mDismissAnimation, mShowAnimation;
	private LinearLayout touchForDetails;
	private int subtitleContentType = SUBTITLE_TYPE;
	public static final int SUBTITLE_TYPE = 0;
	public static final int SUBTITLE_ADDR = 1;
	public static final int SUBTITLE_TYPE_ADDR = 2;

	private boolean isShowing = false;
	private boolean isShowingLogo = false;
	public Facility facility = null;

	private Location mLocation = null;

	public PlaceDetailView(Context context) {
		super(context);

		init(context);
	}

	public PlaceDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The panel starts hidden and collapsed, so nothing appears until show is called.
	 */
	private void init(Context context) {
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.place_detail_dialog, this);
		placeDetailTv = (TextView) findViewById(R.id.place_detail_title);
		subplaceDetailTv = (TextView) findViewById(R.id.place_detail_subtitle);
		naviBt = (ImageView) findViewById(R.id.naviBt);
		logo1 = (ImageView) findViewById(R.id.logo_to_expand);
		logo2 = (ImageView) findViewById(R.id.logo_to_expand2);
		layoutToExpand = (LinearLayout) findViewById(R.id.LinearLayoutToExpand);
		detailsText = (TextView) findViewById(R.id.place_detail2);
		touchForDetails = (LinearLayout) findViewById(R.id.touch_for_details);
		mShowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_to_up);
		mDismissAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_down);

		// Visibility is changed only when the animation ends, so the slide-out stays visible while
		// it plays.
		mDismissAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				invalidate();
				Log.v("placeDetail", "dismiss");
			}
		});

		setVisibility(View.GONE);
		layoutToExpand.setVisibility(View.GONE);
		isShowing = false;
	}

	@Override
	public void setFacility(Facility facility, SiteConfig site) {
		setFacility(facility, site, null);
	}

	/**
	 * The facility is dereferenced without a null check, so callers must pass a non-null facility.
	 * The details section is collapsed on every call.
	 */
	public void setFacility(Facility facility, SiteConfig site, Bitmap logo) {
		layoutToExpand.setVisibility(View.GONE);
		logo1.setVisibility(View.VISIBLE);

		this.facility = facility;
		if (logo != null) {
			Log.v("cpy", "bitmap != null");
			logo1.setVisibility(View.VISIBLE);
			logo2.setVisibility(View.VISIBLE);
			logo1.setImageBitmap(logo);
			logo2.setImageBitmap(logo);
			isShowingLogo = true;
		} else {
			logo1.setVisibility(View.GONE);
			logo2.setVisibility(View.GONE);
			isShowingLogo = false;
		}

		// Same title fallback as the drag view: non-blank name, then parsed details, then type
		// description. The details heading here is fixed, not localized text.
		String title = "";
		String moreinfo = "";
		if (this.facility.getNameL(mContext) != null
				&& !this.facility.getNameL(mContext).trim().equals("")) {
			title = this.facility.getNameL(mContext);
		} else if ((this.facility.getDetails() != null)
				&& (!LanguageController.parseLanJson(this.facility.getDetails()).equals(
						""))) {
			title = LanguageController.parseLanJson(this.facility.getDetails());
		} else if (this.facility.getTypeDescriptionL(getContext()) != null
				&& !this.facility.getTypeDescriptionL(getContext()).equals("")) {
			title = this.facility.getTypeDescriptionL(mContext);
		}

		setSubTitle(facility);

		if (this.facility.getNameL(mContext) != null
				&& !this.facility.getNameL(mContext).trim().equals("")) {
			if (this.facility.getTypeDescriptionL(mContext) != null
					&& !this.facility.getTypeDescriptionL(mContext).trim().equals("")) {
				moreinfo += "MORE INFORMATION: " + "\n\n";
				moreinfo += this.facility.getTypeDescriptionL(mContext);
				moreinfo += "\n";
				moreinfo += LanguageController.parseLanJson(this.facility.getDetails());
			}
		} else if (this.facility.getTypeDescriptionL(mContext) != null
				&& !this.facility.getTypeDescriptionL(mContext).trim().equals("")) {
			moreinfo += "MORE INFORMATION: " + "\n\n";
			moreinfo += LanguageController.parseLanJson(this.facility.getDetails());
		}
		detailsText.setText(moreinfo);
		placeDetailTv.setText(title);

		// Cleared so that getLocation answers from the facility's coordinates.
		mLocation = null;
	}

	private void setSubTitle(Facility facility) {
		String subTitle = "";
		if (facility != null) {
			if (subtitleContentType == SUBTITLE_TYPE
					&& facility.getTypeDescriptionL(mContext) != null) {
				subTitle = subTitle + facility.getTypeDescriptionL(mContext);
			} else if (subtitleContentType == SUBTITLE_ADDR
					&& facility.getAddress() != null
					&& facility.getAddress().length() > 0) {
				subTitle = subTitle
						+ LanguageController.parseAddress(facility.getAddress());
			} else if (subtitleContentType == SUBTITLE_TYPE_ADDR) {
				if (facility.getTypeDescriptionL(mContext) != null) {
					subTitle = subTitle + facility.getTypeDescriptionL(mContext);
				}
				if (facility.getAddress() != null && facility.getAddress().length() > 0) {
					if (!subTitle.equals(""))
						subTitle = subTitle + "\n";
					subTitle = subTitle
							+ LanguageController.parseAddress(facility.getAddress());
				}
			}
		}
		subplaceDetailTv.setText(subTitle);
	}

	/**
	 * Applies the same logo rule as setFacility without touching any text.
	 */
	public void setBitmap(Bitmap logo) {
		logo1.setVisibility(View.VISIBLE);
		if (logo != null) {
			Log.v("cpy", "bitmap != null");
			logo1.setVisibility(View.VISIBLE);
			logo2.setVisibility(View.VISIBLE);
			logo1.setImageBitmap(logo);
			logo2.setImageBitmap(logo);
			isShowingLogo = true;
		} else {
			logo1.setVisibility(View.GONE);
			logo2.setVisibility(View.GONE);
			isShowingLogo = false;
		}
	}

	@Override
	public void setLocation(Location loc, SiteConfig site) {
		// Only logo1 is hidden. logo2 and all texts keep their previous content.
		this.mLocation = loc;
		this.facility = null;
		logo1.setVisibility(View.GONE);
		isShowingLogo = false;
	}

	public void show() {
		Log.v("showPlace", "show");
		// A repeated show returns early, so the slide-in animation is not restarted.
		if (isShowing())
			return;
		isShowing = true;
		setVisibility(View.VISIBLE);
		postInvalidate();
		startAnimation(mShowAnimation);
		// Tapping the touch area toggles the details section.
		addAction(touchForDetails, layoutToExpand);
	}

	public void dismiss() {
		Log.v("showPlace", "dismiss");
		if (!isShowing())
			return;
		isShowing = false;
		startAnimation(mDismissAnimation);
		// Afterwards a tap on the details section itself toggles it; the listener on the touch
		// area is left in place.
		addAction(layoutToExpand, layoutToExpand);
	}

	public void setNavigationBtClickListener(OnClickListener listener) {
		this.naviBt.setOnClickListener(listener);
	}

	public boolean isShowing() {
		Log.v("showPlace", "" + isShowing);
		return isShowing;
	}

	/**
	 * The visibility of layoutToExpand decides the direction. logo1 is hidden while the details
	 * are open and restored on collapse only if a logo was set.
	 */
	public void addAction(View v, final View layoutToExpand) {
		v.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (layoutToExpand.getVisibility() == View.GONE) {
					logo1.setVisibility(View.GONE);
					expand(layoutToExpand);
				} else {
					collapse(layoutToExpand);
					if (isShowingLogo)
						logo1.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Expansion always animates the height from 0 to a fixed 300 pixels, whatever the content
	 * size.
	 */
	private void expand(View summary) {
		summary.setVisibility(View.VISIBLE);
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		summary.measure(widthSpec, 300);
		slideAnimator(0, 300, summary).start();
	}

	private void collapse(final View summary) {
		// Collapse animates from the current height to 0, then sets GONE so that the next tap
		// expands again.
		int startHeight = summary.getHeight();
		ValueAnimator mAnimator = slideAnimator(startHeight, 0, summary);
		mAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				summary.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		mAnimator.start();
	}

	/**
	 * Each frame writes the animated int into the view's layout height. No duration is set, so the
	 * animator's default is used.
	 */
	private ValueAnimator slideAnimator(int start, int end, final View summary) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = summary.getLayoutParams();
				layoutParams.height = value;
				summary.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}

	/**
	 * Share, save and save-state calls are accepted but have no effect in this panel.
	 */
	public void setShareClickListener(android.view.View.OnClickListener listener) {

	}

	/**
	 * Reapplies the subtitle at once; with no facility set, the subtitle becomes empty.
	 */
	public void setSubTitleContentType(int type) {
		subtitleContentType = type;
		setSubTitle(facility);
	}

	@Override
	public Facility getFacility() {
		return facility;
	}

	@Override
	public Location getLocation() {
		// A set facility takes priority: a new Location is built on each call from its area ID and
		// logo X/Y. Otherwise the stored location is returned, or null.
		if (facility != null) {
			return new Location(facility.getAreaID(), new float[]{
					facility.getLogoLocX(), facility.getLogoLocY()
			});
		} else if (mLocation != null) {
			return mLocation;
		}
		return null;
	}

	@Override
	public void setSaveBtClickListener(OnClickListener listener) {

	}

	@Override
	public void updateSaveState() {
		
	}

}
