/*
 * Holds one row of the panos table. Each annotated field is carried under the same key in JSON and
 * in its database column. The id and version accessors fulfil the ServerManagedModel contract.
 * location keeps a vector as text, while x and y sit beside it as plain floats outside the JSON
 * and column mapping. isValid decides whether a record is usable.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "panos")
@JsonParsable
public class Pano extends ServerManagedModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;
	@Json(key = "_id")
	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	private Integer id;
	
	@Json(key = "ver")
	@Column(name = "ver", type = Column.DataType.INTEGER)
	private Integer ver;
	
	@Json(key = "areaId")
	@Column(name = "areaId", type = Column.DataType.INTEGER)
	private Integer areaId;
	
	@Json(key = "details")
	@Column(name = "details", type = Column.DataType.TEXT)
	private String details;
	
	/**
	 * file path on server
	 */
	@Json(key = "zipPath")
	@Column(name="zipPath", type=Column.DataType.TEXT)
	private String zipPath;
	
	/**
	 * String representation of location vector
	 */
	@Json(key = "location", sign = {"x", "y"})
	@Column(name = "location", sign = {"x", "y"}, type = Column.DataType.TEXT)
	private String location;
	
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
		this.ver = version;
	}
	
	public Integer getAreaID() {
		return areaId;
	}
	public void setAreaId(Integer areaID) {
		this.areaId = areaID;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public String getZipPath() {
		return zipPath;
	}
	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	
	private float x, y;
	
	public float getX() {
		return x;
	}
	
	public void setX(float x) {
		this.x = x;
	}
	
	public float getY() {
		return y;
	}
	
	public void setY(float y) {
		this.y = y;
	}

	/**
	 * True only when location holds non-empty text and ver is zero or more. For example, ver 2
	 * with any non-empty location passes, while an empty location fails whatever the version.
	 */
	public boolean isValid() {
		return location != null && !location.equals("") && ver >= 0;
	}
	
}
