/*
 * A connector record from the "connectors" table, also mapped to JSON, keyed by an integer id,
 * with a version, an area id, a numeric type and two text fields, pts and regions. The accessors
 * return the raw strings, and nothing here parses pts or regions, unlike Building, which decodes
 * its gps text. getVersion and setVersion read and write ver, and setVersion boxes its int
 * argument.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "connectors")
@JsonParsable
public class Connector extends ServerManagedModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Column(name = "_id", pk = true,type=DataType.INTEGER)
	@Json(key = "_id")
	private Integer id;
	
	@Column(name = "ver",type=DataType.INTEGER)
	@Json(key = "ver")
	private Integer ver;

	@Column(name = "pts",type=DataType.TEXT)
	@Json(key = "pts")
	private String pts;

	@Column(name = "regions",type=DataType.TEXT)
	@Json(key = "regions")
	private String regions;

	@Column(name = "type",type=DataType.INTEGER)
	@Json(key = "type")
	private Integer type;
	
	/**
	 * An Integer rather than an int, so getAreaId can return null until a value is set, unlike
	 * Beacon's int areaId.
	 */
	@Column(name = "areaId",type=DataType.INTEGER)
	@Json(key = "areaId")
	private Integer areaId;
	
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
		return ver;
	}

	@Override
	public void setVersion(int version) {
		this.ver = version;
	}

	public Integer getAreaId() {
		return areaId;
	}

	public void setAreaId(Integer areaId) {
		this.areaId = areaId;
	}

	public String getPts() {
		return pts;
	}

	public void setPts(String pts) {
		this.pts = pts;
	}

	public String getRegions() {
		return regions;
	}

	public void setRegions(String regions) {
		this.regions = regions;
	}
	
}
