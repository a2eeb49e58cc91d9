/*
 * Maps one row of the facilities table, and its JSON form, onto fields through the @Column and
 * @Json annotations, and adds display and ordering helpers on top. Static state is shared by every
 * instance: initTypes fills sTypes, which getDispLogo reads, and initAreasBuildingRef fills
 * buildingAreasRef, which both sort methods read. Both init calls must therefore run against the
 * database before those readers give useful results. The name helpers take language-keyed name
 * text and pass it through LanguageController to pick one language, optionally adding the English
 * name on a second line.
 */
package brabenia.wherami.dataapi.db.table.server;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;
import brabenia.wherami.dataapi.language.LanguageController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored in table "facilities" with _id as primary key; ver is exposed through getVersion and
 * setVersion.
 */
@Table(name = "facilities")
@JsonParsable
public class Facility extends ServerManagedModel<Integer> implements Serializable{

	private static final long serialVersionUID = 1L;

	@Column(name = "pureName", type = Column.DataType.TEXT)
	private String pureName;
	
	@Column(name = "name", type = Column.DataType.TEXT)
	@Json(key = "name")
	private String name;
	
	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	@Json(key = "_id")
	private int id;
	
	@Column(name = "typeId", type = Column.DataType.INTEGER)
	@Json(key = "typeId")
	private int typeId;
	
	@Column(name = "areaId", type = Column.DataType.INTEGER)
	@Json(key = "areaId")
	private int areaId;
	
	@Column(name = "details", type = Column.DataType.TEXT)
	@Json(key = "details")
	private String details;
	
	@Column(name = "logoId", type = Column.DataType.INTEGER)
	@Json(key = "logoId")
	private int logoId;
	
	@Column(name = "addr", type = Column.DataType.TEXT)
	@Json(key = "addr")
	private String addr;
	
	private float logoLocX;
	
	private float logoLocY;
	
	/**
	 * Flat x,y pairs: an even index holds x and the next index holds y.
	 */
	private float entrances[];
	
	private float exits[];
	
	@Column(name = "ver", type = Column.DataType.INTEGER)
	@Json(key = "ver")
	private Integer ver;
	
	
	@Column(name = "logoPt", type = Column.DataType.TEXT, sign = { "logoLocX", "logoLocY" })
	@Json(key = "logoPt", sign = { "logoLocX", "logoLocY" })
	private String logoPts;
	
	@Column(name = "entryPts", type = Column.DataType.TEXT, sign = { "entrances" })
	@Json(key = "entryPts", sign = { "entrances" })
	private String entryPts;
	
	@Column(name = "exitPts", type = Column.DataType.TEXT, sign = { "exits" })
	@Json(key = "exitPts", sign = { "exits" })
	private String exitPts;
	
	/**
	 * Type by type id, filled by initTypes; getTypes hands out this same map, so changes through
	 * it affect every Facility.
	 */
	private static HashMap<Integer, Type> sTypes = new HashMap<Integer, Type>();

	// 保存某个建筑的所有面，及按照海拔高度进行排序，海拔低的排在前面
	private static HashMap<Integer, List<Integer>> buildingAreasRef = new HashMap<Integer, List<Integer>>();

