/*
 * Reads and sets the WifiManager frequency band and checks dual-band support by calling its hidden
 * methods through Tool, turning failed calls into defaults.
 */
package brabenia.wherami.common.hiddenAPi;

import android.net.wifi.WifiManager;

import brabenia.wherami.common.hiddenAPi.util.ReflectedMethod;
import brabenia.wherami.common.hiddenAPi.util.Tool;

/**
 * Accesses the hidden frequency band API of {@link WifiManager} via reflection.
 */
public class WifiBandUtil {

    /**
     * Band codes passed to setFrequencyBand; enable5G uses the auto value and disable5G the
     * 2G-only value.
     */
    private static final int BAND_AUTO = 0;
    private static final int BAND_5G_ONLY = 1;
    private static final int BAND_2G_ONLY = 2;

    /*
     * isDualBandSupported
     */

    /**
     * Returns false if the call fails or yields no result.
     */
    public static boolean isDualBandSupported(WifiManager wifiManager) {
        Object result = Tool.reflectObjectMethod(wifiManager, ReflectedMethod.IS_DUAL_BAND_SUPPORTED);
        if (result != null) {
            // The reflective call returns a boxed Boolean, which is unwrapped here.
            return ((Boolean) result).booleanValue();
        }
        return false;
    }

    /*
     * setFrequencyBand
     */
    public static void disable5G(WifiManager wifiManager) {
        setBand(wifiManager, BAND_2G_ONLY);
    }

    public static void enable5G(WifiManager wifiManager) {
        setBand(wifiManager, BAND_AUTO);
    }

    private static void setBand(WifiManager wifiManager, int band) {
        // The int band and true are autoboxed and must match SET_FREQUENCY_BAND's int and boolean
        // types, or nothing is invoked.
        Tool.reflectObjectMethod(wifiManager, ReflectedMethod.SET_FREQUENCY_BAND, band, true);
    }

    /*
     * getFrequencyBand
     */
    public static Integer getBand(WifiManager wifiManager) {
        // Returns null when the reflective call fails, so callers must check before unboxing.
        return (Integer) Tool.reflectObjectMethod(wifiManager, ReflectedMethod.GET_FREQUENCY_BAND);
    }
}
