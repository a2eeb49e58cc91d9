/*
 * Shows a 360-degree panorama viewer on top of PLView. Each panorama's JSON is loaded from the
 * panorama server by point-of-interest ID, alongside a floor panel, a follow mode that moves to
 * the panorama nearest the user's location, and a navigation mode that walks a route of IDs.
 * currentID is the shared state: it is set from intent extras or the route start, changed by
 * hotspot clicks, floor picks, follow mode and the floor-change button, and handed back to the
 * caller as POI JSON on exit. After each loader completes, the listener turns the camera toward
 * the next route hotspot, prompts for a floor change when the next route point lies in another
 * area, and shows the arrival notice at the route's end.
 */
package brabenia.wherami.activity;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tortelio.PLICamera;
import com.tortelio.PLIView;
import com.tortelio.PLView;
import com.tortelio.PLViewListener;
import com.tortelio.hotspots.PLIHotspot;
import com.tortelio.interpreters.PLCommandInterpreter;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.loaders.PLILoader;
import com.tortelio.loaders.PLJSONLoader;
import com.tortelio.structs.PLPosition;
import com.tortelio.transitions.PLITransition;
import com.tortelio.transitions.PLTransitionBlend;

import de.hdodenhof.circleimageview.CircleImageView;

import evrelio.ConstantValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.ui.widget.FloorSelectPanel;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.uncategorized.ActivityUtils;
import brabenia.wherami.uncategorized.NewLocationServiceController;
import brabenia.wherami.uncategorized.NewReadOnlyMapActivity;
import brabenia.wherami.utils.SynchronizedCounter;
import brabenia.wherami.utils.TestUtils;

