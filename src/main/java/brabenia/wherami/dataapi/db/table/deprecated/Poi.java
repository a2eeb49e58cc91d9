/*
 * A deprecated point record kept in the "pois" table and mapped to JSON. It holds an integer key,
 * an area id, location text, an ordering, a message and an image path. Each stored field pairs a
 * column with a JSON key of the same name, while x and y carry neither annotation and have no
 * accessors.
 */
package brabenia.wherami.dataapi.db.table.deprecated;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Deprecated
@Table(name = "pois")
@JsonParsable
public class Poi extends ServerModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Column(name = "_id", pk = true, type = DataType.INTEGER)
	@Json(key = "_id")
	private Integer id;

	/**
	 * The sign entries name the x and y fields declared below, but the column itself holds only
	 * the integer area id.
	 */
	@Column(name = "areaId", type = DataType.INTEGER)
	@Json(key = "areaId", sign = {"x","y"})
	private Integer areaId;

	@Column(name = "location", type = DataType.TEXT)
	@Json(key = "location")
	private String location;
	
	@Column(name = "ordering", type = DataType.INTEGER)
	@Json(key = "ordering")
	private Integer ordering;
	
	@Column(name = "msg", type = DataType.TEXT)
	@Json(key = "msg")
	private String msg;
	
	/**
	 * No column, JSON key or accessor refers to these two fields, and they start at 0.
	 */
	private float x;
	private float y;
	
	@Column(name = "imgPath", type = DataType.TEXT)
	@Json(key = "imgPath")
	private String imgPath;
	
	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getAreaId() {
		return areaId;
	}

	public void setAreaId(Integer areaId) {
		this.areaId = areaId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public Integer getOrdering() {
		return ordering;
	}

	public void setOrdering(Integer ordering) {
		this.ordering = ordering;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

}
