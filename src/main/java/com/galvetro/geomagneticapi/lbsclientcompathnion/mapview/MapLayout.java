package com.galvetro.geomagneticapi.lbsclientcompathnion.mapview;

import android.content.Context;
import android.graphics.BitmapRegionDecoder;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.DebugTool;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.ProjectSettings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the MapView of the area shown, starting with the site's current area. The floor maps are
 * the app's assets {@code geomagnetic/map/<areaId>.png}.
 */
public class MapLayout extends FrameLayout {
    private static final String tag = "MyMapLayout";
    private static final String mapAssetFolder = "geomagnetic/map";

    private MapController currentMapController;

    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        reloadMap(ProjectSettings.getCurSite().getCurAreaId());
    }

    /**
     * Shows the map of areaId in a new, empty MapView, whose controller becomes the current one.
     */
    public void reloadMap(String areaId) {
        MapView mapView = new MapView(getContext());
        try {
            InputStream in = getContext().getAssets().open(mapAssetFolder + "/" + areaId + ".png");
            mapView.initNewMap(BitmapRegionDecoder.newInstance(in, false));
            in.close();
        } catch (IOException e) {
            DebugTool.printLog(tag, "No map for area " + areaId + ": " + e.getMessage());
        }
        removeAllViews();
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        currentMapController = new MapController(mapView);
    }

    public MapController getCurrentMapController() {
        return currentMapController;
    }
}
