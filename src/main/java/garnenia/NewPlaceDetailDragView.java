/*
 * Provides a draggable panel that shows either a bare map location or a facility, with a title, a
 * subtitle, type icons, a header photo and an HTML info list in a WebView. setLocation and
 * setFacility fill the views, then register a one-shot pre-draw listener. That listener records
 * the header's measured height as the minimum visible height and releases any show() call that
 * arrived while content was pending. A position listener installed on the superclass slides the
 * header image and fades the header colours as the panel is dragged, then forwards the position to
 * the caller's listener. Dismissal stops the icon switcher and drops the held facility and
 * location.
 */
package garnenia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetBitmapObserver;
import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.LocalPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.ui.adapter.BitmapAdapter;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.dataapi.utils.FavoriteFacilitiesUtils;
import brabenia.wherami.dataapi.utils.Future;
import brabenia.wherami.lbs.datatype.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPlaceDetailDragView extends NewNewMyDragView implements View.OnClickListener {

    public static final int SUBTITLE_TYPE = 0;
    public static final int SUBTITLE_ADDR = 1;
    public static final int SUBTITLE_TYPE_ADDR = 2;
    private int subtitleContentType = SUBTITLE_TYPE;

    private ImageView headerImage;
    private ImageView navigationBt;

    /**
     * The caller's listeners are kept here because the superclass slots hold this class's own
     * wrappers, which do local work first and then forward to these.
     */
    private OnPositionChangedListener myOnPositionChangedListener;
    private OnUIChangedListener myOnUIChangedListener;

    private TextView titleTv;
    private TextView subTitleTv;
    private NewNewImageSwitchView imageSwitchView;
    private View header;

    private FavoriteFacilitiesUtils facilitiesUtils;

    private WebView infoWv;

    private String mLan;

    private boolean hasImage;

    private View shareBt;
    private View saveBt;
    private TextView saveTv;
    private ImageView saveIv;
    private Facility facility;
    private TextView shareTv;
    private Location location;
    private View dragView;
    /**
     * needToShow records a show() request made while pendingShow is true, that is, between a
     * setLocation or setFacility call and the next pre-draw pass.
     */
    private boolean needToShow;
    private boolean pendingShow;

    /**
     * The listener is created once and removed and re-added on each content update, so at most one
     * registration is active at a time.
     */
    private ViewTreeObserver.OnPreDrawListener updateUIFinishListener;

    public NewPlaceDetailDragView(Context context) {
        super(context);
        initNewPlaceDetailDragView(context);
    }

    public NewPlaceDetailDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNewPlaceDetailDragView(context);
    }

    @Override
    public void setOnUIChangedListener(OnUIChangedListener listener) {
        myOnUIChangedListener = listener;
    }

    @Override
    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        myOnPositionChangedListener = listener;
    }

    /**
     * The inflated root is kept in dragView so the posted layout step in the constructor can read
     * its measured width and height.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup root) {
        dragView = inflater.inflate(R.layout.new_place_detail_drag_view, this, false);
        return dragView;
    }

    /**
     * Sets the language key passed to LanguageController for titles and labels built afterwards;
     * labels already set are not refreshed.
     */
    public void initLan(String lan) {
        mLan = lan;
    }

    private void initNewPlaceDetailDragView(Context context) {
        // Content changes alter the header's height, so the new minimum height can only be read
        // once layout has run; pre-draw is the first point where it is measured.
        updateUIFinishListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it fires once per content update; returning true
                // lets the current frame draw.
                getViewTreeObserver().removeOnPreDrawListener(this);
                setMinDisHeight(header.getHeight());
                pendingShow = false;
                if (needToShow) {
                    needToShow = false;
                    // A show() deferred during the pending window is replayed here, after the
                    // minimum height has been updated.
                    show();
                }
                return true;
            }
        };

        // Passing index 0 makes the photo the first child, which under default ViewGroup drawing
        // order puts it behind the inflated panel content.
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(headerImage, 0);
        facilitiesUtils = FavoriteFacilitiesUtils.getInstance(context);

        // These lookups expect the layout from onCreateView to be present already, since infoWv is
        // dereferenced straight away.
        header = findViewById(R.id.header);
        navigationBt = (ImageView) findViewById(R.id.naviBt);
        titleTv = (TextView) findViewById(R.id.place_detail_title);
        subTitleTv = (TextView) findViewById(R.id.place_detail_subtitle);
        imageSwitchView = (NewNewImageSwitchView) findViewById(R.id.icons);

        shareBt = findViewById(R.id.share_bt);
        shareTv = (TextView) findViewById(R.id.share_tv);
        saveBt = findViewById(R.id.save_bt);
        saveTv = (TextView) findViewById(R.id.save_tv);
        saveIv = (ImageView) findViewById(R.id.save_iv);

        infoWv = (WebView) findViewById(R.id.info_tv);
        infoWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("rock_test", url);
                if (url.startsWith("wherami")) {
                    slideToMinPos();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("NewPlaceDetailDragView", "no activity for " + url, e);
                    }
                }
                return true;
            }
        });


        // Registers this view as the save-button listener until setSaveBtClickListener replaces
        // it.
        saveBt.setOnClickListener(this);

        // mLan still holds its initial value here, because initLan can only be called after
        // construction.
        shareTv.setText(LanguageController.getString("share_location", mLan));
        saveTv.setText(LanguageController.getString("save_facility", mLan));

        //set on position changed listener
        super.setOnPositionChangedListener(new OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int currentPos) {
                // Below the intermediate position the photo moves proportionally faster than the
                // panel. For example, with height 1000, header 100 and intermediate 500, a
                // position of 700 gives 200/400 × 900 = 450. A position of 900, where only the
                // header remains, gives 900. Positions at or above the intermediate one pin the
                // photo at 0.
                int intermediatePos = getIntermediatePos();
                if (currentPos > intermediatePos) {
                    headerImage.setY((float) Math.ceil((float) (currentPos - intermediatePos) / (getHeight() - intermediatePos - header.getHeight()) * (getHeight() - header.getHeight())));
                } else {
                    headerImage.setY(0);
                }

                // Alpha is 255 above the intermediate position and falls linearly to 0 where only
                // the header shows. With the numbers above, a position of 700 gives
                // (900−700)/(900−500) × 255 = 127.
                int alpha;
                if (currentPos < intermediatePos) {
                    alpha = 255;
                } else if (currentPos < getHeight() - header.getHeight()) {
                    alpha = (int) (((float) (getHeight() - header.getHeight() - currentPos) / (getHeight() - header.getHeight() - intermediatePos)) * 255);
                } else {
                    alpha = 0;
                }

                // Only a fully opaque header gets the white-circle button with a theme icon; any
                // partial fade switches to the dark-circle button with a white icon.
                if (alpha == 255) {
                    navigationBt.setBackgroundResource(R.drawable.bg_circle_float_white_theme);
                    navigationBt.setImageResource(R.drawable.ic_navi_theme);
                } else {
                    navigationBt.setBackgroundResource(R.drawable.bg_circle_float_theme_themedark);
                    navigationBt.setImageResource(R.drawable.ic_navi_white);
                }

                int color = getResources().getColor(R.color.theme);
                // The theme colour keeps its RGB and takes the computed alpha, so the header shows
                // the photo through it as the panel is lowered.
                color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));

                header.setBackgroundColor(color);


                // Text grey follows alpha: white (255,255,255) on the opaque theme header, and
                // black at alpha 0 when the header background is fully transparent.
                color = Color.rgb(alpha, alpha, alpha);

                titleTv.setTextColor(color);
                subTitleTv.setTextColor(color);

                // The caller sees the position only after the header styling for it has been
                // applied.
                if (myOnPositionChangedListener != null)
                    myOnPositionChangedListener.onPositionChanged(currentPos);
            }
        });


        super.setOnUIChangedListener(new OnUIChangedListener() {
            @Override
            public void onShowed() {
                // The icon switcher animates only while the panel is shown and is stopped again on
                // dismissal.
                imageSwitchView.start();
                myOnUIChangedListener.onShowed();
            }

            @Override
            public void onDismissed() {
                imageSwitchView.stop();
                // Clearing on dismissal means getFacility and getLocation return null once the
                // panel is gone.
                clear();
                myOnUIChangedListener.onDismissed();
            }
        });

        //adjust layout params
        post(new Runnable() {
            @Override
            public void run() {
                int headerImageHeight = dragView.getWidth() / 2;
                headerImage.setY(getMinPos());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerImageHeight);
                headerImage.setLayoutParams(params);
                setIntermediateHeight(dragView.getHeight() - headerImageHeight);
            }
        });
    }

    public View getHeader() {
        return header;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.e("kkk", "onLayout " + top);
    }

    /**
     * The listener is removed before being re-added so repeated calls never stack registrations.
     * pendingShow holds off show() until the next pre-draw. With a null location, only the header
     * photo is cleared.
     */
    public void setLocation(Location location, String streetName, String zoneName) {
        getViewTreeObserver().removeOnPreDrawListener(updateUIFinishListener);
        pendingShow = true;

        this.location = location;
        headerImage.setImageBitmap(null);
        headerImage.setTag(null);
        if (location != null) {
            subTitleTv.setVisibility(View.GONE);
            imageSwitchView.setVisibility(View.GONE);
            infoWv.setVisibility(View.INVISIBLE);
            saveBt.setVisibility(View.GONE);

            // Coordinates are truncated to int, so pts 12.7 and 3.2 appear as "(12, 3)". The
            // street and zone names are language JSON, resolved with mLan.
            String title = LanguageController.getString("location", mLan) + "\n (" + (int) location.pts[0] + ", " + (int) location.pts[1] + ") ";
            if (streetName != null) {
                title += " " + LanguageController.parseLanJson(streetName, mLan);
            }
            if (zoneName != null) {
                title += " " + LanguageController.parseLanJson(zoneName, mLan);
            }
            titleTv.setText(title);
            shareTv.setText(LanguageController.getString("share_location", mLan));
        }

        getViewTreeObserver().addOnPreDrawListener(updateUIFinishListener);
    }

    /**
     * The details JSON drives both the header photo and the WebView list. A null details string is
     * parsed as an empty object, so no photo is requested.
     */
    public void setFacility(@NonNull Facility facility, SiteConfig siteConfig, Future<HashMap<Integer, Img>> imgIdToImgsFuture, String siteKey) {
        getViewTreeObserver().removeOnPreDrawListener(updateUIFinishListener);
        pendingShow = true;
        this.facility = facility;
        headerImage.setImageBitmap(null);
        headerImage.setTag(null);
        String detailStr = facility.getDetails();

        try {
            JSONObject detailObject = new JSONObject(detailStr == null ? "{}" : detailStr);
            if (detailObject.has("shopPhoto")) {
                String urlOrId = detailObject.getString("shopPhoto");
                final int facId = facility.getId();
                // The tag holds the facility id that owns the pending photo. Each load callback
                // checks that the tag still matches before touching the view, so a slow load for
                // an earlier facility cannot overwrite the current one.
                headerImage.setTag(facId);
                try {
                    // A shopPhoto value that parses as an integer is an image id looked up in the
                    // site's image map; any other value is treated as a URL in the
                    // NumberFormatException branch.
                    final int imageId = Integer.parseInt(urlOrId);
                    // Future.getData may block until the image map is ready, so the lookup runs on
                    // its own thread rather than the UI thread.
                    Runnable fetchHeaderImageTask = new Runnable() {
                        @Override
                        public void run() {
                            HashMap<Integer, Img> imgIdToImgs = null;
                            try {
                                imgIdToImgs = imgIdToImgsFuture.getData();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            // An id missing from the map leaves the header without a photo and the
                            // tag still set.
                            Img hImg = imgIdToImgs.get(imageId);
                            if (hImg == null) {
                                return;
                            }
                            String path = DataPath.getDataPath(siteKey, hImg.getImPath());
                            LocalPath localPath = new LocalPath(path);
                            GetBitmapObserver obs = new GetBitmapObserver() {
                                @Override
                                public void onGetBitmap(final Bitmap bitmap) {
                                    // A failed load releases the tag only if no newer facility has
                                    // claimed it.
                                    if (bitmap == null) {
                                        if (Integer.valueOf(facId).equals(headerImage.getTag())) {
                                            headerImage.setTag(null);
                                        }
                                    } else {
                                        // The bitmap is applied on the UI thread, and the
                                        // ownership check is repeated there because the tag may
                                        // change between the callback and the posted run.
                                        headerImage.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Integer curFacId = (Integer) headerImage.getTag();
                                                if (Integer.valueOf(facId).equals(curFacId)) {
                                                    headerImage.setImageBitmap(bitmap);
                                                    headerImage.invalidate();
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            ImageLoader.getInstance().loadImage(obs, new BitmapInfo(localPath, null, null));
                        }
                    };
                    new Thread(fetchHeaderImageTask).start();
                } catch (NumberFormatException e) {
                    // The string is treated as a URL and handed directly to the image loader, with
                    // the same tag-ownership checks as the local path.
                    GetURL url = new GetURL(urlOrId, null);
                    GetBitmapObserver obs = new GetBitmapObserver() {
                        @Override
                        public void onGetBitmap(final Bitmap bitmap) {
                            if (bitmap == null) {
                                if (Integer.valueOf(facId).equals(headerImage.getTag())) {
                                    headerImage.setTag(null);
                                }
                            } else {
                                headerImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Integer curFacId = (Integer) headerImage.getTag();
                                        if (Integer.valueOf(facId).equals(curFacId)) {
                                            headerImage.setImageBitmap(bitmap);
                                            headerImage.invalidate();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    ImageLoader.getInstance().loadImage(obs, new BitmapInfo(url, null, null));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        subTitleTv.setVisibility(View.VISIBLE);
        List<Integer> markerIds = new ArrayList<>();
        // Only types that have a logo id contribute an icon; a facility with none gives the
        // switcher an empty array.
        for (Type type : facility.getMultiTypes()) {
            Integer logoId = type.getLogoID();
            if (logoId != null)
                markerIds.add(logoId);
        }
        imageSwitchView.setAdapter(new BitmapAdapter(getContext(), siteConfig, markerIds.toArray(new Integer[markerIds.size()])));
        imageSwitchView.setVisibility(View.VISIBLE);
        infoWv.setVisibility(View.VISIBLE);
        saveBt.setVisibility(View.VISIBLE);

        String name = facility.getPureName();
        String subTitle = facility.getMultiTypeDescription(mLan);
        // A name of "{}" is an empty language object. In that case the type description becomes
        // the title and the subtitle row is hidden.
        if (name.equals("{}")) { // no name given, show the type description as title
            name = subTitle;
            subTitleTv.setText(null);
            subTitleTv.setVisibility(View.GONE);
        } else {
            name = LanguageController.parseLanJson(name, mLan);
            subTitleTv.setText(subTitle);
            subTitleTv.setVisibility(View.VISIBLE);
        }

        titleTv.setText(name);

        // An empty page is still loaded so the WebView does not keep the previous facility's
        // content.
        if (detailStr == null || detailStr.length() == 0) {
            infoWv.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        } else {
            try {
                StringBuilder contentSB = new StringBuilder();
                contentSB.append("<html><body>");
                contentSB.append("<ul type='disc'>");
                JSONObject json = new JSONObject(detailStr);
                // showDesc and website are read from the raw details before language conversion.
                // The later fields are read from the string returned by
                // LanguageController.parseLanJson.
                boolean showDesc = json.has("showDesc") && json.getInt("showDesc") == 1;
                if (json.has("website")) {
                    String website = json.getString("website");
                    contentSB.append("<li>");
                    contentSB.append(LanguageController.getString("website"));
                    contentSB.append(":&#09;");
                    String websiteHtml = TextUtils.htmlEncode(website);
                    // Only values starting with "http" become links; anything else is shown as
                    // encoded text.
                    if (website.startsWith("http")) {
                        contentSB.append("<a href='");
                        contentSB.append(websiteHtml);
                        contentSB.append("'>");
                        contentSB.append(websiteHtml);
                        contentSB.append("</a>");
                    } else {
                        contentSB.append(websiteHtml);
                    }
                    contentSB.append("</li>");
                }

                detailStr = LanguageController.parseLanJson(detailStr);
                json = new JSONObject(detailStr);


                if (json.has("tel")) {
                    // wrap each number in a tel: link, keeping the original separators
                    StringBuilder tels = new StringBuilder();
                    String telStr = json.getString("tel");
                    // Spaces and hyphens are removed, then the string is split on the remaining
                    // non-digits to get one digit run per number for the tel: href. Each run is
                    // then matched back to the original string by counting digits, so the link
                    // text keeps its original separators. For "2345 6789 / 3456-7890" the runs are
                    // 23456789 and 34567890. The first anchor covers "2345 6789", the text " / "
                    // is copied between anchors, and the second anchor covers "3456-7890". Leading
                    // non-digits, such as "+", give an empty first run, which is skipped.
                    String cleanTelStr = telStr.replaceAll("[ -]", "");
                    String[] tellist = cleanTelStr.split("\\D+");
                    int pos = 0;
                    int start = 0;
                    for (String tel : tellist) {
                        if (tel.length() > 0) {
                            while (!Character.isDigit(telStr.charAt(pos))) pos++;
                            tels.append(TextUtils.htmlEncode(telStr.substring(start, pos)));
                            tels.append("<a href='tel:");
                            tels.append(tel);
                            tels.append("'>");
                            start = pos;
                            // Advances start until tel.length() digits have been passed, so
                            // stripped spaces and hyphens inside the number stay in the anchor
                            // text.
                            for (int i = 0; i < tel.length(); ) {
                                if (Character.isDigit(telStr.charAt(start))) i++;
                                start++;
                            }
                            tels.append(TextUtils.htmlEncode(telStr.substring(pos, start)));
                            tels.append("</a>");
                            pos = start;
                        }
                    }
                    // Copies whatever follows the last number.
                    tels.append(TextUtils.htmlEncode(telStr.substring(start, telStr.length())));
                    contentSB.append("<li>").append(LanguageController.getString("tel")).append(":").append("&#09;");
                    contentSB.append(tels);
                }
                if (json.has("openingHour")) {
                    contentSB.append("<li>");
                    contentSB.append(LanguageController.getString("opening_hour"));
                    contentSB.append(":&#09;");
                    contentSB.append(TextUtils.htmlEncode(json.getString("openingHour")));
                    contentSB.append("</li>");
                }
                // The entry links to a wherami URL, which the WebViewClient turns into a collapse
                // to the minimum position. When both a zone and an address exist, they are joined
                // by a tab entity.
                if (json.has("zone") || (facility.getAddress() != null && facility.getAddress().length() > 0)) {
                    contentSB.append("<li>");
                    contentSB.append(LanguageController.getString("location"));
                    contentSB.append(":&#09;");
                    contentSB.append("<a href='");
                    contentSB.append("wherami://app.example?siteId=");
                    contentSB.append(siteConfig.id);
                    contentSB.append("&&facilityId=");
                    contentSB.append(facility.getId());
                    contentSB.append("'>");
                    if (json.has("zone")) {
                        String zoneStr = json.getString("zone");
                        contentSB.append(TextUtils.htmlEncode(zoneStr));
                        if (facility.getAddress() != null && facility.getAddress().length() > 0) {
                            contentSB.append("&#09;");
                            contentSB.append(TextUtils.htmlEncode(facility.getAddress()));
                        }
                    } else {
                        contentSB.append(TextUtils.htmlEncode(facility.getAddress()));
                    }
                    contentSB.append("</a></li>");
                }
                contentSB.append("</ul>");
                // The description paragraph appears only when the details have showDesc set to 1
                // and also contain desc.
                if (showDesc && json.has("desc")) {
                    contentSB.append("<p>");
                    contentSB.append(TextUtils.htmlEncode(json.getString("desc")));
                    contentSB.append("</p>");
                }
                contentSB.append("</body></html>");
                infoWv.loadDataWithBaseURL(null, contentSB.toString(), "text/html", "UTF-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
                infoWv.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
            }
        }

        Log.v("MyDragView", "set facility");
        // The save icon and label reflect whether FavoriteFacilitiesUtils already holds this
        // facility.
        if (facilitiesUtils.isContained(facility)) {
            saveIv.setImageResource(R.drawable.ic_saved);
            saveTv.setText(LanguageController.getString("saved_facility"));
            shareTv.setText(LanguageController.getString("share_location"));
        } else {
            saveIv.setImageResource(R.drawable.ic_save);
            saveTv.setText(LanguageController.getString("save_facility"));
            shareTv.setText(LanguageController.getString("share_location"));
        }

        getViewTreeObserver().addOnPreDrawListener(updateUIFinishListener);
    }

    /**
     * Re-reads the favourite state for the current facility, for use after the caller changes it.
     */
    public void updateSaveState() {
        if (facilitiesUtils.isContained(facility)) {
            saveIv.setImageResource(R.drawable.ic_saved);
            saveTv.setText(LanguageController.getString("saved_facility"));
        } else {
            saveIv.setImageResource(R.drawable.ic_save);
            saveTv.setText(LanguageController.getString("save_facility"));
        }
    }

    public boolean getHasImage() {
        return hasImage;
    }

    public void addBitmap(Bitmap bitmap) {

    }

    /**
     * While content is pending, the request is only recorded; the pre-draw listener calls show()
     * again once the header height is known.
     */
    @Override
    public void show() {
        if (pendingShow) {
            needToShow = true;
        } else {
            super.show();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Stops the icon switcher before hiding.
     */
    public void dismiss() {
        imageSwitchView.stop();
        super.hide();
    }

    public void setNavigationBtClickListener(OnClickListener listener) {
        navigationBt.setOnClickListener(listener);
    }

    public void setSaveBtClickListener(OnClickListener listener) {
        saveBt.setOnClickListener(listener);
    }

    /**
     * isShown also needs every ancestor to be visible and the view to be attached to a window.
     */
    public boolean isShowing() {
        return isShown();
    }

    public Facility getFacility() {
        return facility;
    }

    public void setShareClickListener(OnClickListener onClickListener) {
        shareBt.setOnClickListener(onClickListener);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Clears the header bitmap but not its tag.
     */
    public void clear() {
        facility = null;
        location = null;
        headerImage.setImageBitmap(null);
        hasImage = false;
    }

    /**
     * Pauses and resumes the icon switcher along with the host's lifecycle.
     */
    public void onPause() {
        imageSwitchView.pause();
    }

    public void onResume() {
        imageSwitchView.resume();
    }
}
