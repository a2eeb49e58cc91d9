/*
 * An area record from the "areas" table, also mapped to JSON, keyed by an integer id and carrying
 * a version, name, altitude, image ids, a text of regions and an image center. The image center is
 * kept twice: as the raw text column and as imgCenterX and imgCenterY, which the sign lists on
 * both annotations name. getVersion and setVersion read and write ver, overriding the versioned
 * base model. mapPath has no annotation, so it stays null until setMapPath is called.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "areas")
@JsonParsable
public class Area extends ServerManagedModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "_id", pk = true,type=DataType.INTEGER)
	@Json(key = "_id")
	private Integer id;
	
	@Column(name = "ver",type=DataType.INTEGER)
	@Json(key = "ver")
	private Integer ver;

	/**
	 * The stored value is text; the two sign names point at the float fields below, which have
	 * setters but no column.
	 */
	@Column(name = "img_center", sign = {"imgCenterX","imgCenterY"}, type=DataType.TEXT)
	@Json(key = "img_center", sign = {"imgCenterX","imgCenterY"})
	private String imgCenter;

	@Column(name = "name",type=DataType.TEXT)
	@Json(key = "name")
	private String name;
	
	@Column(name = "swRegions",type=DataType.TEXT)
	@Json(key = "swRegions")
	private String swRegions;
	
	@Column(name = "altitude",type=DataType.DOUBLE)
	@Json(key = "altitude")
	private Double altitude ;
	
	@Column(name = "imgId",type=DataType.INTEGER)
	@Json(key = "imgId")
	private Integer imgId ;
	
	@Column(name = "svgImgId",type=DataType.INTEGER)
	@Json(key = "svgImgId")
	private Integer svgImgId;
	
	
	/**
	 * These default to 0. setImgCenter does not touch them, so changing the text leaves them
	 * unchanged until setImgCenterX and setImgCenterY are also called.
	 */
	private float imgCenterX ;
	private float imgCenterY ;
	
	public void setImgCenterX(float imgCenterX) {
		this.imgCenterX = imgCenterX;
	}

	public void setImgCenterY(float imgCenterY) {
		this.imgCenterY = imgCenterY;
	}

	public float getImgCenterX() {
		return imgCenterX;
	}

	public float getImgCenterY() {
		return imgCenterY;
	}

	/*
	 * Path of map picture in app
	 */
	private String mapPath = null;
	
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

	public String getImgCenter() {
		return imgCenter;
	}

	public void setImgCenter(String imgCenter) {
		this.imgCenter = imgCenter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSwRegions() {
		return swRegions;
	}

	public void setSwRegions(String swRegions) {
		this.swRegions = swRegions;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Integer getImgId() {
		return imgId;
	}

	public void setImgId(Integer imgId) {
		this.imgId = imgId;
	}

	public void setSvgImgId(Integer svgImgId) {
		this.svgImgId = svgImgId;
	}

	public Integer getSvgImgId() {
		return svgImgId;
	}

	public String getMapPath() {
		return mapPath;
	}

	public void setMapPath(String mapPath) {
		this.mapPath = mapPath;
	}

}
