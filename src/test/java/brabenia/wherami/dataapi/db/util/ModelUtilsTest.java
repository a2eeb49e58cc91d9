/*
 * Exercises ModelUtils' reflection over the @Column fields of Model subclasses: writing rows
 * through a prepared insert-or-replace statement and through ContentValues, reading rows back from
 * cursors, and building the column field list with its primary key. Three small nested models
 * supply cases the real tables don't: one without a primary key, one with clashing column names
 * and one with date columns.
 */
package brabenia.wherami.dataapi.db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Facility;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelUtilsTest {

	/**
	 * Has no pk column, so getColumnFields is expected to throw.
	 */
	@Table(name = "no_pk")
	public static class NoPk extends Model {
		@Column(name = "a", type = Column.DataType.TEXT)
		String a;
	}

	/**
	 * Its two column names differ only in case, and getColumnFields is expected to reject them
	 * like a duplicate.
	 */
	@Table(name = "twice")
	public static class Twice extends Model {
		@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
		Integer id;
		@Column(name = "Name", type = Column.DataType.TEXT)
		String name;
		@Column(name = "name", type = Column.DataType.TEXT)
		String otherName;
	}

	@Table(name = "dated")
	public static class Dated extends Model {
		@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
		Integer id;
		@Column(name = "day", type = Column.DataType.DATE)
		Date day;
		@Column(name = "at", type = Column.DataType.DATETIME)
		Date at;
	}

	@Test
	public void datesAreWrittenAsTheTextTheyAreReadBackFrom() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		// The date columns are declared TEXT, matching dates that are written as text.
		db.execSQL("CREATE TABLE dated (_id INTEGER PRIMARY KEY, day TEXT, at TEXT)");
		Dated dated = new Dated();
		dated.id = 1;
		dated.day = ModelUtils.stringToDate("2018-01-02");
		dated.at = ModelUtils.stringToDatetime("2018-01-02 03:04:05");
		// The insert SQL comes with its Field array, which executePreparedStatment binds in that
		// order. Row 1 goes this way and row 2 through toContentValues, so both write paths are
		// checked against the same read.
		Pair<String, Field[]> insert = ModelUtils.getInsertOrReplaceSQL(Dated.class);
		SQLiteStatement statement = db.compileStatement(insert.first);
		ModelUtils.executePreparedStatment(statement, insert.second, dated);
		dated.id = 2;
		db.insert("dated", null, dated.toContentValues());

		List<Dated> read = ModelUtils.cursorToArray(db.rawQuery("SELECT * FROM dated ORDER BY _id", null), Dated.class);
		assertEquals(2, read.size());
		for (Dated row : read) {
			assertEquals(dated.day, row.day);
			assertEquals(dated.at, row.at);
		}
	}

	@Test
	public void aRowFillsThePrivateFieldsItsBracketedListIsSignedTo() {
		MatrixCursor cursor = new MatrixCursor(new String[]{"img_center"});
		// img_center holds a bracketed pair that Area is expected to split into its center x and
		// y.
		cursor.addRow(new Object[]{"[1.5, 2.5]"});
		cursor.moveToFirst();
		Area area = new Area();
		ModelUtils.fillEntityWithCursor(area, cursor);
		assertEquals(1.5f, area.getImgCenterX(), 0);
		assertEquals(2.5f, area.getImgCenterY(), 0);
	}

	@Test
	public void columnFieldsPutThePkLastAndRejectModelsWithoutPkOrWithATwiceNamedColumn() {
		// update, delete and find by id take the pk from the end of this array
		Pair<Integer, Field[]> pair = ModelUtils.getColumnFields(Facility.class);
		// The index in first must point at the last field, which for Facility is the field named
		// id.
		assertEquals(pair.second.length - 1, (int) pair.first);
		assertEquals("id", pair.second[pair.first].getName());
		for (Class<? extends Model> bad : new Class[]{NoPk.class, Twice.class}) {
			try {
				ModelUtils.getColumnFields(bad);
				fail(bad.getSimpleName());
			} catch (IllegalStateException expected) {
			}
		}
	}
}
