/*
 * Names two kinds of location, NORMAL and MY_POS, with no fields or methods.
 */
package brabenia.wherami.uncategorized;

public enum LocationType {
    NORMAL, MY_POS;
}
