/*
 * Parses server rows into Advertisement and Event models through JsonParser and checks what the
 * models give back. For an advertisement these are its fields after a Java serialization round
 * trip; for an event they are its start and end times as formatted strings.
 */
package brabenia.wherami.dataapi.db.table.server.dynamic;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimeZone;

import brabenia.wherami.dataapi.json.JsonParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvertisementEventTest {

	@Test
	public void serverAdKeepsItsLocationsThroughAnIntentExtra() throws Exception {
		// The location array is nested JSON inside the row and is read back later through
		// getLocation into a JSONArray.
		JSONObject row = new JSONObject().put("_id", 4).put("title", "{\"en\":\"Sale\"}")
				.put("category", "Shop").put("image", "imgs/4.png")
				.put("location", new JSONArray().put(new JSONObject().put("desc", "{\"en\":\"L1\"}")
						.put("areaId", 10).put("x", 5).put("y", 6)));
		Advertisement ad = JsonParser.fromJsonObject(row, Advertisement.class);

		// extras between screens are serialized
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing to an object stream and reading back makes copy a separate object, so the
		// asserts check what survives serialization.
		new ObjectOutputStream(bytes).writeObject(ad);
		Advertisement copy = (Advertisement) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("{\"en\":\"Sale\"}", copy.getTitle());
		assertEquals("Shop", copy.getCategory());
		assertEquals("imgs/4.png", copy.getImage());
		JSONObject location = new JSONArray(copy.getLocation()).getJSONObject(0);
		assertEquals(10, location.getInt("areaId"));
		assertEquals(6, location.getInt("y"));
	}

	@Test
	public void serverEventGivesItsTimeSpan() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The time zone is forced to UTC so the expected strings hold on any machine. It is
		// restored in finally so later tests see the original default.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Event event = JsonParser.parseObject("{\"_id\":1,\"title\":\"Talk\",\"address\":\"Hall\","
					+ "\"startTime\":1500000000,\"endTime\":1500003600}", Event.class);
			assertEquals("Talk", event.title);
			assertEquals("Hall", event.address);
			// startTime 1500000000 read as epoch seconds is 2017-07-14 02:40 UTC; endTime is 3600
			// s later, hence 03:40.
			assertEquals("2017-07-14 02:40", event.getStartTimeString());
			assertEquals("2017-07-14 03:40", event.getEndTimeString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