	/**
	 * Seeded with the current time; genUniqueId draws from it and setRandom can replace it.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	@Column(name = "typeIds", type = Column.DataType.TEXT)
	@Json(key="typeIds")
	private String typeIds;	
	
	@Column(name = "visibleRange", type = Column.DataType.TEXT)
	@Json(key="visibleRange")
	private String visibleRange;
	
	@Column(name = "zone", type = Column.DataType.TEXT)
	@Json(key="zone")
	private String zone;
	
	@Column(name = "searchable", type = Column.DataType.INTEGER)
	@Json(key="searchable")
	private int searchable;
	
	//set true to bring english title along with other language.
	private boolean isNeededEngTitle = false;
	
	@Column(name = "svgPathId", type = Column.DataType.TEXT)
	@Json(key = "svgPathId")
	private String svgPathId;
	
	@Column(name = "keywords", type = Column.DataType.TEXT)
	@Json(key = "keywords")
	private String keywords ;
	
	public void setIsNeededEngTitle(boolean b) {
		this.isNeededEngTitle = b;
	}
	
	public boolean isNeededEngTitle() {
		return isNeededEngTitle;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public int getSearchable() {
		return searchable;
	}
	
	
	public String getZone() {
		return zone;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	public Facility() {
		super();
	}

	public Facility(String name,
			int id,
			int typeId,
			int areaId,
			String details,	
			int logoId,
			String addr,
			float logoLocX, 
			float logoLocY,
			float entrances[], 
			float exits[],
			int ver) {
		
		super();
		this.name = name;
		this.id = id;
		this.typeId = typeId;
		this.areaId = areaId;
		this.details = details;
		this.logoId = logoId;
		this.addr = addr;
		this.logoLocX = logoLocX;
		this.logoLocY = logoLocY;
		this.entrances = entrances;
		this.exits = exits;
		this.ver = ver;

	}
	
	
	@Override
	public Integer getId() {
		// 返回属性_id
		return id;
	}

	@Override
	public void setId(Integer id) {
		// 设置属性_id
		this.id = id;
	}

	@Override
	public Integer getVersion() {
		//返回属性ver
		return ver;
	}
	
	@Override
	public void setVersion(int version) {
		//设置属性ver
		this.ver = version;
	}
	
	
	/**
	 * Cache for getName; null means not computed yet.
	 */
	private String preprocessedMapName;
	public String getName() {
		
		// Computed only on the first call, so a later setName does not change what getName
		// returns. The regex matches a backslash directly followed by a line break and keeps only
		// the line break; a null name yields "" rather than null.
		if(this.preprocessedMapName == null){
			if(this.name == null){ 	
				this.preprocessedMapName = "";
			}	
			else this.preprocessedMapName = this.name.replaceAll("\\\\\n", "\n");
				
		}
		
		return this.preprocessedMapName;
	}

	public void init() {
	}

	public void changeLan(String lan) {
	}
	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTypeID() {
		return typeId;
	}

	public void setTypeID(int typeId) {
		this.typeId = typeId;
	}
	
	public int getAreaID() {
		return areaId;
	}
	
	public void setAreaID(int areaId) {
		this.areaId = areaId;
	}
	
	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
	public Integer getLogoID() {
		return logoId;
	}

	public void setLogoID(int logoId) {
		this.logoId = logoId;
	}

	public String getAddress() {
		return addr;
	}
	
	public void setAddress(String addr) {
		this.addr = addr;
	}
	
	public float getLogoLocX() {
		return logoLocX;
	}

	public void setLogoLocX(float logoLocX) {
		this.logoLocX = logoLocX;
	}

	public float getLogoLocY() {
		return logoLocY;
	}
	
	public void setLogoLocY(float logoLocY) {
		this.logoLocY = logoLocY;
	}
	
	public void setEntrances(float entrances[]) {
		this.entrances = entrances;
	}

	public float[] getEntrances() {
		return entrances;
	}
	
	public void setExits(float exits[]) {
		this.exits = exits;
	}
	
	public float[] getExits() {
		return exits;
	}
	
	/**
	 * Stays -1 until sortFacilityByDistance sets it, which it does only for facilities in the
	 * start area.
	 */
	private float distance = -1;
	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
	
	public void setTypeIds(String typeIds){
		this.typeIds = typeIds;
	}
	
	public String getTypeIds(){
		return this.typeIds;
	}
 
	public String getPureName() {
		return pureName;
	}

	public void setPureName(String pureName) {
		this.pureName = pureName;
	}

	public String getVisibleRange(){
		return this.visibleRange;
	}

	public void setSvgPathId(String svgPathId){
		this.svgPathId = svgPathId;
	}
	
	public String getSvgPathId(){
		return this.svgPathId;
	}
	
