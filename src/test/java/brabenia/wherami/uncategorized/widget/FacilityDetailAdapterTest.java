/*
 * Checks which character ranges of a facility's phone detail the detail adapter marks as dial
 * links. Minimal facilities are built from JSON strings for a number of formats.
 */
package brabenia.wherami.uncategorized.widget;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;

import garnenia.FavouriteUtil;

@RunWith(RobolectricTestRunner.class)
public class FacilityDetailAdapterTest {

    /** The dial link ranges the detail screen gets for a facility with this tel. */
    private static int[] phoneLinks(String tel) {
        // Each facility gets an "en" name, no types and a details JSON holding only the given tel,
        // after favourites are initialised.
        FavouriteUtil.init();
        Facility facility = new Facility();
        facility.setPureName("{\"en\":\"Gadget Port\"}");
        facility.setMultiTypes(new Type[0]);
        facility.setDetails("{\"en\":{\"tel\":\"" + tel + "\"}}");
        // The second half of the returned pair holds the link ranges checked below.
        return new FacilityDetailAdapter(facility, "en", null).getPhoneDetailStrAndPhoneRanges().second;
    }

    @Test
    public void anAreaCodeInBracketsOrALeadingPlusIsPartOfTheDialLink() {
        // "(852) 2118 8003" is 15 characters long, so the range {0, 15} spans it whole, the
        // brackets and spaces included.
        assertArrayEquals(new int[]{0, 15}, phoneLinks("(852) 2118 8003"));
        // "+85221188003" is 12 characters long, so the plus sign falls inside the link.
        assertArrayEquals(new int[]{0, 12}, phoneLinks("+85221188003"));
    }
}
