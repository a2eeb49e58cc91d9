/*
 * Stand-in for PanoramaGL, an OpenGL panorama renderer that no registry here serves (see com.tortelio.PLView):
 * loads a panorama's JSON from the URL it is given and builds its hotspots from the "hotspots"
 * array: {"hotspots": [{"identifier": 3099, "ath": 90.0, "atv": 0.0,
 * "onClick": "load('<URL of the next panorama's JSON>')"}, ...]}. Other members (images, camera
 * limits) are for drawing and are not read.
 */
package com.tortelio.loaders;

import com.tortelio.hotspots.PLIHotspot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class PLJSONLoader implements PLILoader {
    /** The route's panorama ids in order, while a loader in navigation mode is the last one set up. */
    public static List<Long> idList = new ArrayList<Long>();

    private final String mUrl;

    public PLJSONLoader(String url) {
        mUrl = url;
    }

    /**
     * Navigation mode along the route's panorama ids. The path image and the base URL it is
     * fetched from are for drawing the path, which is not done here.
     */
    public void enableNavigationMode(List<Long> route, String pathImage, String imageBaseUrl, boolean option) {
        idList = new ArrayList<Long>(route);
    }

    /** Plain mode: no route. */
    public void useDefault() {
        idList = new ArrayList<Long>();
    }

    @Override
    public List<PLIHotspot> loadHotspots() throws IOException, JSONException {
        URLConnection connection = new URL(mUrl).openConnection();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + mUrl);
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        List<PLIHotspot> hotspots = new ArrayList<PLIHotspot>();
        JSONArray array = new JSONObject(text.toString("UTF-8")).optJSONArray("hotspots");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            hotspots.add(new Hotspot(o.getLong("identifier"), (float) o.optDouble("ath", 0),
                    (float) o.optDouble("atv", 0), o.has("onClick") ? o.getString("onClick") : null));
        }
        return hotspots;
    }

    private static class Hotspot implements PLIHotspot {
        private final long mIdentifier;
        private final float mAth, mAtv;
        private final String mOnClick;

        Hotspot(long identifier, float ath, float atv, String onClick) {
            mIdentifier = identifier;
            mAth = ath;
            mAtv = atv;
            mOnClick = onClick;
        }

        @Override
        public long getIdentifier() {
            return mIdentifier;
        }

        @Override
        public float getAth() {
            return mAth;
        }

        @Override
        public float getAtv() {
            return mAtv;
        }

        @Override
        public String getOnClick() {
            return mOnClick;
        }
    }
}
