/*
 * A draggable panel shows the details of either a map location or a facility. Its header image
 * slides down and its header bar fades as the panel is dragged up. setLocation and setFacility
 * fill the views, set pendingShow and register a one-shot pre-draw listener. That listener reads
 * the laid-out header height as the minimum visible height, then runs any show() that arrived in
 * the meantime. Base-class position callbacks restyle the header, image and navigation button
 * before the external listener is called. The first layout sizes the image and the intermediate
 * position. Dismissal clears the shown facility or location.
 */
package brabenia.wherami.common.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.ScaleMethod;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.LocalPath;
import com.gallatia.imageloader.loader.data.ViewObserver;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.ui.adapter.BitmapAdapter;
import brabenia.wherami.common.ui.widget.base.NewMyDragView;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.dataapi.utils.FavoriteFacilitiesUtils;
import brabenia.wherami.dataapi.utils.Size;
import brabenia.wherami.lbs.datatype.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel content is inflated in onCreateView. The header image is inserted beneath it, and the
 * instance is its own click listener for the save button until setSaveBtClickListener replaces it.
 */
public class OldNewPlaceDetailDragView extends NewMyDragView implements View.OnClickListener {
    public static final int SUBTITLE_TYPE = 0;
    public static final int SUBTITLE_ADDR = 1;
    public static final int SUBTITLE_TYPE_ADDR = 2;
    private int subtitleContentType = SUBTITLE_TYPE;
    private OnPositionChangedListener myOnPositionChangedListener;
    private View header;
    private String mLan;
    private ImageView headerImage;
    private View dragView;
    private OnUIChangedListener myOnUIChangedListener;
    private boolean hasImage;
    /**
     * The drag position where the header starts fading and the image starts moving. The first
     * layout sets it to half the view width.
     */
    private int intermediatePos;

    /**
     * A one-shot listener. It is removed and re-added on every setLocation or setFacility call, so
     * at most one registration is pending.
     */
    private ViewTreeObserver.OnPreDrawListener updateUIFinishListener;
    private TextView titleTv;
    private TextView subTitleTv;
    private NewImageSwitchView imageSwitchView;
    private WebView infoWv;
    private Facility facility;
    private Location location;
    /**
     * whether the header image has been sized in the first layout pass
     */
    private boolean init;
    private ImageView navigationBt;
    /**
     * True from a setLocation or setFacility call until the next pre-draw pass. During that window
     * show() is only recorded in needToShow.
     */
    private boolean pendingShow;
    private boolean needToShow;
    private FavoriteFacilitiesUtils facilitiesUtils;
    private ImageView saveIv;
    private TextView saveTv;
    private View saveBt;


    public OldNewPlaceDetailDragView(Context context) {
        super(context);
        initNewPlaceDetailDragView(context);
    }

