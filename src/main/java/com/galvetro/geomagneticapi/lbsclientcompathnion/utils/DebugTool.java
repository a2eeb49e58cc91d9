package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

import brabenia.wherami.lbs.utils.Log;

/**
 * Debug logging of the calculation engines, through the positioning library's log switch.
 */
public class DebugTool {
    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
