/*
 * Maps one row of the imgs table, and its JSON form, to an image record with id, version, type,
 * tag and a stored imPath. getImPath builds a path from the table name, id and version, which is
 * separate from the stored imPath that getImDlPath returns.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "imgs")
@JsonParsable
public class Img extends ServerManagedModel<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String tableName = Img.class.getAnnotation(Table.class).name();

	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	@Json(key = "_id")
	private Integer id;
	
	@Column(name = "type", type = Column.DataType.TEXT)
	@Json(key = "type")
	private String type;
	
	@Column(name = "ver", type = Column.DataType.INTEGER)
	@Json(key = "ver")
	private Integer ver;
	
	@Column(name = "imPath", type = Column.DataType.TEXT)
	@Json(key = "imPath")
	private String imPath; //downloading path for this image
	
	@Column(name = "tag", type = Column.DataType.TEXT)
	@Json(key = "tag")
	private String tag;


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
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Example: id 5 gives "imgs/5/".
	 */
	public static String getImDirPath(int id) {
		return tableName + "/" + id + "/";
	}
	
	public String getImPath() {
		// Id 5 and ver 3 give "imgs/5/3", so each new version gets a new path under the same
		// directory.
		return getImDirPath(id) + ver;
	}
	
	public String getImDlPath(){
		return this.imPath;
	}
	
	public void setImPath(String path){
		this.imPath = path;
	}
	public String getTag(){
		return this.tag;
	}
	
	public void setTag(String tag){
		this.tag = tag;
	}
}
