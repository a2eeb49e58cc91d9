/*
 * Describes one server site: its address, key, display name, GPS position, feature flags and the
 * buildings it contains. parseFromJSON reads a JSON array from a stream and builds one SiteConfig
 * for each entry that parses fully. setBuildings must be called before getArea or
 * getBuildingByAreaId can find anything. getUrlPrefix and getIpPort build request addresses from
 * ip, port and key. isDownalodPkgNeeded checks a stored preference named with the site key.
 */
package brabenia.wherami.dataapi.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteConfig {
	public static final String FUNC_COURSES = "courses";
	public static final String FUNC_ADS = "advertisements";
	public static final String FUNC_POIS = "pois";
	public static final String FUNC_EVENTS = "events";
	public static final String FUNC_QRCODE = "qr_code";

	public String ip;
	public int port;
	public int shareLocationPort; // location sharing port
	public String key;
	public String name;
	/**
	 * These stay -1 when an entry's gps_loc is an empty string.
	 */
	public double lat = -1, lng = -1;
	public int id;
	/**
	 * Stays -1 until set; parseFromJSON fills it from declare_ver for every site it returns.
	 */
	public int declareVersion = -1;
	private boolean hasUpdated = false;
	/**
	 * Caches only a true result from preferences; while it is false, each call to
	 * isDownalodPkgNeeded reads the preference again.
	 */
	private boolean pkg_downloaded = false;
	private List<Building> buildings = new ArrayList<Building>();
	/**
	 * When this is null, containLan returns false for every language.
	 */
	public String[] lanPriority = null;
	// function name -> enabled
	public HashMap<String, Boolean> funcs = new HashMap<String, Boolean>();

	public SiteConfig() {
		id = 0;
	}

	/**
	 * Reads the whole stream in 1024-byte chunks, decodes it as UTF-8 and parses it as a JSON
	 * array. An empty body gives an empty list, and a read error or an invalid top-level array
	 * also returns an empty list, since both happen before any site is added. The stream is not
	 * closed here.
	 */
	public static List<SiteConfig> parseFromJSON(InputStream inputStream) {
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		List<SiteConfig> sites = new ArrayList<SiteConfig>();
		try {
			while ((len = (inputStream.read(buffer))) != -1) {
				sb.write(buffer, 0, len);
			}
			String content = sb.toString("UTF-8");
			if (content == null || content.equals("")) {
				return sites;
			}
			JSONArray sites_json = new JSONArray(content);
			for (int i = 0; i < sites_json.length(); i++) {
				// An entry missing any required key (ip, port, name, _id, details, gps_loc,
				// functions, declare_ver) throws inside this try, so only that entry is skipped
				// and the loop continues.
				try {
					JSONObject site_json = sites_json.getJSONObject(i);
					if (site_json != null && !site_json.equals("")) {
						SiteConfig site = new SiteConfig();
						site.ip = (new StringBuilder()).append("https://")
								.append(site_json.getString("ip")).toString();
						site.port = site_json.getInt("port");
						site.key = site_json.getString("name");
						site.id = site_json.getInt("_id");
						site.name = site_json.getString("details");
						// gps_loc and functions hold nested JSON as strings, so each is parsed a
						// second time; an empty string keeps the defaults.
						String gps_str = site_json.getString("gps_loc");
						if (gps_str != null && !gps_str.equals("")) {
							JSONObject gps_json = new JSONObject(gps_str);
							site.lat = gps_json.getDouble("lat");
							site.lng = gps_json.getDouble("lng");
						}
						String func_str = site_json.getString("functions");
						if (func_str != null && !func_str.equals("")) {
							JSONObject func_json = new JSONObject(func_str);
							site.setFunc(SiteConfig.FUNC_COURSES, func_json);
							site.setFunc(SiteConfig.FUNC_ADS, func_json);
							site.setFunc(SiteConfig.FUNC_EVENTS, func_json);
							site.setFunc(SiteConfig.FUNC_POIS, func_json);
							site.setFunc(SiteConfig.FUNC_QRCODE, func_json);
						}
						site.declareVersion = site_json.getInt("declare_ver");
						sites.add(site);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sites;
	}

	/**
	 * Stores true only when the key is present and getInt returns 1. A missing key, any other
	 * number or a value getInt cannot read stores false. As a result, every feature checked here
	 * ends up with an entry in funcs.
	 */
	private void setFunc(String func, JSONObject func_json) {
		try {
			if (func_json.has(func) && func_json.getInt(func) == 1) {
				funcs.put(func, true);
			} else {
				funcs.put(func, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			funcs.put(func, false);
		}

	}

	public void setBuildings(List<Building> buildings) {
		this.buildings = buildings;
	}

	public List<Building> getBuildings() {
		return buildings;
	}

	public boolean hasUpdated() {
		return hasUpdated;
	}

	public void setHasUpdated(boolean hasUpdated) {
		this.hasUpdated = hasUpdated;
	}

	/**
	 * Returns true while the preference "package_dowloaded_" + key is false or unset. Once it
	 * reads true, that value is cached in pkg_downloaded and preferences are not read again.
	 */
	public boolean isDownalodPkgNeeded(Context context) {
		if (pkg_downloaded == false) {
			pkg_downloaded = PreferenceUtils.getBooleanValue(context,
					"package_dowloaded_" + key, false);
			
		}
		return (!pkg_downloaded);
	}

	public String getUrlPrefix() {
		return (new StringBuilder()).append(ip).append(":").append(port)
				.append("/").append(key).toString();
	}

	public String getIpPort() {
		return (new StringBuilder()).append(ip).append(":").append(port)
				.toString();
	}

	/**
	 * Searches buildings in list order and returns the first non-null result of Building.getArea,
	 * or null when no building holds the id.
	 */
	public Area getArea(int areaId) {
		for (Building b : buildings) {
			Area a = b.getArea(areaId);
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Uses the same search as getArea but returns the building that holds the area.
	 */
	public Building getBuildingByAreaId(int areaId) {
		for (Building b : buildings) {
			Area a = b.getArea(areaId);
			if (a != null) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Uses an exact, case-sensitive equals against each entry in priority order.
	 */
	public boolean containLan(String lan) {
		if (lanPriority == null)
			return false;
		for (String l : lanPriority) {
			if (l.equals(lan))
				return true;
		}
		return false;
	}
}
