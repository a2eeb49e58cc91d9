package brabenia.wherami.dataapi.db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import brabenia.wherami.dataapi.db.table.server.Facility;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelUtilsTest {

	@Table(name = "no_pk")
	public static class NoPk extends Model {
		@Column(name = "a", type = Column.DataType.TEXT)
		String a;
	}

	@Table(name = "twice")
	public static class Twice extends Model {
		@Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
		Integer id;
		@Column(name = "Name", type = Column.DataType.TEXT)
		String name;
		@Column(name = "name", type = Column.DataType.TEXT)
		String otherName;
	}

	@Test
	public void columnFieldsPutThePkLastAndRejectModelsWithoutPkOrWithATwiceNamedColumn() {
		// update, delete and find by id take the pk from the end of this array
		Pair<Integer, Field[]> pair = ModelUtils.getColumnFields(Facility.class);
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
