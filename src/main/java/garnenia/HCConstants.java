/*
 * Holds fixed integer type ids under descriptive names, plus two arrays that group five of them
 * for ordering in instant search.
 */
package garnenia;

public class HCConstants {
    private HCConstants() {
    }

    private static final int HARDCODED_SHOPPING_ID = 100000;
    private static final int HARDCODED_DINING_ID = 100032;
    private static final int HARDCODED_HOTEL_ID = 100029;
    private static final int HARDCODED_OFFICE_ID = 100028;
    private static final int HARDCODED_SERIVE_ID = 100034;

    public static final int HARDCODED_INVISIBLE_TYPE_ID = 100039;

    public static final int HARDCODED_FAC_TYPE_ID = 100016;

    /**
     * Entries rank in the listed order: shopping then dining in the first group, then hotel,
     * office and service.
     */
    public static final int[] HARDCODED_SORTED_FIRST_IN_INSTANT_SEARCH = new int[]{
            HARDCODED_SHOPPING_ID, HARDCODED_DINING_ID,
    };
    public static final int[] HARDCODED_SORTED_SECOND_IN_INSTANT_SEARCH = new int[]{
            HARDCODED_HOTEL_ID, HARDCODED_OFFICE_ID, HARDCODED_SERIVE_ID
    };
}
