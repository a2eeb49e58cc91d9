/*
 * Converts Facility models to and from JSON with JsonParser. A server row becomes a model, the
 * model is written back to JSON and parsed again, and nulls, missing keys and a class JsonParser
 * won't parse are checked.
 */
package brabenia.wherami.dataapi.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.SiteConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonParserTest {
	/**
	 * A server row in which name is a string holding escaped JSON, and logoPt, entryPts and
	 * typeIds are strings holding JSON arrays that the model exposes as floats or keeps as text.
	 */
	private static final String ROW = "{\"_id\":9,\"ver\":2,\"name\":\"{\\\"en\\\":\\\"Gate\\\"}\","
			+ "\"areaId\":10,\"logoPt\":\"[1.5,2.5]\",\"entryPts\":\"[3,4]\",\"typeIds\":\"[5]\","
			+ "\"searchable\":1}";

	@Test
	public void serverRowBecomesModelAndBack() throws Exception {
		Facility facility = JsonParser.fromJsonObject(new JSONObject(ROW), Facility.class);
		assertEquals(9, (int) facility.getId());
		assertEquals("{\"en\":\"Gate\"}", facility.getName());
		// logoPt [1.5,2.5] gives the logo's y as 2.5, and entryPts [3,4] becomes a float array.
		assertEquals(2.5f, facility.getLogoLocY(), 0);
		assertArrayEquals(new float[]{3, 4}, facility.getEntrances(), 0);

		// Parsing toJSON's output again must give back the same id, version, name, area, type ids
		// and logo x.
		Facility back = JsonParser.parseObject(JsonParser.toJSON(facility), Facility.class);
		assertEquals(9, (int) back.getId());
		assertEquals(2, (int) back.getVersion());
		assertEquals("{\"en\":\"Gate\"}", back.getName());
		assertEquals(10, back.getAreaID());
		assertEquals("[5]", back.getTypeIds());
		assertEquals(1.5f, back.getLogoLocX(), 0);
	}

	@Test
	public void nullsAndMissingKeysAndUnparsableClasses() throws Exception {
		Facility facility = JsonParser.parseObject("{\"_id\":3,\"zone\":null}", Facility.class);
		// a JSON null is a Java null; keys not in the row keep the field's default
		assertNull(facility.getZone());
		assertEquals(0, facility.getAreaID());
		// null fields are left out of the JSON written back
		assertFalse(new JSONObject(JsonParser.toJSON(facility)).has("zone"));
		// only classes marked @JsonParsable are parsed
		assertNull(JsonParser.parseObject("{\"ip\":\"x\"}", SiteConfig.class));
	}
}
