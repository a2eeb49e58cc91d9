/*
 * Constant names serve as shared-preference file names; SETTING holds the language choice.
 */
package brabenia.wherami.dataapi.language;

public enum PreferencesName {
	SETTING,
}
