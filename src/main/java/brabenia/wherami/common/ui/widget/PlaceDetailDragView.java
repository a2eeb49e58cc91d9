/*
 * A draggable bottom sheet that shows either a facility (title, subtitle, details text and saved
 * state) or a raw map location (coordinates plus area, building and site names). Which one it
 * shows depends on the last setter called: setFacility clears the location and setLocation clears
 * the facility. updateText rebuilds the text from whichever one is non-null, so it can be rerun
 * when the language changes. While the sheet is dragged, a position listener fades the header
 * colour and title text and swaps the navigation button style. middleHeight is measured once, in
 * the first layout pass, and feeds both the fade math and the base class's middle stop.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import brabenia.wherami.common.R;
import brabenia.wherami.common.ui.widget.base.MyDragView;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanchangeObserver;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.FavoriteFacilitiesUtils;
import brabenia.wherami.lbs.datatype.Location;

public class PlaceDetailDragView extends MyDragView implements
		IPlaceDetailView, View.OnClickListener, LanchangeObserver {
	private SiteConfig site;
	/**
	 * Private and not reassigned anywhere in this class, so setSubTitle here always takes the
	 * type-description branch.
	 */
	private int subtitleContentType = SUBTITLE_TYPE;
	/**
	 * Zero means the view has not been measured yet; onLayout fills it in once.
	 */
	private int middleHeight = 0;
	public static final int SUBTITLE_TYPE = 0;
	public static final int SUBTITLE_ADDR = 1;
	public static final int SUBTITLE_TYPE_ADDR = 2;

	private View dragView;
	private ImageView navigationBt;
	private Facility facility = null;
	private boolean isShowing = false;
	private Location location = null;
	private View header;
	private TextView titleTv, subTitleTv;
	private ImageView icon;
	private TextView infoTv;
	private View shareBt, saveBt;
	private TextView shareTv, saveTv;
	private ImageView saveIv;
	private FavoriteFacilitiesUtils facilitiesUtils;
	public PlaceDetailDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		facilitiesUtils = FavoriteFacilitiesUtils.getInstance(context);
		
		dragView = LayoutInflater.from(context).inflate(
				R.layout.place_detail_drag_view, this);

		header = findViewById(R.id.header);
		navigationBt = (ImageView) findViewById(R.id.naviBt);
		titleTv = (TextView) findViewById(R.id.place_detail_title);
		subTitleTv = (TextView) findViewById(R.id.place_detail_subtitle);
		icon = (ImageView) findViewById(R.id.logo);
		shareBt = findViewById(R.id.share_bt);
		shareTv = (TextView) findViewById(R.id.share_tv);
		saveBt = findViewById(R.id.save_bt);
		saveTv = (TextView) findViewById(R.id.save_tv);
		saveIv = (ImageView) findViewById(R.id.save_iv);
		infoTv = (TextView) findViewById(R.id.info_tv);
		saveBt.setOnClickListener(this);
		 shareTv.setText(LanguageController.getString("share_location"));
		 saveTv.setText(LanguageController.getString("save_facility"));
		 
		setHeader(R.id.header);
		
		setOnPositionChangedListener(new OnPositionChangedListener() {
			
			@Override
			public void onPositionChanged(int yPosition) {
				// header fades from opaque to transparent as the view is dragged down
				int alpha = 255;
				// Worked example: view height 1000 and header 100 give middleHeight (1000-100)/2 =
				// 450, so any y below 550 keeps alpha 255. At y = 675, alpha is 255*(900-675)/450
				// = 127. Any y from 900 down gives 0.
				if (yPosition < (header.getHeight() + middleHeight)) {
					alpha = 255;
				} else if (yPosition < (getHeight() - header.getHeight())) {
					alpha = (int) ((float) (255 * (getHeight()
							- header.getHeight() - yPosition)) / middleHeight);
				} else {
					alpha = 0;
				}
				// The cutoff sits at half opacity: a white round button on a mostly opaque header,
				// and a dark themed button with a white icon once the header is mostly
				// transparent.
				if(alpha>127){
					navigationBt.setBackgroundResource(
							R.drawable.bg_circle_float_white_theme);
					navigationBt.setImageResource(
							R.drawable.ic_navi_theme);
				}else{
					navigationBt.setBackgroundResource(
							R.drawable.bg_circle_float_theme_themedark);
					navigationBt.setImageResource(
							R.drawable.ic_navi_white);
				}
				// The theme colour keeps its RGB, and only its alpha follows the drag position.
				int themecolor = getResources().getColor(R.color.theme);
				int color = Color.argb(alpha, Color.red(themecolor), Color.green(themecolor), Color.blue(themecolor));
				header.setBackgroundColor(color);
				// The grey level equals alpha, so the title is white over the opaque header and
				// fades to black as the header disappears.
				color = Color.rgb(alpha, alpha, alpha);
				titleTv.setTextColor(color);
				subTitleTv.setTextColor(color);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// This runs only while the value is still zero, so a later size change keeps the first
		// measured value for both the fade and setMiddleDisHeight.
		if (middleHeight == 0) {
			middleHeight = (getHeight() - header.getHeight()) / 2;
			setMiddleDisHeight(middleHeight);
		}
	}

	@Override
	public void setFacility(Facility facility, SiteConfig site) {
		setFacility(facility, site, null);
	}

	/**
	 * Clearing the location first makes updateText take the facility branch. Also re-shows the
	 * views that setLocation hides; a null logo hides the icon.
	 */
	public void setFacility(Facility facility, SiteConfig site, Bitmap logo) {
		location = null;
		this.facility = facility;
		subTitleTv.setVisibility(View.VISIBLE);
		icon.setVisibility(View.VISIBLE);
		infoTv.setVisibility(View.VISIBLE);
		saveBt.setVisibility(View.VISIBLE);
		if (logo != null) {
			icon.setImageBitmap(logo);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		updateText();
	}

	/**
	 * The title falls back in order: trimmed non-empty localized name, then parsed details, then
	 * type description, else empty. Details text is built only when the type description is
	 * non-blank: with a name it is the heading, the type, a newline and the details; without a
	 * name it is the heading and the details only.
	 */
	public void updateText() {
		if (facility != null) {
			String title = "";
			String moreinfo = "";
			if (facility != null) {
				if (facility.getNameL(getContext()) != null
						&& !facility.getNameL(getContext()).trim().equals("")) {
					title = facility.getNameL(getContext());
				} else if ((facility.getDetails() != null)
						&& (!LanguageController.parseLanJson(
								facility.getDetails()).equals(""))) {
					title = LanguageController.parseLanJson(facility
							.getDetails());
				} else if (facility.getTypeDescriptionL(getContext()) != null
						&& !facility.getTypeDescriptionL(getContext()).equals("")) {
					title = facility.getTypeDescriptionL(getContext());
				}

				if (facility.getNameL(getContext()) != null
						&& !facility.getNameL(getContext()).trim().equals("")) {
					if (facility.getTypeDescriptionL(getContext()) != null
							&& !facility.getTypeDescriptionL(getContext()).trim().equals("")) {
						moreinfo += LanguageController.getString("information")
								+ "\n\n";
						moreinfo += facility.getTypeDescriptionL(getContext());
						moreinfo += "\n";
						moreinfo += LanguageController.parseLanJson(facility
								.getDetails());
					}
				} else if (facility.getTypeDescriptionL(getContext()) != null
						&& !facility.getTypeDescriptionL(getContext()).trim().equals("")) {
					moreinfo += LanguageController.getString("information")
							+ "\n\n";
					moreinfo += LanguageController.parseLanJson(facility
							.getDetails());
				}
			}
			titleTv.setText(title);
			setSubTitle(facility);
			infoTv.setText(moreinfo);
			
			Log.v("MyDragView", "set facility");
			// The saved icon and label come from the favourites store on every refresh, so they
			// follow changes made elsewhere after a language switch.
			if(facilitiesUtils.isContained(facility)){
				saveIv.setImageResource(R.drawable.ic_saved);
				saveTv.setText(LanguageController.getString("saved_facility"));
				shareTv.setText(
						LanguageController.getString("share_location"));
			}
			else {
				saveIv.setImageResource(R.drawable.ic_save);
				saveTv.setText(LanguageController.getString("save_facility"));
				shareTv.setText(
						LanguageController.getString("share_location"));
			}
		} else if (location != null && site != null) {
			// This mirrors setLocation's title building and runs only when both location and site
			// are set. The building name is added only when the site has more than one building.
			final Area mArea = site.getArea(location.areaId);
			final Building mBuilding = site.getBuildingByAreaId(location.areaId);
			String areaName = "";
			String buldingName = "";
			String siteName = "";
			if (mArea != null) {
				areaName = LanguageController.parseLanJson(mArea.getName());
			}
			if (mBuilding != null && site.getBuildings().size() > 1) {
				buldingName = LanguageController.parseLanJson(mBuilding.getName());
			}
			
			siteName = LanguageController.parseLanJson(site.name);
			// Coordinates are cast to int, which drops the fraction: pts (12.7, 34.2) shows as
			// "(12, 34)", followed by the space-separated area, building and site names.
			titleTv.setText(LanguageController.getString("location")
					+ "\n (" + (int) (location.pts[0])
					+ ", " + (int) (location.pts[1])
					+ ") " + areaName + " " + buldingName + " " + siteName);
			shareTv.setText(
					LanguageController.getString("share_location"));
		}
		// The new text can change line counts and view heights, so a relayout is requested.
		requestLayout();
	}

	@Override
	public void updateSaveState() {
		if(facilitiesUtils.isContained(facility)){
			saveIv.setImageResource(R.drawable.ic_saved);
			saveTv.setText(LanguageController.getString("saved_facility"));
		}
		else {
			saveIv.setImageResource(R.drawable.ic_save);
			saveTv.setText(LanguageController.getString("save_facility"));
		}
	}


	/**
	 * In the combined mode, type "Cafe" plus an address gives "Cafe", a newline, then the parsed
	 * address. The newline is added only when the type text is non-empty.
	 */
	private void setSubTitle(Facility facility) {
		String subTitle = "";
		if (facility != null) {
			if (subtitleContentType == SUBTITLE_TYPE
					&& facility.getTypeDescriptionL(getContext()) != null) {
				subTitle = subTitle + facility.getTypeDescriptionL(getContext());
			} else if (subtitleContentType == SUBTITLE_ADDR
					&& facility.getAddress() != null
					&& facility.getAddress().length() > 0) {
				subTitle = subTitle
						+ LanguageController.parseAddress(facility.getAddress());
			} else if (subtitleContentType == SUBTITLE_TYPE_ADDR) {
				if (facility.getTypeDescriptionL(getContext()) != null) {
					subTitle = subTitle
							+ facility.getTypeDescriptionL(getContext());
				}
				if (facility.getAddress() != null
						&& facility.getAddress().length() > 0) {
					if (!subTitle.equals(""))
						subTitle = subTitle + "\n";
					subTitle = subTitle
							+ LanguageController.parseAddress(facility
									.getAddress());
				}
			}
		}
		subTitleTv.setText(subTitle);
	}

	/**
	 * isShowing tracks visibility only for calls made through show and dismiss, not for drags
	 * handled by the base class.
	 */
	public void show() {
		super.show();
		isShowing = true;
	}

	public void dismiss() {
		super.hide();
		isShowing = false;
	}

	public void setNavigationBtClickListener(View.OnClickListener listener) {
		this.navigationBt.setOnClickListener(listener);
	}

	public boolean isShowing() {
		return isShowing;
	}

	public Facility getFacility() {
		return facility;
	}

	public void setShareClickListener(View.OnClickListener listener) {
		shareBt.setOnClickListener(listener);
	}

	/**
	 * Registered on the save button in the constructor and replaced by any listener passed to
	 * setSaveBtClickListener.
	 */
	@Override
	public void onClick(View v) {

	}

	public int getMiddleHeight() {
		return middleHeight;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public void setLocation(Location loc, SiteConfig site) {
		// The location, site and cleared facility are stored even when loc or site is null. In
		// that case the views and title keep their previous content.
		this.location = loc;
		this.facility = null;
		this.site = site;
		if (loc != null && site != null) {
			// Hides the facility-only parts: subtitle, icon and save button are removed from
			// layout, while the info area keeps its space.
			subTitleTv.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			infoTv.setVisibility(View.INVISIBLE);
			saveBt.setVisibility(View.GONE);
			final Area mArea = site.getArea(location.areaId);
			final Building mBuilding = site.getBuildingByAreaId(location.areaId);
			String areaName = "";
			String buldingName = "";
			String siteName = "";
			if (mArea != null) {
				areaName = LanguageController.parseLanJson(mArea.getName());
			}
			if (mBuilding != null && site.getBuildings().size() > 1) {
				buldingName = LanguageController.parseLanJson(mBuilding.getName());
			}


			siteName = LanguageController.parseLanJson(site.name);
			titleTv.setText(LanguageController.getString("location")
					+ "\n (" + (int) (loc.pts[0])
					+ ", " + (int) (loc.pts[1])
					+ ") " + areaName + " " + buldingName + " " + siteName);
			shareTv.setText(
					LanguageController.getString("share_location"));
		}
	}

	@Override
	public void setSaveBtClickListener(View.OnClickListener listener) {
		saveBt.setOnClickListener(listener);
	}

	@Override
	public void onLanChanged(int lan) {
		// Language changes rebuild all text through the same path as a new facility or location.
		updateText();
	}

}