import org.json.JSONObject;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class Pano360Activity extends PLView {
    /**
     * Result codes sent to the caller under the "myResult" extra, together with the current POI
     * serialized as JSON under "POI".
     */
    public static final int RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI = 98;
    public static final int RETURN_TO_MAIN_PAGE = 99;
    /**
     * True only during the 2000 ms window after a first back press in redirection mode.
     */
    boolean doubleBackToExitPressedOnce = false;
    private Timer locationTimer;
    /**
     * Holds the first non-empty list of fixes; later fixes move the panorama only while follow
     * mode is on. It is cleared whenever a tick finds no fix.
     */
    private ArrayList<UserLocation> userLocations = new ArrayList<>();
    private FloorSelectPanel floorSelectPanel;
    private TextView myCurrentIDTV;
    /**
     * ID of the panorama on screen; getAreaID maps its thousands range to an area, so the default
     * 3098 falls in 3000–3999 and gives 9003.
     */
    private long currentID = 3098;
    private ArrayList<PLIHotspot> myCurrentHotspotList = new ArrayList<>();
    private String onClickCommand = "";
    private boolean NAVIGATION_MODE = false;
    private boolean do3DRedirection = false;
    /**
     * Route of POI IDs in navigation mode, copied from SynchronizedCounter and passed to every
     * navigation-mode loader.
     */
    private ArrayList<Long> idList = new ArrayList<>();
    private boolean allowLookAtOnFollowMode = false;
    private FrameLayout frameLayoutFloorChange;
    private ImageView imgFloorChangeUpDown;
    private ImageView imgFloorLvlIndicator;
    /**
     * Next route ID when it lies in another area, set by doPathChecking and loaded when the
     * floor-change button is tapped.
     */
    private Long loadableCurrentID;
    private LinearLayout linearLayoutNotifView;
    private TextView tvNotifShop;
    private Facility facility;
    private TextView tvNotifShopDirectionsLabel;
    /**
     * Follow-mode flag toggled by the follow button; it starts off, so the button starts grayed.
     */
    private boolean enableLocalizing = false;

    /**
     * Without do3DRedirection, one press returns RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI with the
     * current POI and closes. With it, the first press only shows a hint; a second press within
     * 2000 ms returns RETURN_TO_MAIN_PAGE with the POI.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            if (do3DRedirection) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("myResult", RETURN_TO_MAIN_PAGE);
                returnIntent.putExtra("POI", new Gson().toJson(TestUtils.getPOI(currentID)));
                setResult(Activity.RESULT_OK, returnIntent);
            }
            super.onBackPressed();
            return;
        }
        if (!do3DRedirection) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("myResult", RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI);
            returnIntent.putExtra("POI", new Gson().toJson(TestUtils.getPOI(currentID)));
            setResult(Activity.RESULT_OK, returnIntent);
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, LanguageController.getString("back_hint"), Toast.LENGTH_SHORT).show();
            // Clears the flag after 2000 ms so a later press starts the two-press sequence over.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListener(new PLViewListener() {
            @Override
            public void onDidBeginLoader(PLIView plView, PLILoader plILoader) {
            }

            @Override
            public void onDidBeginTransition(PLIView plView, PLITransition plITransition) {

            }

            @Override
            public void onDidErrorLoader(PLIView plView, PLILoader plILoader, String s) {

            }

            // Runs after each panorama finishes loading: first orients the camera and route
            // prompts, then syncs the ID label and floor panel. Any exception is printed and
            // swallowed, so a failed route lookup does not stop the viewer.
            @Override
            public void onDidCompleteLoader(PLIView plView, PLILoader plILoader) {
                try {
                    Log.d(TAG, "onDidCompleteLoader");
                    doPostLookAt();
                    switchFloor(currentID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDidLookAtCamera(PLIView pView, Object panorama, PLICamera camera, float fialt, float atlim, boolean gyroOnly) {
                super.onDidLookAtCamera(pView, panorama, camera, fialt, atlim, gyroOnly);
            }

            @Override
            public void onDidEndTransition(PLIView plView, PLITransition plITransition) {

            }

            @Override
            public void onDidClickHotspot(PLIView plView, PLIHotspot plIHotspot, CGPoint cgPoint, PLPosition plPosition) {
                // Only records the clicked hotspot's ID as the current one; no load is started
                // here.
                currentID = plIHotspot.getIdentifier();
            }

            @Override
            public void onDidStopTransition(PLIView plView, PLITransition plITransition, int i) {

            }
        });
        setShakeResetEnabled(true);

        // Starts the periodic location polling that drives follow mode.
        doLocalizing();
    }

    /**
     * In navigation mode, finds each position i (up to the second-last) where the route holds
     * currentID. It then searches the current panorama's hotspots for the next route ID and points
     * the camera at that hotspot's ath with pitch 0. Example: route [3010, 3011, 4002] with
     * currentID 3011 gives i=1, and the camera faces hotspot 4002 if the panorama has it. It reads
     * the loader's static idList, not this activity's copy.
     */
    private void doPostLookAt() {
        if (NAVIGATION_MODE) {
            int panoSize = getPanorama().hotspotsLength();
            for (int i = 0; i < PLJSONLoader.idList.size() - 1; i++) {
                Log.d(TAG, "doLookAt: " + String.valueOf(PLJSONLoader.idList.get(i)));
                if (currentID == PLJSONLoader.idList.get(i)) {
                    for (int j = 0; j < panoSize; j++) {
                        if (getPanorama().getHotspot(j).getIdentifier() == PLJSONLoader.idList.get(i + 1)) {
                            getPanorama().getCamera().lookAt(0, getPanorama().getHotspot(j).getAth(), true);
                            /**
                             * Floor Change Here
                             */
                            frameLayoutFloorChange.setVisibility(View.GONE);
                            break;
                        }
                    }
                    // Runs even when no hotspot matched the next ID, so the floor prompt still
                    // reflects the route.
                    doPathChecking(i);
                }
            }

            // Reaching the last route ID counts as arrival, whatever the loop above found.
            if (currentID == PLJSONLoader.idList.get(PLJSONLoader.idList.size() - 1)) {
                triggerDestinationReached();
            }
        }
    }

    /**
     * Shows the arrival notice and picks a left or right hint. arrivalAngle runs from the
     * second-last to the last route point, and facilityAngle from the last point to the facility's
     * logo location. A larger facility angle selects the left label, otherwise the right one. With
     * a one-element route or no facility the lookups throw; the catch leaves the label unchanged
     * while the notice stays visible.
     */
    private void triggerDestinationReached() {
        linearLayoutNotifView.setVisibility(View.VISIBLE);
        try {
            double arrivalAngle, facilityAngle;
            int destinationIndex = PLJSONLoader.idList.size() - 1;
            arrivalAngle = TestUtils.angleOf(TestUtils.getPOI(PLJSONLoader.idList.get(destinationIndex - 1)).getPoint()
                    , TestUtils.getPOI(PLJSONLoader.idList.get(destinationIndex)).getPoint());
            Log.d(TAG, "doPostLookAt:a "+(new Gson().toJson(TestUtils.getPOI(PLJSONLoader.idList.get(destinationIndex - 1))).toString()));
            Log.d(TAG, "doPostLookAt:b "+(new Gson().toJson(TestUtils.getPOI(PLJSONLoader.idList.get(destinationIndex))).toString()));
            Log.d(TAG, "doPostLookAt:c "+arrivalAngle);

            Log.d(TAG, "doPostLookAt:d "+(new Gson().toJson(new PointF(facility.getLogoLocX(), facility.getLogoLocY())).toString()));
            facilityAngle = TestUtils.angleOf(TestUtils.getPOI(PLJSONLoader.idList.get(destinationIndex)).getPoint()
                    , new PointF(facility.getLogoLocX(), facility.getLogoLocY()));
            Log.d(TAG, "doPostLookAt:e "+facilityAngle);

            if(facilityAngle > arrivalAngle){
                tvNotifShopDirectionsLabel.setText(LanguageController.getString("panorama_destination_reached_label_left"));
            }else{
                tvNotifShopDirectionsLabel.setText(LanguageController.getString("panorama_destination_reached_label_right"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares the areas of route points index and index+1. Going to a higher area shows the
     * level-up image, a lower area the level-down image, and an equal area leaves the prompt
     * hidden. Example: 2999 then 3000 gives 9002 < 9003, so the prompt shows "up" and the
     * indicator for area 9003.
     */
    private void doPathChecking(int index) {
        /**
         * Here check if the ahead hotspot is on another floor, then show floor lvl up or down
         */
        if (getAreaID(PLJSONLoader.idList.get(index)) < getAreaID(PLJSONLoader.idList.get(index + 1)) && getAreaID(PLJSONLoader.idList.get(index)) != getAreaID(PLJSONLoader.idList.get(index + 1))) {
            frameLayoutFloorChange.setVisibility(View.VISIBLE);
            loadableCurrentID = PLJSONLoader.idList.get(index + 1);
            imgFloorLvlIndicator.setImageDrawable(getImgFloorLvlIndicator(getAreaID(loadableCurrentID)));
            imgFloorChangeUpDown.setImageDrawable(getResources().getDrawable(R.drawable.pan_360_nav_level_up));
        } else if (getAreaID(PLJSONLoader.idList.get(index)) > getAreaID(PLJSONLoader.idList.get(index + 1)) && getAreaID(PLJSONLoader.idList.get(index)) != getAreaID(PLJSONLoader.idList.get(index + 1))) {
            frameLayoutFloorChange.setVisibility(View.VISIBLE);
            loadableCurrentID = PLJSONLoader.idList.get(index + 1);
            imgFloorLvlIndicator.setImageDrawable(getImgFloorLvlIndicator(getAreaID(loadableCurrentID)));
            imgFloorChangeUpDown.setImageDrawable(getResources().getDrawable(R.drawable.pan_360_nav_level_down));
        }
        Log.d(TAG, "doPathChecking currentValue: " + String.valueOf(PLJSONLoader.idList.get(index)));
        Log.d(TAG, "doPathChecking aheadValue: " + String.valueOf(PLJSONLoader.idList.get(index + 1)));
        for (int k = 0; k < PLJSONLoader.idList.size(); k++) {
            Log.d(TAG, "doPathChecking PLJSONLoader Value: " + String.valueOf(PLJSONLoader.idList.get(k)));
        }
    }

    /**
     * Maps areas 9000–9004 to their level drawables; any other area falls back to the ground-floor
     * drawable.
     */
    private Drawable getImgFloorLvlIndicator(long areaId) {
        switch ((int) areaId) {
            case 9000:
                return  getResources().getDrawable(R.drawable.pan_360_nav_level_gf);
            case 9001:
                return getResources().getDrawable(R.drawable.pan_360_nav_level_l1);
            case 9002:
                return getResources().getDrawable(R.drawable.pan_360_nav_level_l2);
            case 9003:
                return getResources().getDrawable(R.drawable.pan_360_nav_level_l3);
            case 9004:
                return getResources().getDrawable(R.drawable.pan_360_nav_level_l4);
        }
        return getResources().getDrawable(R.drawable.pan_360_nav_level_gf);
    }

    @Override
    public void onDestroy() {
        // Stops the timer so no location tick touches views after the activity is gone.
        stopLocalization();
        super.onDestroy();
    }

    /**
     * Nulls the timer after cancelling, so a second call does nothing.
     */
    private void stopLocalization() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer.purge();
            locationTimer = null;
        }
    }

    /**
     * Cancels any running timer before replacing it. The daemon timer ticks at once and then every
     * 5000 ms, posting each tick's work to the UI thread because it touches views.
     */
    private void doLocalizing() {
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        locationTimer = new Timer("location informUpdateStart map", true);
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This local list shadows the field of the same name; the field is reached
                        // through Pano360Activity.this.
                        List<UserLocation> userLocations = NewLocationServiceController.getInstance().getCurrentLocation();
                        if (userLocations != null && userLocations.size() > 0) { //has a location
                            Log.e("pano_test", "have locs");
                            Log.e("pano_test", "get locs:" + userLocations.get(0).getAreaId() + "," + userLocations.get(0).getPoint().toString());
                            // The first tick with a fix only seeds the list; movement starts on
                            // later ticks and only with follow mode enabled.
                            if (Pano360Activity.this.userLocations.size() == 0) {
                                Pano360Activity.this.userLocations.addAll(userLocations);
                            } else if (enableLocalizing) {
                                moveTowardsMyLocation(userLocations.get(0));
                            }
                        } else {
                            Pano360Activity.this.userLocations.clear();
                        }
                        // Re-applies the floor list from the "StringKey" intent extra on every
                        // tick, with or without a fix.
                        floorSelectPanel.setFloors((ArrayList<Area>) (getIntent().getSerializableExtra("StringKey")));
                    }
                });
            }
        }, 0, 5000);
    }

    /**
     * Picks the POI in the user's area nearest the user's point. It reloads, with look-at allowed,
     * only when that POI differs from the current one, so repeated fixes near the same POI cause
     * no reloads.
     */
    private void moveTowardsMyLocation(UserLocation userLocation) {
        PointF point = userLocation.getPoint();
        long nearestPoiId = TestUtils.nearestPoint(TestUtils.getPopulatedPoiList(userLocation.getAreaId()), point).getId();
        if (currentID != nearestPoiId) {
            currentID = nearestPoiId;
            switchFloorByAreaID(userLocation.getAreaId());
            loadPanoramaFromServer(currentID, true, NAVIGATION_MODE);
        }
    }

    /**
     * Left-pads the ID with zeros to four digits for the file name: 7 becomes "0007", 42 "0042",
     * 305 "0305"; 3098 and longer IDs are unchanged.
     */
    private String normalizedCurrentID(long currentID){
        if(String.valueOf(currentID).length() < 2){ //width of ID: 4
            return "000" + String.valueOf(currentID);
        }else if(String.valueOf(currentID).length() < 3) {
            return "00" + String.valueOf(currentID);
        }else if(String.valueOf(currentID).length() < 4){
            return "0" + String.valueOf(currentID);
        }else{
            return String.valueOf(currentID);
        }
    }

    /**
     * Posts with zero delay so the update runs after the current message on this Handler's looper,
     * not inside the caller. The parameter shadows the field, so the posted ID is the one passed
     * in.
     */
    private void switchFloor(final long currentID) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                myCurrentIDTV.setText("CurrentID: " + currentID);
                floorSelectPanel.select(getAreaID(currentID));
            }
        }, 0);

    }

    /**
     * Selects the given area directly, but the label reads the field, so callers set currentID
     * before calling.
     */
    private void switchFloorByAreaID(Integer areaId) {
        floorSelectPanel.select(areaId);
        myCurrentIDTV.setText("CurrentID: " + String.valueOf(currentID));
    }

    /**
     * Builds the overlay UI around the panorama view, loads the destination facility from
     * preferences, wires the buttons, reads the mode from the intent and starts the first load.
     * setClipToOutline is why this needs Lollipop.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected View onContentViewCreated(View plView) {
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_main_360, null);
        TextView copyRightText = rootView.findViewById(R.id.copyright_textview);
        copyRightText.setText(LanguageController.getString("oceanterminal_copyright"));
        linearLayoutNotifView = rootView.findViewById(R.id.ll_notif_view);
        tvNotifShop = rootView.findViewById(R.id.tv_notif_shop_title);
        tvNotifShopDirectionsLabel = rootView.findViewById(R.id.notif_destination_shop_directions_label);
        CircleImageView profile = rootView.findViewById(R.id.img_shop_destination_reached);
        SharedPreferences settings = getSharedPreferences(ConstantValue.SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        try {
            // A missing facility, or details that are not valid JSON, is caught here; facility may
            // stay null and the photo unloaded.
            facility = RequestFacade.getFacilityById(settings.getInt(ConstantValue.SETTINGS_DESTINATION_ID, 0), SiteManager.getInstance().getCurrentSiteInfo());
            tvNotifShop.setText(settings.getString(ConstantValue.SETTINGS_DESTINATION_TITLE, ""));
            JSONObject jsonObject = new JSONObject(facility.getDetails());
            if (jsonObject.has("shopPhoto")) {
                String imgURL = jsonObject.getString("shopPhoto");
                // thumbnail(.01f) first shows a copy at 1% of the full size while the full image
                // loads.
                Glide.with(this).load(Uri.parse(imgURL)).thumbnail(.01f).into(profile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView hiddenTopLeftICon = rootView.findViewById(R.id.hidden_top_left_icon);
        ImageView chatBotIcon = rootView.findViewById(R.id.chatbot_second_top_left_icon);

        linearLayoutNotifView.setOnClickListener(v -> {
            /**
             * Fade and hide the View
             */
            fadeOutAndHideImage(v);
        });
        hiddenTopLeftICon.setOnClickListener(v -> onBackPressed());
        chatBotIcon.setOnClickListener(v -> {
            Intent chatBotIntent = new Intent(Pano360Activity.this, ChatBotWebview.class);
            chatBotIntent.setAction(Intent.ACTION_VIEW);
            chatBotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chatBotIntent);
        });
        floorSelectPanel = rootView.findViewById(R.id.floor_select_panel_360);
        ImageView imgSearch = rootView.findViewById(R.id.img_pan_360_search);
        frameLayoutFloorChange = rootView.findViewById(R.id.fl_floor_change);
        imgFloorChangeUpDown = rootView.findViewById(R.id.imgFloorLvl);
        imgFloorLvlIndicator = rootView.findViewById(R.id.imgFloorLvlIndicator);
        imgFloorChangeUpDown.setClipToOutline(true);
        // Moves to the stored next route point: hides the prompt, makes it current, and loads it
        // with a 1.0 blend, adding the path overlay when navigating.
        imgFloorChangeUpDown.setOnClickListener((View v) -> {
            frameLayoutFloorChange.setVisibility(View.GONE);
            currentID = loadableCurrentID;
            switchFloor(loadableCurrentID);
            String url = "http://panorama-server.example/360demoVizz/json_comp_hc_demo_" + normalizedCurrentID(loadableCurrentID) + ".txt";
            PLJSONLoader loader = new PLJSONLoader(url);
            if (NAVIGATION_MODE) {
                loader.enableNavigationMode(idList, "pan_360_path_overlay.webp", "http://panorama-server.example/360demoVizz", true);
            }
            load(loader, true, new PLTransitionBlend(1.0f));
        });
        myCurrentIDTV = rootView.findViewById(R.id.myCurrentID);
        imgSearch.setOnClickListener(v -> {
            Intent intent = new Intent(Pano360Activity.this, NewReadOnlyMapActivity.class);
            intent.putExtra(NewReadOnlyMapActivity.BUNDLE_TYPE, NewReadOnlyMapActivity.BUNDLE_LOCATION);
            // Opens the map at a fixed Location, then finishes this activity so back does not
            // return here.
            intent.putExtra(NewReadOnlyMapActivity.BUNDLE_LOCATION, new Location(9003, new float[]{0,0}));
            intent.putExtra(NewReadOnlyMapActivity.FROM_3D, true);
            ActivityUtils.startActivityWithoutTransition(Pano360Activity.this, intent);
            finish();
        });

        // Keeps position across floors: the POI in the chosen area nearest the current POI's point
        // becomes current. It loads without the navigation overlay and without a transition.
        floorSelectPanel.setOnFloorSelectedListener(new FloorSelectPanel.OnFloorSelectedListener() {
            @Override
            public void onFloorSelected(Area area) {
                long nearestPoiId = TestUtils.nearestPoint(TestUtils.getPopulatedPoiList(area.getId()), TestUtils.getPOI(currentID).getPoint()).getId();
                currentID = nearestPoiId;
                String url = "http://panorama-server.example/360demoVizz/json_comp_hc_demo_" + normalizedCurrentID(currentID) + ".txt";
                PLJSONLoader loader = new PLJSONLoader(url);
                load(loader);
                switchFloorByAreaID(area.getId());
            }
        });

        // Index 0 puts the panorama underneath every overlay view.
        rootView.addView(plView, 0);

        ImageView imgFollowBtn = rootView.findViewById(R.id.follow_bt_pan_360);
        // Applies the initial grayed look, since follow mode starts off.
        updateClickableImageStatus(imgFollowBtn);
        imgFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableLocalizing = !enableLocalizing;
                updateClickableImageStatus(imgFollowBtn);
            }
        });

        ImageView imgSwitchMapViewBtn = rootView.findViewById(R.id.imgSwitchMapView);
        imgSwitchMapViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the same result as a single back press without redirection.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("myResult", RETURN_TO_PREV_PAGE_AND_CENTER_ON_POI);
                returnIntent.putExtra("POI", new Gson().toJson(TestUtils.getPOI(currentID)));
                setResult(Activity.RESULT_OK, returnIntent);
                Pano360Activity.this.finish();
            }
        });

        // Both modes default to false when their extras are absent.
        NAVIGATION_MODE = getIntent().getExtras().getBoolean("NAVIGATION_MODE");
        do3DRedirection = getIntent().getExtras().getBoolean("do3DRedirection");
        Log.d("navigate", "navigation started: " + String.valueOf(NAVIGATION_MODE));
        if (NAVIGATION_MODE) {
            // The route is copied; its first ID becomes the start, and an empty route keeps the
            // previous currentID.
            idList = new ArrayList<>(SynchronizedCounter.valueID());
            if (!idList.isEmpty()) {
                currentID = idList.get(0);
            }
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                currentID = extras.getLong("currentID");
            }
        }
        switchFloor(currentID);
        // First load passes false, so no follow-mode look-at is requested.
        loadPanoramaFromServer(currentID, false, NAVIGATION_MODE);
        return super.onContentViewCreated(rootView);
    }

    /**
     * Gray tint and "grayed" tag mark follow mode as off; enabling only removes the tint.
     */
    private void updateClickableImageStatus(ImageView imgFollowBtn) {
        if (!enableLocalizing) {
            //if not enabled
            imgFollowBtn.setColorFilter(Color.argb(150, 200, 200, 200));//tint gray
            imgFollowBtn.setTag("grayed"); //indicator
        } else {
            // if enabled
            imgFollowBtn.setColorFilter(null); //remove tint
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    /**
     * Builds the panorama URL from the padded ID and records the look-at flag. If a hotspot in the
     * current panorama already links to that URL, doPreLookAt runs that hotspot's command instead.
     * Otherwise it loads a fresh loader with the path overlay in navigation mode, or the defaults,
     * and a 1.0 blend. Any error is only shown as a toast.
     */
    private void loadPanoramaFromServer(long currentID, boolean allowLookAtOnFollowMode, boolean NAVIGATION_MODE) {
        String url = "http://panorama-server.example/360demoVizz/json_comp_hc_demo_" + normalizedCurrentID(currentID) + ".txt";
        myCurrentIDTV.setText("CurrentID: " + currentID);
        Log.d(TAG, "loadPanoramaFromServer: "+url);
        this.allowLookAtOnFollowMode = allowLookAtOnFollowMode;
        if (!doPreLookAt(url)) {
            try {
                PLJSONLoader loader = new PLJSONLoader(url);
                if (NAVIGATION_MODE) {
                    loader.enableNavigationMode(idList, "pan_360_path_overlay.webp", "http://panorama-server.example/360demoVizz", true);
                } else {
                    loader.useDefault();
                }
                load(loader, true, new PLTransitionBlend(1.0F));
            } catch (
                    Throwable e) {
                Toast.makeText(getApplicationContext(), "Error: " + e, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Scans the current panorama's hotspots; the first whose onClick contains the URL has its
     * command interpreted as if clicked, and true is returned. If none matches, false tells the
     * caller to load by itself.
     */
    private boolean doPreLookAt(String url) {
        int hotspotSize = getPanorama().hotspotsLength();
        myCurrentHotspotList.clear();
        for (int i = 0; i < hotspotSize; i++) {
            PLIHotspot hotspot = getPanorama().getHotspot(i);
            if (hotspot.getOnClick() != null && hotspot.getOnClick().contains(url)) {
                if (hotspot.getOnClick().length() > 0) {
                    PLCommandInterpreter commandInterpreter = new PLCommandInterpreter();
                    String command = hotspot.getOnClick();
                    commandInterpreter.interpret(Pano360Activity.this, command);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fades from full to zero opacity over 1000 ms with acceleration. The view is set GONE at the
     * end because a view animation alone leaves the view visible again once it finishes.
     */
    private void fadeOutAndHideImage(final View v) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                v.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        v.startAnimation(fadeOut);
    }

    /**
     * Buckets POI IDs by thousands: 0–999 gives 9000 up to 4000–4999 giving 9004, so 3098 gives
     * 9003. Negative IDs and IDs of 5000 or more also give 9000.
     */
    private int getAreaID(long POIID){
        if(POIID >= 0 && POIID <= 999){
            return 9000;
        }else if(POIID >= 1000 && POIID <= 1999){
            return 9001;
        }else if(POIID >= 2000 && POIID <= 2999){
            return 9002;
        }else if(POIID >= 3000 && POIID <= 3999){
            return 9003;
        }else if(POIID >= 4000 && POIID <= 4999){
            return 9004;
        }
        return 9000;
    }

}
