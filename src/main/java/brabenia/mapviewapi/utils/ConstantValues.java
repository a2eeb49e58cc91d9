/*
 * Holds shared constants for the map view. They cover sizes and colors for the floor switch
 * controls, items and labels; screen ratio values; item group names; the keys read from area info
 * files; and click-mode codes.
 */
package brabenia.mapviewapi.utils;

import android.graphics.Color;

public class ConstantValues {

	// buttons
	// floor image
	public static final float SWITCH_FLOOR_IMAGE_SIZE = 30;
	// floor tips
	public static final int SWITCH_FLOOR_TIPS_TEXT_SIZE = 12;
	public static final int SWITCH_FLOOR_TIPS_COLOR = Color.RED;
	
	
	////////////////// Screen related //////////////////
	// screen view ratios
	public static final int POINT_RATIO_TO_SCREEN = 80;
	public static final int ICON_RATIO_TO_SCREEN = 15;
	/**
	 * Derived from the point ratio with integer arithmetic: 80 * 5 / 16 = 25.
	 */
	public static final int AD_ICON_RATIO_TO_SCREEN = POINT_RATIO_TO_SCREEN*5/16;
	
	
	////////////////// Items related //////////////////
	// my location
	public static final int MYLOCATION_CIRCLE_COLOR = Color.RED;
	public static final int MYLOCATION_RANGE_COLOR = 0x1EFF0000;
	/**
	 * Half the point ratio: 80 / 2 = 40.
	 */
	public static final int MYLOCATION_RADIUS_TO_SCREEN = POINT_RATIO_TO_SCREEN/2;
	public static final int MY_LOCATION_TEXT_COLOR = Color.WHITE;
	
	// start_point ; target_point ; temporary marker; bookmark
	public static final float PLACE_ICON_SIZE = 60;
	

	////////////////// Items Text related //////////////////
	public static final float NORMAL_TEXT_SIZE = 13;
	public static final float LARGE_TEXT_SIZE = 20;
	public static final int NORMAL_TEXT_FRONT_COLOR = 0xFF4B4A47;
	public static final int NORMAL_TEXT_EDGE_COLOR = 0xFFF3EDDC;
	public static final int SRC_DEST_TEXT_FRONT_COLOR = Color.RED;
	public static final int SRC_DEST_TEXT_EDGE_COLOR = Color.WHITE;
	public static final int NORMAL_CIRCLE_EDGE_COLOR = Color.WHITE;
	
	
	//////////////////////Widgets//////////////////////////////////////
	public static final String GROUP_TYPE_FACILITY = "facility";
	public static final String GROUP_TYPE_PLACE = "place";
	public static final String GROUP_TYPE_EVENT = "event";
	public static final String GROUP_TYPE_TARGET_FACILITY = "target_facility";
	public static final String GROUP_TYPE_TARGET_EVENT = "target_event";
	public static final String GROUP_TYPE_MAP_PATH = "map_path";
	public static final String GROUP_TYPE_ADVERTISEMENT = "advertisement";
	public static final String GROUP_TYPE_TARGET_ADVERTISEMENT = "target_advertisement";
	
	public static final String GROUP_GRAPH_POLYGONS = "gragh_polygons";
	public static final String GROUP_MY_LOCATIONS = "my_locations";
	/**
	 * AreaReadingUtil matches the area id, name, scale and north orientation keys against the key
	 * part of the key=value lines in each area's info.txt. It does not read the description and
	 * altitude keys.
	 */
	public static final String JSON_AREA_NAME = "area_name";
	public static final String JSON_AREA_ID = "area_id";
	public static final String JSON_AREA_SCALE = "building_scale_value";
	public static final String JSON_AREA_NORTH_ORIENTATION = "north_orientation";
	public static final String JSON_AREA_DISCRIPTION = "area_description";
	public static final String JSON_AREA_ALTITUDE = "area_altitude";
	
	/**
	 * Codes for what a map click does; each distinct int selects one click mode.
	 */
	public static final int CLICK_NORMAL =  0;					// for the normal click
	public static final int CLICK_TO_SELECT_START_POINT = 1;	// for the start point selection
	public static final int CLICK_TO_SELECT_TARGET_POINT = 2;	// for the target point selection
	public static final int CLICK_TO_SELECT_LEAVE_MESSAGE_POSITION = 3;	
	/**
	 * Group names for the chosen start and target markers, used like the group type names above.
	 */
	public static final String GROUP_TYPE_START_POINT = "start_point";
	public static final String GROUP_TYPE_TARGET_POINT = "target_point";
}
