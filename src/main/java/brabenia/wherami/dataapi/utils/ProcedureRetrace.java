/*
 * Holds only public string constants, grouped by shared prefixes so one filter string can match a
 * whole family.
 */
package brabenia.wherami.dataapi.utils;

/**
 * Constant tag strings. Most share the "brabenia" prefix, so filtering on it catches them.
 * DOWNLOAD_ERR and IMAGE_SWITCH_VIEW do not have that prefix.
 */
public class ProcedureRetrace {
	/**
	 * Is the prefix of DOWNLOAD, UPDATE_DETAIL and UPDATE_CHECK, so matching on it also catches
	 * those three.
	 */
	public static final String DATAUPDATER = "brabenia_dataupdater";
	public static final String DOWNLOAD = "brabenia_dataupdater_download";
	public static final String UPDATE_DETAIL = "brabenia_dataupdater_update_detail";
	public static final String UPDATE_CHECK = "brabenia_dataupdater_update_check";
	public static final String DATA_CLEAR = "brabenia_data_clear";
	public static final String DOWNLOAD_ERR = "download_error";
	public static final String PROGRAM_ERROR = "brabenia_program_error";
	public static final String MAIN_ACTIVITY = "brabenia_main_activity";
	/**
	 * Is also the prefix of IMAGELOADER_RESULT and IMAGELOADER_STATE.
	 */
	public static final String IMAGELOADER = "brabenia_imageloader";
	public static final String IMAGELOADER_RESULT = "brabenia_imageloader_result";
	public static final String IMAGELOADER_STATE = "brabenia_imageloader_state";
	public static final String INIT = "brabenia_init";
	public static final String DB = "brabenia_db";
	public static final String TEST = "brabenia_test";
	public static final String SEARCH = "brabenia_search";
	public static final String IMAGE_SWITCH_VIEW = "ImageSwitchView";
	public static final String REDIRECT = "brabenia_redirect";
	/**
	 * Equals the shared prefix itself, the same one Tag prepends to its values.
	 */
	public static final String BRABENIA = "brabenia";
	public static final String WEB_VIEW = "brabenia_webview";
	public static final String SHARE_LOCATION = "brabenia_share_location";
	public static final String SHARE_APP = "brabenia_share_app";
}
