package brabenia.wherami.dataapi.db.table.server.dynamic;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

/**
 * A happening (advertisement) of the site, fetched from the server while it runs.
 */
@Table(createBySelf = true, name = "advertisements", requireUpToDate = true)
@JsonParsable
public class Advertisement extends ServerModel<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;

	@Json(key = "_id")
	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	private Integer id;

	/**
	 * Language JSON, e.g. {"en":"...","zh":"..."}; read through LanguageController.parseLanJson.
	 */
	@Json(key = "title")
	@Column(name = "title", type = Column.DataType.TEXT)
	private String title;

	@Json(key = "description")
	@Column(name = "description", type = Column.DataType.TEXT)
	private String description;

	/**
	 * Image path or URL.
	 */
	@Json(key = "image")
	@Column(name = "image", type = Column.DataType.TEXT)
	private String image;

	/**
	 * "Global" for an ad of the whole site; any other category has locations on the map.
	 */
	@Json(key = "category")
	@Column(name = "category", type = Column.DataType.TEXT)
	private String category;

	/**
	 * JSON array of {desc, areaId, x, y}.
	 */
	@Json(key = "location")
	@Column(name = "location", type = Column.DataType.TEXT)
	private String location;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getCategory() {
		return category;
	}

	public String getLocation() {
		return location;
	}
}
