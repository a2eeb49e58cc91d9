/*
 * Map fragment that opens on one facility passed in through newInstance and offers a route to it.
 * When the map finishes initialising and no user position is known, it centres on the facility and
 * marks its logo. When a position is known, it centres on the user and asks navigate for a route
 * to the facility's entrances. That route uses the lift, escalator, stair and accessibility
 * choices from the NaviChoices view. The navigation button repeats the route request on demand,
 * and the jump button recentres on the facility. The choices view becomes visible only after one
 * of the init branches has run.
 */
package brabenia.wherami.uncategorized;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import brabenia.mapviewapi.datatype.MapLocation;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.lbs.datatype.Location;

import garnenia.NaviChoices;

import wherami.oceanterminal.R;

public class ReadOnlyMapFragment extends FullFunctionedMapFragment {
    /**
     * Argument key under which newInstance stores the facility and onCreate reads it back.
     */
    private static final String FACILITY = "facility";
    private Facility facility;
    private NaviChoices naviChoices;
    private TextView navigateBt;
    private ImageButton jumpToFacBt;
    private NewLocationServiceController locationServiceController;
    private Location facilityLocation;
    private String mLan;

    /**
     * The facility goes into the fragment's arguments rather than a field, so it survives the
     * system recreating the fragment.
     */
    public static ReadOnlyMapFragment newInstance(Facility facility){
        ReadOnlyMapFragment fragment = new ReadOnlyMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(FACILITY, facility);
        fragment.setArguments(args);
        return fragment;
    }

    @Override protected View initRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.read_only_fragment,container,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facility = (Facility) getArguments().getSerializable(FACILITY);
        // The route target is the facility's area plus its entrance coordinates, not its logo
        // point.
        facilityLocation = new Location(facility.getAreaID(), facility.getEntrances());
        locationServiceController = NewLocationServiceController.getInstance();
        // The callback uses naviChoices, which is assigned in onCreateView, so onCreateView must
        // have run before the map reports it is initialised.
        setOnInitedListener(new OnInitedListener() {
            @Override
            public void onInited(List<Building> buildings) {
                List<UserLocation> loc =
                        locationServiceController.getCurrentLocation();
                // A null list means no position is known; a non-null list must have at least one
                // entry, since element 0 is read.
                if (loc == null) {
                    moveTowardsToAnyFacility(facility, new Runnable() {
                        @Override
                        public void run() {
                            setClickMark(new MapLocation(1, facility.getAreaID(), facility.getLogoLocX(), facility.getLogoLocY()));
                            naviChoices.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    UserLocation currentLoc = loc.get(0);
                    int areaId = currentLoc.getAreaId();
                    float x = currentLoc.getPoint().x;
                    float y = currentLoc.getPoint().y;
                    moveTowardsSpecificPointWithInit(areaId, x, y);
                    Location start = new Location(areaId,new float[]{x, y});
                    // The sixth and seventh navigate flags are always opposites, e.g. disableOn
                    // true passes true then false.
                    final boolean disableOn = naviChoices.isDisableOn();
                    navigate(start, facilityLocation, naviChoices.isLiftOn(), naviChoices.isEscalatorOn(), naviChoices.isStairOn(), disableOn, !disableOn, false, true);
                    naviChoices.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        naviChoices = (NaviChoices) superView.findViewById(brabenia.mapviewapi.R.id.path_choices);
        navigateBt = (TextView) superView.findViewById(brabenia.mapviewapi.R.id.navigation_bt);
        // The label uses the fragment's current language, while the toast below uses
        // LanguageController's one-argument lookup.
        navigateBt.setText(LanguageController.getString("navigation", getCurrentLanguage()));
        navigateBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<UserLocation> loc = locationServiceController.getCurrentLocation();
                // Without a position only a toast is shown and no route is requested.
                if (loc == null) {
                    Toast.makeText(ReadOnlyMapFragment.this.getActivity(), LanguageController.getString("no_current_pos"), Toast.LENGTH_SHORT).show();
                } else {
                    UserLocation currentLoc = loc.get(0);
                    Location start = new Location(
                            currentLoc.getAreaId(),
                            new float[]{
                                    currentLoc.getPoint().x,
                                    currentLoc.getPoint().y});
                    final boolean disableOn = naviChoices.isDisableOn();
                    navigate(start, facilityLocation, naviChoices.isLiftOn(), naviChoices.isEscalatorOn(),
                            naviChoices.isStairOn(), disableOn, !disableOn, false, true);

                }
            }
        });
        jumpToFacBt = (ImageButton) superView.findViewById(R.id.jump_to_fac_bt);
        jumpToFacBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null callback moves the view to the facility but adds or changes no mark.
                moveTowardsToAnyFacility(facility, null);
            }
        });
        return superView;
    }
}
