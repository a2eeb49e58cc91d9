/*
 * Declares an empty public class with no fields or methods.
 */
package brabenia.wherami.treasurehunt;

public class TreasureHunt {
}
