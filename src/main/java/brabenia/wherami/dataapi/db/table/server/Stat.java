/*
 * Holds a counter per synced table and compares two snapshots to find which server tables changed.
 * A static block first builds a map from table name to model class. It keeps only ServerModel
 * subclasses from Model._siteDBModels whose @Table sets createBySelf to false. getChangedDBModels
 * then walks this class's own column fields by reflection. It relies on each field being named
 * exactly like a table, so that a changed counter can be looked up in that map.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Model;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "stats")
@JsonParsable
public class Stat extends ServerModel<Integer> implements Serializable{
	private static final long serialVersionUID = 1L;
	private static Map<String, Class> dbModelsRef = new HashMap<String, Class>();
	// maps table names to the server model classes that are not created locally
	static {
		// Classes that are not ServerModel subclasses are skipped before their annotation is read.
		for(Class cls : Model._siteDBModels){
			if( ! ServerModel.class.isAssignableFrom(cls))
				continue;
				// Tables whose @Table sets createBySelf are left out, so a change in their counter
				// never yields a class.
				if( ! ((Table)(cls.getAnnotation(Table.class))).createBySelf()){
					dbModelsRef.put( ((Table)(cls.getAnnotation(Table.class))).name(), cls );
				}
		}
	}
	
	@Json(key = "_id")
	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	private Integer id;
	
	@Json(key = "sites")
	@Column(name = "sites", type = Column.DataType.INTEGER)
	private Integer sites;
	
	@Json(key = "areas")
	@Column(name = "areas", type = Column.DataType.INTEGER)
	private Integer areas;

	@Json(key="beacons")
	@Column(name="beacons",type = Column.DataType.INTEGER)
	private Integer beacons;
	
	@Json(key = "types")
	@Column(name = "types", type = Column.DataType.INTEGER)
	private Integer types;
	
	@Json(key = "imgs")
	@Column(name = "imgs", type = Column.DataType.INTEGER)
	private Integer imgs;
	
	@Json(key = "refs")
	@Column(name = "refs", type = Column.DataType.INTEGER)
	private Integer refs;
	
	@Json(key = "edges")
	@Column(name = "edges", type = Column.DataType.INTEGER)
	private Integer edges;

	@Json(key = "panos")
	@Column(name = "panos", type = Column.DataType.INTEGER)
	private Integer panos;
	
	@Json(key = "regions")
	@Column(name = "regions", type = Column.DataType.INTEGER)
	private Integer regions;
	
	@Json(key = "connectors")
	@Column(name = "connectors", type = Column.DataType.INTEGER)
	private Integer connectors;	
	
	@Json(key = "buildings")
	@Column(name = "buildings", type = Column.DataType.INTEGER)
	private Integer buildings;
	
	@Json(key = "facilities")
	@Column(name = "facilities", type = Column.DataType.INTEGER)
	private Integer facilities;
	
	/**
	 * Returns the classes whose counter in this Stat differs from the same counter in sender. With
	 * a null sender, every mapped counter counts as changed. For example, this.panos 5 against
	 * sender.panos 4 adds the class registered under "panos", while equal values add nothing,
	 * since Integer.equals compares values.
	 */
	public List<Class<? extends ServerModel>> getChangedDBModels(Stat sender){
		List<Class<? extends ServerModel>> ret = new ArrayList<Class<? extends ServerModel>>();
		Field[] fields = this.getClass().getDeclaredFields();
		if(fields.length > 0){
			for(Field f: fields){
				// Only @Column fields count, which excludes serialVersionUID and the static map.
				if(f.isAnnotationPresent(Column.class)){
					try {
						// Stat reads its own private fields here, so the reflective access needs
						// no setAccessible call. A null counter fails the Integer test and is
						// skipped.
						Object val = f.get(this);
						if( ! (val instanceof Integer))
							continue;
						if(sender == null || ! ((Integer)(f.get(sender))).equals(val)){
							// The field name, not the column name, is the lookup key. A field
							// whose name has no entry in the map adds nothing.
							Class<?> cls = dbModelsRef.get(f.getName());
							if(cls != null){
								ret.add((Class<? extends ServerModel>)cls);
							}
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		return ret;
	}
	
	@Override
	public Integer getId() {
		return id;
	}
	
	@Override
	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getAreas() {
		return areas;
	}
	
	public void setAreas(Integer areas) {
		this.areas = areas;
	}

	public void setBeacons(Integer beacons){
		this.beacons = beacons;
	}
	
	public Integer getBeacons(){
		return this.beacons;
	}
	
	public Integer getBuildings() {
		return buildings;
	}
	
	public void setBuildings(Integer buildings) {
		this.buildings = buildings;
	}
	
	public Integer getConnectors() {
		return connectors;
	}
	
	public void setConnectors(Integer connectors) {
		this.connectors = connectors;
	}
	
	public Integer getEdges() {
		return edges;
	}
	
	public void setEdges(Integer edges) {
		this.edges = edges;
	}
	
	public Integer getFacilities() {
		return facilities;
	}
	
	public void setFacilities(Integer facilities) {
		this.facilities = facilities;
	}
	
	public Integer getImgs() {
		return imgs;
	}
	
	public void setImgs(Integer imgs) {
		this.imgs = imgs;
	}
	
	public Integer getPanos() {
		return panos;
	}
	
	public void setPanos(Integer panos) {
		this.panos = panos;
	}
	
	public Integer getRefs() {
		return refs;
	}
	
	public void setRefs(Integer refs) {
		this.refs = refs;
	}		
	
	public Integer getRegions() {
		return regions;
	}
	
	public void setRegions(Integer regions) {
		this.regions = regions;
	}
	
	public Integer getSites() {
		return sites;
	}
	
	public void setSites(Integer sites) {
		this.sites = sites;
	}
	
	public Integer getTypes() {
		return types;
	}
	
	public void setTypes(Integer types) {
		this.types = types;
	}
	
	
}
