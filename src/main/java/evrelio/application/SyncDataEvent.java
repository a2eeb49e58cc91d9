/*
 * Lists the event kinds passed to NetworkModule.syncDataToServer; each constant stores a string
 * equal to its own name, which toString returns.
 */
package evrelio.application;

public enum SyncDataEvent {
    SEARCH_EVENT("SEARCH_EVENT"),
    SEARCH_EVENT_CATEGORY("SEARCH_EVENT_CATEGORY"),
    START_NAV_TRACKING_EVENT("START_NAV_TRACKING_EVENT"),
    FIND_PATH_EVENT("FIND_PATH_EVENT"),
    GET_FACILITY_DATA_EVENT("GET_FACILITY_DATA_EVENT"),
    ON_LOCATION_UPDATED_EVENT("ON_LOCATION_UPDATED_EVENT"),
    END_NAV_TRACKING_EVENT("END_NAV_TRACKING_EVENT"),
    ON_CLICK_EVENT("ON_CLICK_EVENT"),
    ON_DIAL_EVENT("ON_DIAL_EVENT"),
    ON_BROWSE_EVENT("ON_BROWSE_EVENT"),
    ON_FLOOR_SELECTED("ON_FLOOR_SELECTED"),
    ON_SHARE_LOCATION("ON_SHARE_LOCATION"),
    ON_FAVOR("ON_FAVOR"),
    ON_LONG_CLICK("ON_LONG_CLICK"),
    ON_PAGE_EXIT("ON_PAGE_EXIT");
    private String name;

    SyncDataEvent(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    /**
     * Matches code against the stored strings and returns the constant's name as a String, not the
     * constant; an unknown or null code returns null.
     */
    public static String getEnumByString(String code) {
        for (SyncDataEvent e : SyncDataEvent.values()) {
            if (e.name.equals(code)) return e.name();
        }
        return null;
    }
}
