/*
 * Tests DBFacade on a raw SQLite site database built the way the server ships one. Before each
 * test, a fresh file under a unique site key gets four facilities and one type and is registered
 * with DBFacade. Each test calls preProcessDB first, which adds the missing tables, a pureName for
 * searching and a facility-to-type lookup. The tests then check bulk insert and update, the
 * conversion of stored text into fields on read, and search by keyword, area and type. Facility 3
 * is the only one marked unsearchable.
 */
package brabenia.wherami.dataapi.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import brabenia.wherami.dataapi.db.table.local.FacTypeLookup;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.util.Model;
import brabenia.wherami.dataapi.json.JsonParser;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.DataPath;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBFacadeTest {
	private DBFacade facade;

	/**
	 * A site package database as the server ships it: facilities and types, with no pureName
	 * column and no fac_type_lookup table.
	 */
	@Before
	public void openSiteDatabase() {
		Context context = RuntimeEnvironment.getApplication();
		DataPath.initAppDirectory(context);
		SiteConfig site = new SiteConfig();
		// The nanoTime suffix gives each test its own database file, so no rows carry over between
		// tests.
		site.key = "site" + System.nanoTime();
		File file = new File(DataPath.getDBPath(site));
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table facilities(_id INTEGER primary key, ver INTEGER, name TEXT, typeId INTEGER,"
				+ " areaId INTEGER, details TEXT, addr TEXT, typeIds TEXT, searchable INTEGER, keywords TEXT)");
		db.execSQL("create table types(_id INTEGER primary key, ver INTEGER, details TEXT)");
		// The placeholders fill _id, name, typeId, areaId, addr, typeIds, searchable and keywords
		// in that order, while ver is 1 and details is empty.
		String insert = "insert into facilities values(?,1,?,?,?,'',?,?,?,?)";
		// The Java literal gives two backslash characters followed by a real line break inside the
		// name.
		db.execSQL(insert, new Object[]{1, en("Sky\\\\\nDeck"), 3, 10, "L1", "[3,5]", 1, "view"});
		db.execSQL(insert, new Object[]{2, en("Gate"), 5, 11, "L2", "[5]", 1, ""});
		db.execSQL(insert, new Object[]{3, en("Staff gate"), 5, 10, "L1", "[5]", 0, ""});
		db.execSQL(insert, new Object[]{4, en("Noodle bar"), 7, 11, "L2", "[7]", 1, ""});
		// Only type 7 has a types row. Types 3 and 5 appear only in the facilities' typeIds.
		db.execSQL("insert into types values(?,1,?)", new Object[]{7, en("Restaurant")});
		// The handle is closed so that DBFacade opens the finished file by itself.
		db.close();
		DBFacade.initDBs(context, Collections.singletonList(site));
		facade = DBFacade.get(site.key);
	}

	@Test
	public void preProcessCreatesTablesFillsPureNameAndTypeLookup() throws Exception {
		facade.preProcessDB();
		// Every model listed for site databases must have its table after preprocessing.
		for (Class<? extends Model> model : Model._siteDBModels) {
			assertTrue(model.getName(), facade.isTableExist(model));
		}
		// two backslashes before a line break are left out of the name searched on
		assertEquals(en("SkyDeck"), facade.findById(Facility.class, "1").getPureName());
		assertEquals(en("Gate"), facade.findById(Facility.class, "2").getPureName());
		Set<String> pairs = new HashSet<>();
		for (FacTypeLookup lookup : facade.findAllByTable(FacTypeLookup.class)) {
			pairs.add(lookup.getFacId() + ":" + lookup.getTypeId());
		}
		// The lookup gets one pair per entry in each typeIds array, so facility 1's [3,5] gives
		// two pairs and the total is five. Types with no types row are included.
		assertEquals(set("1:3", "1:5", "2:5", "3:5", "4:7"), pairs);
	}

	@Test
	public void bulkWrittenRowsAreFoundByIdAndByField() throws Exception {
		facade.preProcessDB();
		List<Facility> added = new ArrayList<>();
		added.add(serverRow("{\"_id\":5,\"ver\":1,\"name\":\"Lift\",\"areaId\":12,\"searchable\":1}"));
		added.add(serverRow("{\"_id\":6,\"ver\":1,\"name\":\"Stairs\",\"areaId\":10,\"searchable\":1}"));
		// Each bulk call returns the number of rows it wrote: two inserted, then one updated.
		assertEquals(2, facade.bulkInsert(added, Facility.class, false));
		List<Facility> updated = Collections.singletonList(
				serverRow("{\"_id\":2,\"ver\":2,\"name\":\"Gate B\",\"areaId\":12,\"searchable\":1}"));
		assertEquals(1, facade.bulkUpdate(updated, Facility.class, false));

		assertEquals("Gate B", facade.findById(Facility.class, "2").getName());
		assertEquals(2, (int) facade.findById(Facility.class, "2").getVersion());
		assertEquals(set(5, 6), ids(facade.findByIds(Facility.class, new String[]{"5", "6"})));
		// Area 12 now holds the updated facility 2 and the newly inserted facility 5.
		assertEquals(set(2, 5), ids(facade.findByOneField(Facility.class, "areaId", "12")));
	}

	@Test
	public void rowReadBackFillsSignFieldsAndLineBreaks() throws Exception {
		facade.preProcessDB();
		// In the stored details, a backslash followed by n is two separate characters. Reading the
		// row back turns them into a real line break.
		facade.bulkInsert(Collections.singletonList(serverRow("{\"_id\":8,\"name\":\"Info\","
				+ "\"details\":\"one\\\\ntwo\",\"logoPt\":\"[1.5, 2.5]\",\"entryPts\":\"[3,4,5,6]\","
				+ "\"exitPts\":\"[]\"}")), Facility.class, false);
		Facility info = facade.findById(Facility.class, "8");
		assertEquals("one\ntwo", info.getDetails());
		// logoPt "[1.5, 2.5]" becomes the logo's x and y. entryPts is kept as a flat float array,
		// and an empty exitPts array reads back as null.
		assertEquals(1.5f, info.getLogoLocX(), 0);
		assertEquals(2.5f, info.getLogoLocY(), 0);
		assertArrayEquals(new float[]{3, 4, 5, 6}, info.getEntrances(), 0);
		assertNull(info.getExits());
	}

	@Test
	public void searchFacilitiesByKeywordFloorsAndTypesSkippingUnsearchableOnes() throws Exception {
		facade.preProcessDB();
		// Keyword matching ignores case. "skydeck" finds facility 1 through its pureName, which
		// has no backslashes or line break.
		assertEquals(set(1), ids(facade.searchFacilities("skydeck", null, null)));
		// Area 11 holds facilities 2 and 4, and type 5 takes in facilities 1 and 2. Facility 3 is
		// left out of both because it is unsearchable.
		assertEquals(set(2, 4), ids(facade.searchFacilities("", list(11), null)));
		assertEquals(set(1, 2), ids(facade.searchFacilities("", null, list(5))));
		// The keyword, area and type filters all apply together: "GATE" in area 10 or 11 with type
		// 5 leaves only facility 2.
		assertEquals(set(2), ids(facade.searchFacilities("GATE", list(10, 11), list(5))));
		// "Staff gate" is not searchable
		assertEquals(set(2), ids(facade.searchFacilities("gate", null, null)));
		// the keyword names the type of the noodle bar
		assertEquals(set(4), ids(facade.searchFacilities("restaurant", null, null)));
		// The keywords column is searched as well, so "view" finds facility 1.
		assertEquals(set(1), ids(facade.searchFacilities("view", null, null)));
	}

	/** A name as the server writes it, a JSON object of languages. */
	private static String en(String name) {
		// The text is inserted without escaping, so any backslashes in it reach the JSON just as
		// they are.
		return "{\"en\":\"" + name + "\"}";
	}

	private static Facility serverRow(String json) throws Exception {
		// A facility is built from the JSON through the project's parser, the same way a server
		// row would be.
		return JsonParser.fromJsonObject(new JSONObject(json), Facility.class);
	}

	private static Set<Integer> ids(Collection<Facility> facilities) {
		// Ids are collected into a set, so comparisons ignore order and duplicates.
		Set<Integer> ids = new HashSet<>();
		for (Facility facility : facilities) {
			ids.add(facility.getId());
		}
		return ids;
	}

	private static ArrayList<Integer> list(Integer... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	@SafeVarargs
	private static <T> Set<T> set(T... values) {
		return new HashSet<>(Arrays.asList(values));
	}
}