    public OldNewPlaceDetailDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNewPlaceDetailDragView(context);
    }

    @Override
    public void setOnUIChangedListener(NewMyDragView.OnUIChangedListener l) {
        myOnUIChangedListener = l;
    }

    @Override
    public void setOnPositionChangedListener(NewMyDragView.OnPositionChangedListener l) {
        myOnPositionChangedListener = l;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflating with this view as the attach root returns this view itself, so child 0 is
        // taken as the drag content.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.new_place_detail_drag_view, this);
        dragView = contentView.getChildAt(0);
        return dragView;
    }

    private TextView more;

    public void initLan(String lan) {
        mLan = lan;
    }

    private void initNewPlaceDetailDragView(Context context) {
        updateUIFinishListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the measuring runs once per content update, after
                // the new content has been laid out.
                OldNewPlaceDetailDragView.this.getViewTreeObserver().removeOnPreDrawListener(this);
                // The collapsed panel keeps exactly the header visible, using the height measured
                // for the new title and subtitle.
                OldNewPlaceDetailDragView.this.setMinDisHeight(header.getHeight());
                pendingShow = false;
                if (needToShow) {
                    needToShow = false;
                    // pendingShow is already false here, so this call reaches super.show() instead
                    // of being deferred again.
                    OldNewPlaceDetailDragView.this.show();
                }
                return true;
            }
        };
        // init layout and set into the MyDragView
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Index 0 places the image below the panel content in drawing order, so the panel slides
        // over it.
        addView(headerImage, 0);
        facilitiesUtils = FavoriteFacilitiesUtils.getInstance(context);

        // get the header view here
        header = findViewById(R.id.header);
        navigationBt = (ImageView) findViewById(R.id.naviBt);
        titleTv = (TextView) findViewById(R.id.place_detail_title);
        subTitleTv = (TextView) findViewById(R.id.place_detail_subtitle);
        imageSwitchView = ((NewImageSwitchView) findViewById(R.id.icons));
        shareBt = findViewById(R.id.share_bt);
        shareTv = (TextView) findViewById(R.id.share_tv);
        saveBt = findViewById(R.id.save_bt);
        saveTv = (TextView) findViewById(R.id.save_tv);
        saveIv = (ImageView) findViewById(R.id.save_iv);
        infoWv = (WebView) findViewById(R.id.info_tv);
        // "wherami" links focus the map, all other links are opened by another app
        infoWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("rock_test", url);
                // Links built in setFacility for the facility location use this scheme, so tapping
                // them focuses the map instead of leaving the app.
                if (url.startsWith("wherami"))
                    mapFocus();
                else {
                    Intent implicit = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url));
                    try {
                        context.startActivity(implicit);
                    } catch (ActivityNotFoundException e) {
                        Log.w("MyDragView", "no activity for " + url, e);
                    }
                }
                // Returning true for every URL keeps the WebView from navigating itself.
                return true;
            }
        });

        saveBt.setOnClickListener(this);
        shareTv.setText(LanguageController.getString("share_location", mLan));
        saveTv.setText(LanguageController.getString("save_facility", mLan));

        // the base listeners are set here; listeners set from outside are forwarded from them
        super.setOnPositionChangedListener(new OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                if (position > intermediatePos) {
                    // The image moves from 0 down to height minus header height as position goes
                    // from intermediatePos to that same limit. For example, with height 1600,
                    // header 200 and intermediatePos 500, position 950 gives 450 / 900 × 1400 =
                    // 700.
                    float displacement = (float) Math.ceil((float) (position - intermediatePos) / (getHeight() - intermediatePos - header.getHeight()) * (getHeight() - header.getHeight()));
                    headerImage.setY(displacement);
                } else {
                    headerImage.setY(0);
                }
                // fade the header from opaque to transparent between the intermediate position and the top
                int alpha;
                if (position < intermediatePos) {
                    alpha = 255;
                } else if (position < getHeight() - header.getHeight()) {
                    // The alpha falls linearly from 255 at intermediatePos to 0 at height minus
                    // header height. With the numbers above, position 950 gives 450 / 900 × 255,
                    // which truncates to 127.
                    alpha = (int) ((float) (getHeight() - header.getHeight() - position) / (getHeight() - header.getHeight() - intermediatePos) * 255);
                } else {
                    alpha = 0;
                }
                // The white button style is used only while the header is fully opaque, that is at
                // or below intermediatePos.
                if (alpha == 255) {
                    navigationBt.setBackgroundResource(R.drawable.bg_circle_float_white_theme);
                    navigationBt.setImageResource(R.drawable.ic_navi_theme);
                } else {
                    navigationBt.setBackgroundResource(R.drawable.bg_circle_float_theme_themedark);
                    navigationBt.setImageResource(R.drawable.ic_navi_white);
                }
                int theme_c = getResources().getColor(R.color.theme);
                header.setBackgroundColor(Color.argb(alpha, Color.red(theme_c), Color.green(theme_c), Color.blue(theme_c)));
                // The text grey level follows the alpha: white text on the opaque theme bar, black
                // once the bar is fully transparent.
                int font_c = Color.rgb(alpha, alpha, alpha);
                titleTv.setTextColor(font_c);
                subTitleTv.setTextColor(font_c);
                if (myOnPositionChangedListener != null) myOnPositionChangedListener.onPositionChanged(position);
            }
        });
        super.setOnUIChangedListener(new OnUIChangedListener() {
            @Override
            public void onShowed(int showHeight) {
                // The type icons animate only while the panel is shown. dismiss() stops them.
                imageSwitchView.startAnimation();
                myOnUIChangedListener.onShowed(showHeight);
            }

            @Override
            public void onDismissed() {
                // Content is cleared before the external listener runs, so that listener sees null
                // from getFacility and getLocation.
                clear();
                myOnUIChangedListener.onDismissed();
            }
        });
        setOnTouchListener(new OnTouchListener() {

            // The time of the latest ACTION_DOWN, used to measure how long the touch lasted.
            private long lastDown=0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("ccc", "my drag view on touch");
                boolean filter = false;
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastDown=System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // An up event within 100 ms of its down counts as a short tap.
                        if (System.currentTimeMillis()-lastDown<100) {
                            filter = true;
                        }
                        break;
                }
                // screen is not touched and not animated
                if (!isTouched() && !isAnimated()) {
                    // Inside the panel content, touches are consumed here except short taps and
                    // touches on the header. Those fall through to the view's own touch handling.
                    if (isViewHit(getChildView(), (int) event.getX(), (int) event.getY())) {
                        // short taps and touches on the header are passed on
                        if (!filter && !isViewHit(header, (int) event.getX(), (int) event.getY())) {
                            return true;
                        }
                    } else {
                        // only process the touch on image
                        Drawable drawable = headerImage.getDrawable();
                        // Outside the content, only touches on a header image that actually holds
                        // a bitmap are consumed.
                        if (drawable != null && (((BitmapDrawable) drawable).getBitmap()) != null) {
                            // touches outside the image are passed on
                            if (isViewHit(headerImage, (int) event.getX(), (int) event.getY()))
                                return true;
                        }
                    }
                }
                // Returning false lets the event reach the view's own onTouchEvent.
                return false;
            }

        });
    }

    public View getHeader() {
        return header;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The sizing runs once, on the first layout, when the width is known.
        if (!init) {
            // The image starts just below the bottom edge, out of sight, until the first position
            // callback moves it.
            headerImage.setY(getHeight());
            // The image height is half the width; for example, a width of 1080 gives a height of
            // 540.
            headerImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getWidth() / 2));
            intermediatePos = getWidth() / 2;
            // The intermediate position equals the image height, so the image is fully revealed
            // when the panel reaches it.
            setIntermediatePos(intermediatePos);
            this.init = true;
        }
    }

    /**
     * Returns null until the first layout has sized the image.
     */
    public Size getImageHeaderSize() {
        if (init) {
            return new Size(headerImage.getWidth(), headerImage.getHeight());
        }
        return null;
    }

    public void addBitmap(Bitmap bitmap) {
    }

    public void setLocation(Location location, String name, String addr) {
        //first remove the pending ui update finish listener
        getViewTreeObserver().removeOnPreDrawListener(updateUIFinishListener);
        pendingShow = true;
        this.location = location;
        headerImage.setImageBitmap(null);
        // With a null location, only the image is cleared and the pending measurement is re-armed.
        if (location != null) {
            subTitleTv.setVisibility(View.GONE);
            imageSwitchView.setVisibility(View.GONE);
            infoWv.setVisibility(View.INVISIBLE);
            saveBt.setVisibility(View.GONE);

            StringBuilder text = new StringBuilder();
            // The title is the localized "location" label on its own line, then the coordinates
            // truncated to integers, e.g. pts {12.7, 40.2} gives " (12, 40) ", then any name and
            // address parsed for mLan.
            text.append(LanguageController.getString("location", mLan)).append("\n")
                    .append(" (").append((int) location.pts[0]).append(", ").append((int) location.pts[1]).append(") ");
            if (name != null)
                text.append(" ").append(LanguageController.parseLanJson(name, mLan));
            if (addr != null)
                text.append(" ").append(LanguageController.parseLanJson(addr, mLan));
            titleTv.setText(text.toString());
            shareTv.setText(LanguageController.getString("share_location", mLan));
        }
        getViewTreeObserver().addOnPreDrawListener(updateUIFinishListener);
    }

    public void setFacility(@NonNull Facility facility, SiteConfig siteConfig) {
        //first remove the pending ui update finish listener
        getViewTreeObserver().removeOnPreDrawListener(updateUIFinishListener);
        pendingShow = true;
        this.facility = facility;
        headerImage.setImageBitmap(null);
        Integer imgId = facility.getHeaderImageId();
        // The header image loads asynchronously into headerImage, at the image's current size,
        // only when the facility has an image id with a non-empty local path.
        if (imgId != null) {
            String localPath = RequestFacade.getImgPath(imgId, siteConfig.key);
            if (localPath != null && !localPath.equals(""))
                ImageLoader.getInstance().loadImage(new ViewObserver(headerImage),
                        new BitmapInfo(new LocalPath(DataPath.getDataPath(siteConfig, localPath)),
                                headerImage.getWidth(), headerImage.getHeight(), ScaleMethod.FIT));
        }
        subTitleTv.setVisibility(View.VISIBLE);
        List<Integer> imgIds = new ArrayList<>();
        Type[] types = facility.getMultiTypes();
        // Types without a logo id are skipped, so the icon switcher gets only real logos.
        for (Type t : types) {
            Integer logoId = t.getLogoID();
            if (logoId != null) imgIds.add(logoId);
        }
        imageSwitchView.setAdapter(new BitmapAdapter(getContext(), siteConfig, imgIds.toArray(new Integer[imgIds.size()])));
        imageSwitchView.setVisibility(View.VISIBLE);
        infoWv.setVisibility(View.VISIBLE);
        saveBt.setVisibility(View.VISIBLE);
        String name = facility.getPureName();
        String typeStr = facility.getMultiTypeDescription(mLan);
        // A pure name of "{}" means no name text, so the type description becomes the title and
        // the subtitle is hidden.
        if (name.equals("{}")) {
            name = typeStr;
            subTitleTv.setText(null);
            subTitleTv.setVisibility(View.GONE);
        } else {
            name = LanguageController.parseLanJson(name, mLan);
            subTitleTv.setText(typeStr);
            subTitleTv.setVisibility(View.VISIBLE);
        }
        titleTv.setText(name);

        String detail = facility.getDetails();
        if (detail != null && detail.length() != 0) {
            try {
                StringBuilder html = new StringBuilder();
                html.append("<html><body>");
                html.append("<ul type='disc'>");
                // website and showDesc are read from the raw detail JSON. The other fields come
                // from the JSON returned by parseLanJson.
                JSONObject jsonObject = new JSONObject(detail);
                if (jsonObject.has("website")) {
                    html.append("<li>").append(LanguageController.getString("website")).append(":&#09;")
                            .append("<a href='").append(jsonObject.getString("website")).append("'>")
                            .append(jsonObject.getString("website"))
                            .append("</a>").append("</li>");
                }
                boolean showDesc = jsonObject.has("showDesc") && jsonObject.getInt("showDesc") == 1;
                jsonObject = new JSONObject(LanguageController.parseLanJson(detail));
                if (jsonObject.has("tel")) {
                    StringBuilder sb = new StringBuilder();
                    String raw = jsonObject.getString("tel");
                    // Spaces and hyphens are removed so that grouped digits form one number; every
                    // other non-digit separates numbers.
                    String pure = raw.replaceAll("[ -]", "");
                    String[] numbers = pure.split("\\D+");

                    // end of the part of raw already copied
                    int start = 0;
                    // first digit of the current number in raw
                    int digitStart = 0;

                    // Each number is wrapped in a tel: link while the original spacing is kept.
                    // For example, raw "2-345 678, 9012" gives ["2345678", "9012"]. The first link
                    // spans raw[0..9], "2-345 678"; then ", " is copied and the second link spans
                    // "9012".
                    for (String number : numbers) {
                        // When raw begins with a separator, split yields a leading empty string,
                        // which is skipped here.
                        if (number.length() > 0) {
                            // skip not digital
                            while (!Character.isDigit(raw.charAt(digitStart)))
                                digitStart++;
                            sb.append(raw.substring(start, digitStart));
                            // generate tel scheme
                            sb.append("<a href='tel:").append(number).append("'>");
                            // skip digital
                            start = digitStart;
                            // start advances past exactly number.length() digits in raw, including
                            // any spaces or hyphens between them.
                            for (int count = 0; count < number.length(); start++)
                                if (Character.isDigit(raw.charAt(start))) count++;
                            sb.append(raw.substring(digitStart, start));
                            sb.append("</a>");
                            digitStart = start;
                        }
                    }
                    // Any text after the last number is copied unchanged.
                    sb.append(raw.substring(start, raw.length()));
                    html.append("<li>").append(LanguageController.getString("tel")).append(":&#09;")
                            .append(sb);
                }
                if (jsonObject.has("openingHour"))
                    html.append("<li>")
                            .append(LanguageController.getString("opening_hour"))
                            .append(":&#09;")
                            .append(jsonObject.getString("openingHour")).append("</li>");
                // The location item is shown when there is a zone or a non-empty address. Its
                // wherami link is handled by the WebViewClient, which calls mapFocus.
                if (jsonObject.has("zone") || facility.getAddress() != null && facility.getAddress().length() > 0) {
                    html.append("<li>").append(LanguageController.getString("location"))
                            .append(":&#09;<a href='wherami://cpn.hk?siteId=").append(siteConfig.id)
                            .append("&&facilityId=").append(facility.getId()).append("'>");
                    if (jsonObject.has("zone")) {
                        html.append(jsonObject.getString("zone"));
                        if (facility.getAddress() != null && facility.getAddress().length() > 0)
                            html.append("&#09;").append(facility.getAddress());
                    } else html.append(facility.getAddress());
                    html.append("</a></li>");
                }
                html.append("</ul>");
                // show desc here
                if (showDesc && jsonObject.has("desc")) {
                    html.append("<p>").append(jsonObject.getString("desc")).append("</p>");
                }
                html.append("</body></html>");

                infoWv.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
                infoWv.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
            }
        } else
            infoWv.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);

        Log.v("MyDragView", "set facility");
        // The save button shows whether this facility is currently among the saved favourites.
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
     * Re-reads the favourite state for the current facility, so the button updates after it is
     * saved or removed elsewhere.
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

    @Override
    public void show() {
        // While content is still pending, the request is kept and replayed by the pre-draw
        // listener.
        if (pendingShow) {
            needToShow = true;
            return;
        } else super.show();
    }

    public void dismiss() {
        // Stops the icon animation that onShowed started, then hides the panel.
        imageSwitchView.stopAnimation();
        super.hide();
    }

    public void setNavigationBtClickListener(OnClickListener l) {
        navigationBt.setOnClickListener(l);
    }

    public void setSaveBtClickListener(OnClickListener l) {
        // Replaces this view as the save button's click listener.
        saveBt.setOnClickListener(l);
    }

    public boolean isShowing() {
        // Reports visibility of this view and its ancestors, not how far the panel is dragged.
        return this.isShown();
    }



    public Facility getFacility() {
        return facility;
    }

    private View shareBt;
    private TextView shareTv;

    public void setShareClickListener(OnClickListener l) {
        shareBt.setOnClickListener(l);
    }

    /**
     * Pauses the icon animation with the host lifecycle; onResume continues it.
     */
    public void onPause(){
        imageSwitchView.pauseAnimation();
    }
    public void onResume(){
        imageSwitchView.resumeAnimation();
    }

    public int getIntermediatePos() {
        return intermediatePos;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Runs on dismissal through the internal UI listener and resets the shown content and image
     * state.
     */
    public void clear() {
        facility = null;
        location = null;
        headerImage.setImageBitmap(null);
        hasImage = false;
    }

    @Override
    public void onClick(View v) {

    }

}
