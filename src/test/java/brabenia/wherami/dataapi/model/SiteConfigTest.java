/*
 * Parses a site list from a UTF-8 byte stream with SiteConfig.parseFromJSON and checks that
 * multibyte text survives reading the stream in chunks.
 */
package brabenia.wherami.dataapi.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiteConfigTest {

	@Test
	public void parseFromJSONKeepsCharactersAcrossReadChunks() throws Exception {
		StringBuilder details = new StringBuilder();
		// 3-byte characters over several 1024-byte reads: some straddle a chunk edge
		for (int i = 0; i < 1000; i++) {
			details.append('\u6d77');
		}
		JSONObject site = new JSONObject().put("_id", 1).put("ip", "127.0.0.1").put("port", 8443)
				.put("name", "ocean").put("details", details.toString()).put("gps_loc", "")
				.put("functions", "{\"events\":1}").put("declare_ver", 2);
		// 1000 characters of 3 bytes each give 3000 bytes of details. Since 1024 is not a multiple
		// of 3, a read can end inside a character.
		byte[] bytes = new JSONArray().put(site).toString().getBytes("UTF-8");

		List<SiteConfig> sites = SiteConfig.parseFromJSON(new ByteArrayInputStream(bytes));
		assertEquals(1, sites.size());
		assertEquals(details.toString(), sites.get(0).name);
		assertEquals("https://127.0.0.1:8443/ocean", sites.get(0).getUrlPrefix());
	}
}
