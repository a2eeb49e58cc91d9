/*
 * Holds one row of the sites table and reads structured data out of its text columns on demand.
 * The apps column is parsed as a JSON object each time a store link is requested. The buildings
 * column is parsed as a JSON array when the default building is needed. Nothing parsed is cached,
 * so each call re-reads the current string. Parse failures are printed and turned into a null or
 * -1 result instead of being thrown.
 */
package brabenia.wherami.dataapi.db.table.server;

import android.text.TextUtils;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sites")
@JsonParsable
public class Site extends ServerManagedModel<Integer> {
	@Json(key = "_id")
	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	private Integer id;

	@Json(key = "ver")
	@Column(name = "ver", type = Column.DataType.INTEGER)
	private Integer ver;

	@Json(key = "img")
	@Column(name = "img", type = Column.DataType.INTEGER)
	private Integer img;

	@Json(key = "name")
	@Column(name = "name", type = Column.DataType.TEXT)
	private String name;

	/**
	 * langs, areas, buildings, apps and extra are all kept as raw text; only apps and buildings
	 * are interpreted in this class.
	 */
	@Json(key = "langs")
	@Column(name = "langs", type = Column.DataType.TEXT)
	private String langs;
	
	@Json(key = "areas")
	@Column(name = "areas", type = Column.DataType.TEXT)
	private String areas;
	
	@Json(key = "buildings")
	@Column(name = "buildings", type = Column.DataType.TEXT)
	private String buildings;

	@Json(key = "apps")
	@Column(name = "apps", type = Column.DataType.TEXT)
	private String apps;
	
	/**
	 * A primitive int, so it reads 0 when never set, unlike the Integer fields, which start as
	 * null.
	 */
	@Json(key = "outdoorBuildingId")
	@Column(name = "outdoorBuildingId", type = Column.DataType.INTEGER)
	private int outdoorBuildingId;
	
	@Json(key = "extra")
	@Column(name = "extra", type=Column.DataType.TEXT)
	private String extra;
	
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public String getExtra() {
		return extra;
	}
	
	
	@Override
	public Integer getId() {
		return id;
	}
	
	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public Integer getVersion() {
		return this.ver;
	}

	@Override
	public void setVersion(int version) {
		ver = version;
	}

	/**
	 * Expects apps to be a JSON object whose "android mirror" entry is itself an object with a
	 * "url" string. A null or empty apps, malformed JSON or a missing key all give null.
	 */
	public String getMirrorLink() {
		if(!TextUtils.isEmpty(apps)) {
			try {
				JSONObject appsJson = new JSONObject(apps);
				return appsJson.getJSONObject("android mirror").getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as getMirrorLink, but under the "android google play" key, with the same null
	 * result on any failure.
	 */
	public String getGooglePlayLink() {
		if(!TextUtils.isEmpty(apps)) {
			try {
				JSONObject appsJson = new JSONObject(apps);
				return appsJson.getJSONObject("android google play").getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	public String getAreas() {
		return areas;
	}
	public void setAreas(String areas) {
		this.areas = areas;
	}
	public String getLangs() {
		return langs;
	}
	public void setLangs(String langs) {
		this.langs = langs;
	}
	public Integer getImg() {
		return img;
	}
	public void setImg(Integer img) {
		this.img = img;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBuildings() {
		return buildings;
	}
	public void setBuildings(String buildings) {
		this.buildings = buildings;
	}
	
	/**
	 * Returns the first element of the buildings JSON array as an int; for example, "[12,15]"
	 * gives 12. A null string, an empty array or text that fails to parse gives -1.
	 */
	public int getDefaultBuilding() {
		if(buildings != null) {
			try {
				JSONArray array = new JSONArray(buildings);
				if(array.length() > 0) {
					return array.getInt(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public int getOutdoorBuildingId() {
		return outdoorBuildingId;
	}
	
	public void setOutdoorBuildingId(int id){
		this.outdoorBuildingId = id;
	}
}
