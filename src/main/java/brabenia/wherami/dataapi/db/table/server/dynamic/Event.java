package brabenia.wherami.dataapi.db.table.server.dynamic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

/**
 * An event held in an area of the site, fetched from the server by area.
 */
@Table(createBySelf = true, name = "events", requireUpToDate = true)
@JsonParsable
public class Event extends ServerModel<Integer> {

	@Json(key = "_id")
	@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
	private Integer id;

	@Json(key = "title")
	@Column(name = "title", type = Column.DataType.TEXT)
	public String title;

	@Json(key = "address")
	@Column(name = "address", type = Column.DataType.TEXT)
	public String address;

	@Json(key = "description")
	@Column(name = "description", type = Column.DataType.TEXT)
	public String description;

	/**
	 * Seconds since the epoch, like Course's times.
	 */
	@Json(key = "startTime")
	@Column(name = "startTime", type = Column.DataType.BIGINT)
	private long startTime;

	@Json(key = "endTime")
	@Column(name = "endTime", type = Column.DataType.BIGINT)
	private long endTime;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getStartTimeString() {
		return getTimeString(startTime);
	}

	public String getEndTimeString() {
		return getTimeString(endTime);
	}

	// time is in seconds; formatted as yyyy-MM-dd HH:mm in the default time zone
	private String getTimeString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time * 1000));
	}
}