	/**
	 * Rebuilds buildingAreasRef from database dbName: for each building, its area ids are parsed
	 * from the building's JSON areas text and ordered by area altitude, lowest first. Nothing is
	 * added when there are no buildings or no areas, and a building whose areas text fails to
	 * parse is left out.
	 */
	public static void initAreasBuildingRef(String dbName) {

		buildingAreasRef.clear();
		
		// 先将当前所有的building拿进来
		List<Building> buildings = DBFacade.get(dbName).findAllByTable(
				Building.class);

		// 只有当这个building中存在areas时，才会添加进buildingAreasRef
		if (buildings.size() > 0) {

			// 找到所有的areas
			List<Area> areas = DBFacade.get(dbName).findAllByTable(Area.class);

			if (areas.size() > 0) {
				final Map<Integer, Double> areaAltitude = new HashMap<Integer, Double>();
				for (Area area : areas) {
					areaAltitude.put(area.getId(), area.getAltitude());
				}

				for (Building building : buildings) {
					List<Integer> areasId = new ArrayList<Integer>();

					try {
						JSONArray array = new JSONArray(building.getAreas());
						for (int i = 0; i < array.length(); i++) {
							areasId.add(array.getInt(i));
						}
						// An area id with no known altitude compares equal to every other id, so
						// its position is not set by altitude.
						Collections.sort(areasId, new Comparator<Integer>() {

							@Override
							public int compare(Integer lhs, Integer rhs) {
								Double altitude_l = areaAltitude.get(lhs);
								Double altitude_r = areaAltitude.get(rhs);
								if (altitude_l == null || altitude_r == null) {
									return 0;
								}
								return Double.compare(altitude_l, altitude_r);
							}
						});
						
						buildingAreasRef.put(building.getId(), areasId);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		}
	}
	

	/**
	 * Looks up this facility's type in sTypes; when initTypes has not loaded that type id, the
	 * lookup yields null, the NullPointerException is logged and 0 is returned.
	 */
	public Integer getDispLogo(){
		try{
			return sTypes.get(getTypeID()).getDisplayLogo();
		}catch(NullPointerException e){
			Log.e("exception", "typeId:"+getTypeID());
			e.printStackTrace();
		}
		return 0;
	}
	
	private int[] uniqueTypeIds;
	/**
	 * Parses typeIds as a JSON array on the first call and caches the result, dropping repeats
	 * while keeping first-seen order: "[3,1,3,2]" gives {3,1,2}. Malformed text caches an empty
	 * array, and single entries that are not ints are skipped.
	 */
	public int[] getUniTypeId(){
		if (uniqueTypeIds == null) {
			Set<Integer> existedIds = new HashSet<Integer>();
			
			JSONArray array = null;
			try {
				array = new JSONArray(typeIds);
			} catch (JSONException e) {
				e.printStackTrace();
				uniqueTypeIds = new int[0];
				return uniqueTypeIds;
			}
			
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < array.length(); i++) {
				try {
					int id = array.getInt(i);
					if (existedIds.add(id)) {
						list.add(id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			uniqueTypeIds = new int[list.size()];
			for (int j = 0; j < list.size(); j++) {
				uniqueTypeIds[j] = list.get(j);
			}
		}
		return uniqueTypeIds;
	}
	
	
	public static HashMap<Integer , Type> getTypes(){
		return sTypes;
	}
	
	public static Random getRandom() {
		return random;
	}

	public static void setRandom(Random random) {
		Facility.random = random;
	}


	public String getNameL(Context context) {
		return null;
	}

	public String getTypeDescriptionL(Context context) {
		return null;
	}
	
	/**
	 * Orders list in place: facilities in startAreaId come first, by straight-line distance to
	 * their nearest entrance divided by scale. Every other facility follows by area rank: the
	 * start building's areas in altitude order, then other buildings' areas by ascending building
	 * id, then unknown areas.
	 */
	public static void sortFacilityByDistance(List<Facility> list, final float startPtX, final float startPtY, final int startAreaId, final float scale) {
		Integer buildingId = null;
		// Takes the first building whose area list holds startAreaId; if several do, HashMap
		// iteration order decides.
		Iterator<Map.Entry<Integer, List<Integer>>> iterator = buildingAreasRef.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<Integer, List<Integer>> entry = iterator.next();
			List<Integer> areasId = entry.getValue();
			if (areasId.contains(startAreaId)) {
				buildingId = entry.getKey();
				break;
			}
		}

		// 找不到所在建筑时，按面的海拔高度排序
		if (buildingId == null) {
			// Without a known building no distances are set, and the whole list falls back to
			// altitude order.
			sortFacilityByAltitude(list);
			return;
		}

		List<Integer> startAreas = buildingAreasRef.get(buildingId);

		final List<Integer> sorting = new ArrayList<Integer>();
		sorting.addAll(startAreas);

		// The TreeMap copy walks the buildings in ascending id order, so the rank of areas outside
		// the start building is repeatable.
		final Map<Integer, List<Integer>> temp = new TreeMap<Integer, List<Integer>>(buildingAreasRef);
		for (Map.Entry<Integer, List<Integer>> entry : temp.entrySet()) {
			int id = entry.getKey();
			if (id == buildingId)
				continue;
			sorting.addAll( entry.getValue());
		}

	   
	   //设置distance
	   for(Facility facility : list) {
		   int areaId = facility.getAreaID();
		   // Only start-area facilities get a fresh distance; the others keep whatever value they
		   // already had.
		   if(areaId != startAreaId) continue;
		   float[] entrances = facility.getEntrances();
		   float distance = Float.MAX_VALUE;
		   // Reads entrances as x,y pairs relative to the start point; a null array keeps the largest
		   // distance. With start (0,0), [3,4,6,8] and scale 2, the smallest squared value is 25,
		   // and the stored distance is sqrt(25)/2 = 2.5.
		   for(int i = 0; entrances != null && i < entrances.length; i+=2){
			   distance = Math.min(distance, (entrances[i] - startPtX) * (entrances[i] - startPtX) + (entrances[i+1] - startPtY) * (entrances[i+1] - startPtY));
			  
		   }
		   
		   distance = (float)Math.sqrt(distance) / scale;
		   
		   facility.setDistance(distance);
	   }
	   
	   Comparator<Facility> cmp = new Comparator<Facility>() {

		@Override
		public int compare(Facility lhs, Facility rhs) {
				
			int areaId1 = lhs.getAreaID();
			int areaId2 = rhs.getAreaID();

			// Example: with start area 7, A in area 7 at distance 2.5, B in area 7 at 1.0 and C in
			// area 9, the order is B, A, C.
			if (areaId1 == startAreaId && areaId2 == startAreaId) {
				return Float.compare( lhs.getDistance(),rhs.getDistance());
			}

			if (areaId1 == startAreaId) {
				return -1;
			}
			if (areaId2 == startAreaId) {
				return 1;
			}
			
			// An area missing from sorting ranks after all listed areas. Collections.sort is stable,
			// so such facilities keep their input order.
			int idx1 = sorting.indexOf(areaId1);
			int idx2 = sorting.indexOf(areaId2);
			
			if(idx1 == -1) idx1 = sorting.size();
			if(idx2 == -1) idx2 = sorting.size();
			
			if(idx1 > idx2) return 1;
			if(idx1 < idx2) return -1;
			return 0;

		}
	};
	
	 Collections.sort(list, cmp);
	}
	
	
	
	/**
	 * Orders by area rank alone: the areas of every building in ascending building id, each
	 * building's areas lowest altitude first, and unknown areas last. Facilities in the same area
	 * compare equal and keep their input order, because Collections.sort is stable.
	 */
	public static void sortFacilityByAltitude(List<Facility> list) {

		// 不同面之间，按照面的高度从小到大排序

		final Map<Integer, List<Integer>> temp = new TreeMap<Integer, List<Integer>>(
				buildingAreasRef);
		final List<Integer> sorting = new ArrayList<Integer>();
		for (Map.Entry<Integer, List<Integer>> entry : temp.entrySet()) {
			sorting.addAll(entry.getValue());
		}

		Comparator<Facility> cmp = new Comparator<Facility>() {

			@Override
			public int compare(Facility lhs, Facility rhs) {

				int areaId1 = lhs.getAreaID();
				int areaId2 = rhs.getAreaID();
				int idx1 = sorting.indexOf(areaId1);
				int idx2 = sorting.indexOf(areaId2);
				
				if(idx1 == -1) idx1 = sorting.size();
				if(idx2 == -1) idx2 = sorting.size();
				
				if(idx1 > idx2) return 1;
				if(idx1 < idx2) return -1;
				return 0;
			}
		};

		Collections.sort(list, cmp);
	}
	
	/**
	 * Builds a Facility from a server JSON object. Point fields are text such as "[10,20,30,40]":
	 * the first and last characters are cut, the rest is split on commas and read in x,y pairs,
	 * giving {10,20,30,40}. Empty text leaves the array null. typeNames is not read.
	 */
	public static  Facility createFacilityFromJsonObject (JSONObject obj, HashMap<Integer, String>typeNames) {
		Facility facility = null;
		try{
			//parse typeId and areaId and ver from json
			
			int type = obj.getInt("typeId");
			int area = obj.getInt("areaId");
			int ver = obj.getInt("ver");
			String name = obj.getString("name");
			
			String entryPtsText = obj.getString("entryPts");
			float entrances [] = null;
			if(!entryPtsText.equals("")){
				String[] ptsString = entryPtsText.substring(1, entryPtsText.length() - 1).split(",");
				entrances = new float[ptsString.length];
				// An odd count of numbers makes i+1 run past the array, and that exception ends in
				// the outer catch.
				for(int i = 0; i < entrances.length; i+=2){
					entrances[i] = Float.parseFloat(ptsString[i]);
					entrances[i+1] = Float.parseFloat(ptsString[i+1]);
				}
			}
			
			String exitPtsText = obj.getString("exitPts");
			float exits [] = null;
			if(!exitPtsText.equals("")){
				String[] ptsString = exitPtsText.substring(1, exitPtsText.length() - 1).split(",");
				exits = new float[ptsString.length];
				for(int i = 0; i < exits.length; i+=2){
					exits[i] = Float.parseFloat(ptsString[i]);
					exits[i+1] = Float.parseFloat(ptsString[i+1]);
				}
			}
				
			String logo = obj.getString("logoPt");
			PointF logoPoint = null;
			// Only the first two numbers of logoPt are used.
			if(!logo.equals("")){
				String[] ptsString = logo.substring(1, logo.length() - 1).split(",");
				logoPoint = new PointF(Float.parseFloat(ptsString[0]),Float.parseFloat(ptsString[1]));
			}

			int id = obj.getInt("_id");
			String details = obj.getString("details");
			int logoId = obj.getInt("logoId");
			String addr = obj.getString("addr");
			
			// The constructor call reads logoPoint.x, so an empty logoPt throws here and the outer
			// catch produces the result.
			try{
					//构造Facility类
					facility = new Facility(name,
							id ,
							type,
							area,
							details,
							logoId,
							addr,
							logoPoint.x,
							logoPoint.y, 
							entrances, 
							exits,
							ver);
			}catch(Exception e_construct){
					//构造Facility类
					facility = new Facility(name,
							id ,
							type,
							area,
							details,
							logoId,
							addr,
							logoPoint.x,
							logoPoint.y, 
							entrances, 
							exits,
							ver);
			}
			
		}catch(Exception e){
			// Any missing key, bad number or failed construction returns a default Facility, never
			// null.
			facility = new Facility();
			e.printStackTrace();
		}
					
		return facility;
	}
	
	/**
	 * Parses a '|'-separated line; the parsed fields are not applied and an empty Facility is returned.
	 */
	public static Facility createFacilityFromString(String line,int area) {
		if(line == null)
			return null;
		
		String s[] = line.split("\\|");
		for(int i=0; i<s.length; ++i) {
			Log.i("isToShow", "fields["+i+"] = "+s[i]);
		}
		Log.i("isToShow", "====================================================");
		// s[7] and s[8] are read below, so lines with fewer than nine '|' fields return null.
		if(s.length < 9)
			return null;
		
		String	p	= s[0];
		String	l	= s[1];
		String	n	= s[3];
		String	d	= s[4];
		String	r	= s[5];
		String	i	= s[6];
		
		// The position field must hold at least two comma-separated parts, or indexing ps[1]
		// throws.
		String[] ps	= p.split(",");
		int px	= getInt(ps[0]);
		int py	= getInt(ps[1]);

		String[] ls	= l.split(",");
		if(ls.length >= 2) {
			int lx	= getInt(ls[0]);
			int ly	= getInt(ls[1]);
		}
		
		String dd	= d;
		String rr	= r;
		int reference	= getInt(r);

		// The icon id comes from field 8, or from field 7 when field 8 is blank.
		String iconId	= (s[8] != null && !s[8].trim().equals("")) ? s[8] : s[7];
		int icon	= getInt(iconId.trim());
		
		String id	= genUniqueId();

		return new Facility();
	}
	
	/**
	 * Null or blank input gives 0, and so does text that Integer.parseInt rejects, after its stack
	 * trace is printed. Input is trimmed first, so " 42 " gives 42.
	 */
	private static int getInt(String src) {
		if(src == null || src.trim().equals(""))
			return 0;
		int rst	= 0;
		try {
			rst	= Integer.parseInt(src.trim());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rst;
	}

	/**
	 * Current milliseconds followed by a zero-padded four-digit random number: time 1000 and draw
	 * 42 give "10000042".
	 */
	private static String genUniqueId() {
		long time	= System.currentTimeMillis();
		return String.valueOf(time) + String.format("%04d", random.nextInt(10000));
	}

	/**
	 * Replaces the contents of sTypes with every type from database dbName, keyed by id. With
	 * removeParents, any type named as another type's parent is removed, leaving leaf types only;
	 * a parent id of -1 means no parent.
	 */
	public static void initTypes(String dbName, boolean removeParents) {
		List<Type> types = DBFacade.get(dbName).findAllByTable(Type.class);
		sTypes.clear();
		Set<Integer> parentIds = new HashSet<Integer>();
		for (Type type : types) {
			sTypes.put(type.getId(), type);
			if (removeParents && type.getParentId() != -1) {
				parentIds.add(type.getParentId());
			}
		}
		// 去掉作为父类型的类型
		for (Integer parentId : parentIds) {
			sTypes.remove(parentId);
		}
	}
	
	/**
	 * Checks only that the logoPts text is non-null and non-empty; the parsed logo coordinates are
	 * not examined.
	 */
	public boolean isValid() {
		if(logoPts == null || logoPts.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sorts in place by getName upper-cased in the default locale; getName never returns null, so
	 * no null check is needed.
	 */
	public static void sortByAlphabet(List<Facility> list) {
		Collections.sort(list, new Comparator<Facility>() {

			@Override
			public int compare(Facility lhs, Facility rhs) {
				return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
			}
		});
	}

	public void setMultiTypes(Type[] multiType) {
		this.multiType = multiType;
	}

	public Type[] getMultiTypes() {
		return multiType;
	}

	public static final String CLOSED_ID = "closed";
	public String getStat(){
		return stat;
	}
	/**
	 * A null stat counts as closed; otherwise stat is compared with CLOSED_ID ignoring case. The
	 * default stat "" is not closed.
	 */
	public boolean isClosed() {
		if (stat == null) {
			return true;
		}
		return stat.toLowerCase(Locale.US).equals(CLOSED_ID.toLowerCase(Locale.US));
	}
	
	public void setStat(String stat){
		this.stat = stat;
	}
	
	/**
	 * Reads descImgs as a JSON array of image ids and returns the first one. Returns null when
	 * descImgs is null, an empty array or malformed.
	 */
	public Integer getHeaderImageId() {
		if (descImgs != null) {
			try {
				JSONArray array = new JSONArray(descImgs);
				if (array.length() > 0) {
					return array.getInt(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Joins the localized descriptions of multiType with "; ", skipping null and blank ones. For
	 * example, types with descriptions "A", " " and "B" produce two localized parts separated by
	 * one "; ". With no types set, the result is "".
	 */
	public String getMultiTypeDescription(String language){
		Type[] types = getMultiTypes();
		StringBuilder builder = new StringBuilder();
		if(types != null){
			for(int position = 0; position < types.length; position ++){
				String description = types[position].getDescription();
				if(description != null){
					description = description.trim();
					if (description.length() != 0) {
						if (builder.length() > 0) {
							builder.append("; ");
						}
						builder.append(LanguageController.parseLanJson(description,language));
					}
				}
			}
		}
		return builder.toString();
	}
	
	/**
	 * Sets pureName to name with every run of two backslash characters followed by 'n' removed,
	 * then logs both values. A null name leaves pureName unchanged.
	 */
	public void genPureName() {
		if (name != null) {
			pureName = name.replaceAll("\\\\\\\\n", "");
			Log.e("brabenia_test", name + " --> " + pureName);
		}
	}
	
	private Type[] multiType;

	@Column(name = "stat", type = Column.DataType.TEXT)
	@Json(key = "stat")
	private String stat = "";
	
	@Column(name = "descImgs", type = Column.DataType.TEXT)
	@Json(key = "descImgs")
	private String descImgs;
	
	private String mLan;
	private String curName;
	private String tmpName;
	
	private volatile Type[] multiTypesArr;
	private static final String closeNameFormat="(%s)";
	public static final String CLOSED_EN = "CLOSED";
	public static final String CLOSED_CHN = "已关闭";
	public static final String CLOSED_CHN_HK = "已關閉";
	
	/**
	 * Returns (name, description) for list display, using pureName, which genPureName or the
	 * pureName column supplies. If pureName is exactly "{}", the type description becomes the name
	 * and the description is null. Otherwise the name is taken for lan, and the English name
	 * replaces it when lan is English or the text has no lan entry. When neither applies and
	 * isNeededEngTitle is set, the English name is added on a second line instead.
	 */
	public Pair<String,String> getNameAndDescForNonMap(String lan){
		String nameStr = getPureName();
		String description = getMultiTypeDescription(lan);
		description = description.trim();
		String name = null;
		
		if (nameStr!=null && nameStr.equals("{}")) {
			name = description; 
			description = null;
		}
		else{
			name = LanguageController.parseLanJson(nameStr,lan);
			name = name.trim();
			
			//also append english
			String nameEng = LanguageController.parseLanJson(nameStr,LanguageController.LANGUAGE_EN_KEY);
			nameEng = nameEng.trim();
			if (lan.equalsIgnoreCase(LanguageController.LANGUAGE_EN_KEY) || !LanguageController.hasThisLan(nameStr, lan)) {
				name=nameEng;
			}else if (this.isNeededEngTitle()) {
				name+="\n"+nameEng;
			}
		}
			
		return new Pair<String,String>(name,description);
	}
	
	/**
	 * Uses the same language choice as getNameAndDescForNonMap, but starts from getName, so
	 * escaped line breaks are already resolved, and it has no "{}" case.
	 */
	public String getNameOnMap(String lan) {
		String nameStr = getName();
		String name = LanguageController.parseLanJson(nameStr, lan);
		name = name.trim();
			
		//also append english
		String nameEng = LanguageController.parseLanJson(nameStr, LanguageController.LANGUAGE_EN_KEY);
		nameEng = nameEng.trim();
		if (lan.equalsIgnoreCase(LanguageController.LANGUAGE_EN_KEY) || !LanguageController.hasThisLan(nameStr, lan)) {
			name = nameEng;
		} else if (this.isNeededEngTitle()) {
			name += "\n" + nameEng;
		}				
		return name;
	}
	
	/**
	 * Builds the list subtitle from the area name for languageKey, then the "zone" string from the
	 * localized details JSON. When there is more than one building, the name of the building
	 * holding this area follows, the last match winning if several hold it. Parts are joined with
	 * spaces. A non-empty address, passed through parseAddress, goes on a line above them.
	 */
	public String getAddrForList(String languageKey, HashMap<Integer, Area> areaPool, List<Building> buildingList) {
		String location = "";
		Area myArea = areaPool.get(getAreaID());
		if (myArea != null) {
			location = "" + LanguageController.parseLanJson(myArea.getName(), languageKey);
		}
		
		String details = getDetails();
		try {
			// Details that do not parse as a JSON object with a "zone" key only lose the zone
			// part; the rest of the subtitle is still built.
			JSONObject jsonObject = new JSONObject(LanguageController.parseLanJson(details, languageKey));			
			String zone = jsonObject.getString("zone");
			if (location.length() == 0) {
				location = zone;
			} else {
				location += " " + zone;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		String buildingName = null;
		if (buildingList.size() > 1) {
			for (Building building : buildingList) {
				if (building.getArea(myArea.getId()) != null) {
					buildingName = building.getName();
				}
			}
			
			if (buildingName != null) {
				buildingName = LanguageController.parseLanJson(buildingName, languageKey);
				if (location.length() == 0) {
					location = buildingName;
				} else {
					location += " " + buildingName;
				}
			}
		}
		
		String address	= getAddress();

		if(address != null && address.length() > 0) {//show the address in the list
			address	= LanguageController.parseAddress(address);
			return address + "\n" + location;
		}

		return location;
	}
}
