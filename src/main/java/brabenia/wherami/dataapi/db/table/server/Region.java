/*
 * Holds one row of the regions table, tying a region to an area and a polygon id and keeping its
 * vertices in a single text column. Every annotated field maps to the same name in JSON and in the
 * database, and the id and version accessors fulfil the ServerManagedModel contract.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "regions")
@JsonParsable
public class Region extends ServerManagedModel<Integer> implements Serializable {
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

	@Json(key = "polyId")
	@Column(name = "polyId", type = Column.DataType.INTEGER)
	private Integer polyId;
	
	/**
	 * All vertices are packed into one string, which this class stores and returns without
	 * parsing.
	 */
	@Json(key = "vertex")
	@Column(name = "vertex", type = Column.DataType.TEXT)
	private String vertex;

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

	/**
	 * The int argument is boxed into ver, so after this call getVersion no longer returns null.
	 */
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

	public Integer getPolyId() {
		return polyId;
	}

	public void setPolyId(Integer polyId) {
		this.polyId = polyId;
	}

	public String getVertex() {
		return vertex;
	}

	/**
	 * Replaces the whole vertex string at once.
	 */
	public void setVertex(String points) {
		this.vertex = points;
	}
	

}
