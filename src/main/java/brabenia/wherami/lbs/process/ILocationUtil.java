/*
 * Defines the contract for a location service. Callers register the nested listeners and call
 * startLocation and stopLocation to control scanning. Through those listeners they receive raw
 * scan lists, location results with accuracy, and Wi-Fi state warnings. destroy ends its use.
 */
package brabenia.wherami.lbs.process;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import brabenia.wherami.lbs.datatype.PointF;

public interface ILocationUtil {

    interface OnInitFinishedListener {
        void onInitFinishedListener();
    }

    interface OnReadingDataBeginListener {
        void onReadingDataBegin();
    }

    interface OnGetScanResultListener {
        void onGetScanResult(List<ScanResult> results);
    }

    interface OnGetLocationResultListener {
        void onGetLocationResult(String areaId, PointF[] locations,
                                 Float[] accuracy, String type);
    }

    interface OnFixLocationFinishedListener {
        void onFixLocationFinished();
    }


    interface OnWifiNotEnabledWhenStartScanningListener {
        /**
         * The LocationUtil implementation passes null here, so listeners must not rely on the
         * manager argument.
         */
        void onWifiNotEnabledWhenScanning(WifiManager manager);
    }

    interface OnWifiDisabledWhenScanning {
        void onWifiDisable();
    }

    void setOnReadingDataBeginListener(OnReadingDataBeginListener onReadingDataBeginListener);

    void setOnInitFinishedListener(OnInitFinishedListener onInitFinishedListener);

    void startLocation();

    void stopLocation();

    void setOnWifiNotEnabledWhenStartScanningListener(
            OnWifiNotEnabledWhenStartScanningListener onWifiNotEnabledWhenStartScanningListener);

    void setOnWifiDisabledWhenScanningListener(OnWifiDisabledWhenScanning onWifiDisabledWhenScanning);

    void setOnGetLocationResultListener(OnGetLocationResultListener onGetLocationResultListener);

    void setOnGetScanResultListener(OnGetScanResultListener onGetScanResultListener);

    /**
     * In LocationUtil this also clears the location and scan listeners, while the other listeners
     * stay set.
     */
    void destroy();

}
