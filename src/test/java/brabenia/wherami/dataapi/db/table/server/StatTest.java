/*
 * Parses two Stat rows with JsonParser and checks which model classes getChangedDBModels returns
 * when the server row is compared with a stored one, and when nothing is stored.
 */
package brabenia.wherami.dataapi.db.table.server;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import brabenia.wherami.dataapi.json.JsonParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatTest {

	@Test
	public void changedTablesBetweenTwoStatsRows() throws Exception {
		Stat stored = JsonParser.parseObject(
				"{\"_id\":1,\"areas\":3,\"facilities\":10,\"types\":4,\"panos\":1}", Stat.class);
		Stat server = JsonParser.parseObject(
				"{\"_id\":1,\"areas\":3,\"facilities\":11,\"types\":5,\"panos\":1}", Stat.class);
		// Facilities go from 10 to 11 and types from 4 to 5, while areas and panos match, so only
		// Facility and Type count as changed. Both sides are sets, so list order does not matter.
		assertEquals(new HashSet<>(Arrays.asList(Facility.class, Type.class)),
				new HashSet<>(server.getChangedDBModels(stored)));
		// with no stored row every table the server counts is fetched
		assertEquals(new HashSet<>(Arrays.asList(Area.class, Facility.class, Type.class, Pano.class)),
				new HashSet<>(server.getChangedDBModels(null)));
	}
}
