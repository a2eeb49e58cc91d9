package brabenia.wherami.uncategorized;

/**
 * Layers drawn on the map.
 */
public enum MyLayer {
    /**
     * Adding or reordering constants changes their ordinal() values.
     */
    PATH, MAP_DATA_FACILITY, USER_LOCATION, PATH_SWITCH_TIP, PATH_SRC_DEST, CLICKED_MARK
}
