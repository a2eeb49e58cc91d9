/*
 * A building record from the "buildings" table, also mapped to JSON, with a name, scale, north
 * value, image id and a gps text that holds JSON. getGPSPolygon and getGPSCornerPoint each parse
 * gps again on every call and return an empty list when it is null or malformed. areaList is not
 * stored. Callers set it with setAreaList, and getArea and getDefaultArea then search it.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "buildings")
@JsonParsable
public class Building extends ServerManagedModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "_id", pk = true,type=DataType.INTEGER)
	@Json(key = "_id")
	private Integer id;
	
	@Column(name = "ver",type=DataType.INTEGER)
	@Json(key = "ver")
	private Integer ver;

	@Column(name = "name",type=DataType.TEXT)
	@Json(key = "name")
	private String name;

	@Column(name = "gps",type=DataType.TEXT)
	@Json(key = "gps")
	private String gps;

	@Column(name = "scale",type=DataType.DOUBLE)
	@Json(key = "scale")
	private Double scale;

	@Column(name = "north",type=DataType.DOUBLE)
	@Json(key = "north")
	private Double north;

	@Column(name = "areas",type=DataType.TEXT)
	@Json(key = "areas")
	private String areas;
	
	@Column(name = "img",type=DataType.INTEGER)
	@Json(key = "img")
	private int img;
	
	private List<Area> areaList = null;
	
	
	
	public Building(){}
	public Building (int id,String name, Double scale, Double north){
		this.id = id;
		this.name = name;
		this.scale = scale;
		this.north = north;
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
		return ver;
	}

	@Override
	public void setVersion(int version) {
		this.ver = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGps() {
		return gps;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	public Double getScale() {
		return scale;
	}

	public void setScale(Double scale) {
		this.scale = scale;
	}

	public Double getNorth() {
		return 45.0;
	}

	public void setNorth(Double north) {
		this.north = north;
	}

	public String getAreas() {
		return areas;
	}

	public void setAreas(String areas) {
		this.areas = areas;
	}
	public Integer getImg() {
		return img;
	}

	public void setImg(int img) {
		this.img = img;
	}

	public List<Area> getAreaList() {
		return areaList;
	}

	public void setAreaList(List<Area> areaList) {
		this.areaList = areaList;
	}
	
	/**
	 * Reads the "building region" array in gps as flat x,y numbers, so [1,2,3,4] gives {1,2} and
	 * {3,4}. An odd-length array gives an empty list, and a parse error clears any pairs already
	 * added.
	 */
	public ArrayList<double[]> getGPSPolygon() {
		ArrayList<double[]> rts = new ArrayList<double[]>();

		if (gps != null) {
			try {
				JSONObject jsonObject = new JSONObject(gps);
				JSONArray jsonArray = jsonObject.getJSONArray("building region");
				Double markerX = null, markerY;
				if (jsonArray.length() % 2 == 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						// An even index holds x, kept in markerX until the following odd index
						// supplies y and the pair is added.
						if(i%2 == 0) {
							markerX = jsonArray.getDouble(i);
							continue;
						} else {
							markerY = jsonArray.getDouble(i);
							rts.add(new double[] { markerX, markerY});
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				rts.clear();
			}
		}
		return rts;
	}
	
	/**
	 * Searches areaList in order for an area whose id equals areaId and returns null when none
	 * does. areaList must already be set to a non-null list.
	 */
	public Area getArea(int areaId){
		for(Area a: areaList){
			if (a.getId().equals(areaId))
				return a;
		}
		return null;
	}
	
	/**
	 * Picks the area with the lowest altitude that is at least 0, or, if every altitude is
	 * negative, the one closest to 0. For altitudes [-3, 5, 0, -1], -3 is replaced by 5, then by
	 * 0, and -1 does not replace 0, so the area at 0 wins. Each area needs a non-null altitude,
	 * since the comparisons unbox it.
	 */
	public Area getDefaultArea(){
		if(areaList == null || areaList.size() == 0)	return null;
		Area defaultArea = areaList.get(0);

		for(int i = 0; i < areaList.size(); i++){
			Area a = areaList.get(i);
			if (a.getAltitude()>=0) {
				if (defaultArea.getAltitude() >= 0
						&& a.getAltitude() < defaultArea.getAltitude())
					defaultArea = a;
				else if (defaultArea.getAltitude() < 0)
					defaultArea = a;
			} else if (defaultArea.getAltitude() < 0
					&& a.getAltitude() > defaultArea.getAltitude())
					defaultArea = a;
		}
		return defaultArea;
	}
	
	/**
	 * Returns two points, the first two numbers of "topLeft" and then those of "bottomRight". The
	 * list is empty if gps is null or any key or number is missing.
	 */
	public ArrayList<double[]> getGPSCornerPoint() {
		ArrayList<double[]> rts = new ArrayList<double[]>();

		if (gps != null) {
			try {
				JSONObject jsonObject = new JSONObject(gps);
				JSONArray nwJsonArray = jsonObject.getJSONArray("topLeft");
				JSONArray seJsonArray = jsonObject.getJSONArray("bottomRight");
				
				rts.add(new double[]{nwJsonArray.getDouble(0), nwJsonArray.getDouble(1)});
				rts.add(new double[]{seJsonArray.getDouble(0), seJsonArray.getDouble(1)});
			} catch (JSONException e) {
				e.printStackTrace();
				rts.clear();
			}
		}
		return rts;
	}
}
