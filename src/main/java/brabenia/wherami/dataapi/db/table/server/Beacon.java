/*
 * A beacon record from the "beacons" table, also mapped to JSON, keyed by a text id. It carries a
 * version, thresholds, an area id, a uuid, a location and a major/minor pair. Location and
 * majorminor are stored as text. Their sign lists name the float fields locX, locY, major and
 * minor, which are the ones the getters read. thres, location and majorminor have no accessors
 * here.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "beacons")
@JsonParsable
public class Beacon extends ServerManagedModel<String> implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "_id", pk = true,type=DataType.TEXT)
	@Json(key = "_id")
	private String id;
	
	@Column(name = "ver",type=DataType.INTEGER)
	@Json(key = "ver")
	private Integer ver;

	@Column(name = "thres",type=DataType.TEXT)
	@Json(key = "thres")
	private String thres;

	@Column(name = "areaThres", type=DataType.INTEGER)
	@Json(key = "areaThres")
	private Integer areaThres;
	
	/**
	 * A primitive int, so getAreaId returns 0 before any value is set, while getAreaThres can
	 * return null.
	 */
	@Column(name = "areaId", type=DataType.INTEGER)
	@Json(key = "areaId")
	private int areaId;
	
	@Column(name = "location", sign = {"locX","locY"},type=DataType.TEXT)
	@Json(key = "location",sign = {"locX","locY"})
	private String location;
	
	private float locX;
	
	private float locY;
	
	@Column(name="uuid", type=DataType.TEXT)
	@Json(key = "uuid")
	private String uuid;
	
	@Column(name="majorminor", sign = {"major","minor"},type=DataType.TEXT)
	@Json(key = "majorminor", sign = {"major","minor"})
	private String majorminor;
	
	/**
	 * Stored as float while setMajor and setMinor take int and the getters cast back. For example,
	 * setMajor(7) holds 7.0f and getMajor returns 7. Every int up to 16,777,216 in size converts
	 * to float exactly and comes back unchanged.
	 */
	private float major;
	
	private float minor;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Integer getVersion() {
		return ver;
	}

	@Override
	public void setVersion(int version) {
		this.ver = version;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public void setLocX(float locX) {
		this.locX = locX;
	}

	public void setLocY(float locY) {
		this.locY = locY;
	}

	public void setAreaThres(Integer areaThres) {
		this.areaThres = areaThres;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getAreaId() {
		return areaId;
	}

	public float getLocX() {
		return locX;
	}

	public float getLocY() {
		return locY;
	}

	public Integer getAreaThres() {
		return areaThres;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return (int) major;
	}

	public int getMinor() {
		return (int) minor;
	}

	
}
