/*
 * Constant names serve as shared-preference keys; LANGUAGE stores the chosen language code.
 */
package brabenia.wherami.dataapi.language;

public enum PreferenceKey {
	NAVI_LIFT, NAVI_ELE, NAVI_STAIR, NAVI_DISABLE,
	PACKAGE_DOWNLOADED,
	LANGUAGE,
}
