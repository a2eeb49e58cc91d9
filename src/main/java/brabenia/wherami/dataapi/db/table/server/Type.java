/*
 * Holds one row of the types table, describing how points of a given type are displayed, along
 * with a few helpers. A record can be built empty and filled through setters, or built from a
 * JSONObject by createTypeFromJsonObject, which requires every key. The two description getters
 * clean escaped line breaks out of details in different ways. Static state is shared by all
 * instances: the icon map and the Random used for id generation.
 */
package brabenia.wherami.dataapi.db.table.server;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示此POI在何种情况下被显示
 */
@Table(name = "types")
@JsonParsable
public class Type extends ServerManagedModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 當只有名字
	 */
	public static final int DIS_NAME = 0;
	
	/**
	 * 當只有Logo
	 */
	public static final int DIS_LOGO = 1;
	
	/**
	 * 當只有名字和Logo
	 */
	public static final int DIS_NMAE_LOGO = 3;
	/**
	 * 當只有名字和地址
	 */
	public static final int DIS_ADDRESS = 2;
	
	/**
	 * 當名字、地址和Logo都在
	 */
	public static final int DIS_ADDRESS_LOGO = 4;
	/**
	 * 不顯示
	 */
	public static final int DIS_NONE = 100;
	
	private boolean isNeededEngTitle;
	
	public void setIsNeededEngTitle(boolean isNeed){
		isNeededEngTitle = isNeed;
	}
	
	public boolean isNeededEngTitle(){
		return this.isNeededEngTitle;
	}
	
	@Json(key="rank")
	@Column(name="rank",type=Column.DataType.INTEGER)
	private Integer rank;
	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}
	/**
	 * Static and mutable, so every Type and every caller share one map from Integer key to Bitmap.
	 * Being static, it is not part of a serialized Type.
	 */
	public static HashMap<Integer,Bitmap> icons = new HashMap<Integer,Bitmap>();
	
	@Json(key="_id")
	@Column(name="_id",pk=true,type=Column.DataType.INTEGER)
	private Integer id;
	
	@Json(key="ver")
	@Column(name="ver",type=Column.DataType.INTEGER)
	private Integer ver;
	
	/**
	 * 一個類型可能是另外一個類型的子類
	 */
	@Json(key="parentId")
	@Column(name="parentId",type=Column.DataType.INTEGER)
	private int parentId;
	
	/**
	 * 改類Logo的資源編號
	 */
	@Json(key="logoId")
	@Column(name="logoId",type=Column.DataType.INTEGER)
	private int logoID;
	
	/**
	 * 整數型態，這種類型的POI在何種情況顯示如上面List
	 */
	@Json(key="dispLogo")
	@Column(name="dispLogo",type=Column.DataType.INTEGER)
	private Integer displayLogo;
	
	@Json(key="details")
	@Column(name="details",type=Column.DataType.TEXT)
	private String details;
	
	public Type(){
		super();
	}
	
	/**
	 * The int arguments are boxed into the Integer fields, so id, ver and displayLogo are non-null
	 * after this constructor.
	 */
	public Type(int id,int ver,int parentId,int logoID,int displayLogo,String details){
		super();
		this.id = id;
		this.ver = ver;
		this.parentId = parentId;
		this.logoID = logoID;
		this.displayLogo = displayLogo;
		this.details = details;
	}
	@Override
	public Integer getId() {
		return id;
	}
	@Override
	public void setId(Integer id){
		this.id = id;
	}
	@Override
	public Integer getVersion() {
		return ver;
	}
	@Override
	public void setVersion(int ver){
		this.ver = ver;
	}
	public int getParentId(){
		return this.parentId;
	}
	public void setParentId(int id){
		this.parentId = id;
	}
	/**
	 * logoID is a primitive int, so this getter boxes it and never returns null.
	 */
	public Integer getLogoID() {
		return logoID;
	}
	public void setLogoID(int logoID) {
		this.logoID = logoID;
	}
	public Integer getDisplayLogo() {
		return displayLogo;
	}
	public void setDisplayLogo(int displayLogo) {
		this.displayLogo = displayLogo;
	}
	
	/**
	 * The first pattern removes each literal run of two backslashes followed by n. The second
	 * removes each backslash followed by a real newline. For example, the text a, backslash,
	 * backslash, n, b becomes "ab".
	 */
	public String getDescription(){
		if(details == null)
			return null;
		String des = details.replaceAll("\\\\\\\\n","");
		des = des.replaceAll("\\\\\n","");
		
		return des;
	}
	
	/**
	 * Unlike getDescription, this turns each backslash followed by a newline into just the newline
	 * and leaves all other text as it is.
	 */
	public String getSpecialDescription(){
		if(details == null)
			return null;
		return details.replaceAll("\\\\\n","\n");
	}
	
	public void setDescription(String details){
		this.details = details;
	}
	
	/**
	 * Seeded with the time the class is loaded. setRandom swaps it for all callers, which changes
	 * what genUniqueId produces.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	public static Random getRandom() {
		return random;
	}

	
	public static void setRandom(Random rand) {
		random = rand;
	}	
	
	/**
	 * 從Json轉換成原生物件的函式
	 */
	public static Type createTypeFromJsonObject(JSONObject jobj){
			// A missing key or a wrong value type raises JSONException, which is printed and
			// leaves the result null, so callers must handle a null Type.
			Type t = null;
			try {
				t= new Type(jobj.getInt("_id"),jobj.getInt("ver"),jobj.getInt("parentId")
						,jobj.getInt("logoId"),jobj.getInt("dispLogo"),jobj.getString("details"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return t;
	}
	
	
	/**
	 * Trims before parsing, so " 12 " gives 12. Null, blank or unparsable text such as "abc" gives
	 * 0.
	 */
	private static int getInt(String text) {
		if (text == null || text.trim().equals("")) {
			return 0;
		} else {
			try {
				return Integer.parseInt(text.trim());
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Appends a random number from 0 to 9999, padded to four digits, to the current milliseconds.
	 * For example, millis 123 and a draw of 42 give "1230042". Two calls in the same millisecond
	 * produce the same id only if the draw repeats.
	 */
	private static String genUniqueId() {
		return System.currentTimeMillis() + String.format("%04d", random.nextInt(10000));
	}

}
