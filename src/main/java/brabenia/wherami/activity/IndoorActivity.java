/*
 * Declares a class with no members and no superclass beyond Object.
 */
package brabenia.wherami.activity;

public class IndoorActivity {
}
