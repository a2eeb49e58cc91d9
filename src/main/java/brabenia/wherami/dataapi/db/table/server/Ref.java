/*
 * Holds one row of the refs table and builds storage paths for its zip archive from the table
 * name, id and version.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@Table(name = "refs")
@JsonParsable
public class Ref extends ServerManagedModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Json(key = "_id")
	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	private Integer id;
	
	@Json(key = "ver")
	@Column(name = "ver", type = Column.DataType.INTEGER)
	private Integer ver;
	
	@Json(key = "zipPath")
	@Column(name="zipPath", type=Column.DataType.TEXT)
	private String zipPath;
	
	private final static String tableName = Ref.class.getAnnotation(Table.class).name();
	
	/**
	 * Gives the directory for an id; for example, id 7 gives "refs/7/".
	 */
	public static String getZipDirPath(int id) {
		return tableName + "/" + id + "/";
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
		return this.ver;
	}

	@Override
	public void setVersion(int version) {
		this.ver = version;
	}

	/**
	 * @return String naming convention: tableName/id/version.zip
	 */
	public String getZipPath() {
		// Derives the path instead of reading the zipPath field. For example, id 7 and ver 3 give
		// "refs/7/3.zip".
		return getZipDirPath(id) + ver + ".zip";
	}
	
	/**
	 * @return the stored zipPath
	 */
	public String getZipDlPath() {
		return zipPath;
	}
	
	/**
	 * Sets the value returned by getZipDlPath, not the one built by getZipPath.
	 */
	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}
}
