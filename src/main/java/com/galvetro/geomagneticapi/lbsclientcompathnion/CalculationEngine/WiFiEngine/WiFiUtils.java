package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.WiFiEngine;

import java.util.Locale;

import brabenia.wherami.lbs.method.UnitConvertor;

public class WiFiUtils {

    /**
     * One form for an access point address, from scans and fingerprint files alike: lower-case hex
     * without separators, e.g. "AA:BB:CC:00:11:22" gives "aabbcc001122".
     */
    public static String uniformApAddress(String apAddress) {
        return apAddress.replace(":", "").replace("-", "").toLowerCase(Locale.US);
    }

    /**
     * A locally administered address (second bit of the first octet set), as access points give
     * their extra virtual networks; takes a uniform address.
     */
    public static boolean isVirtualMac(String apAddress) {
        return (Integer.parseInt(apAddress.substring(0, 2), 16) & 0x02) != 0;
    }

    /**
     * The positioning library's conversion of a dBm level to a linear power scale.
     */
    public static double signalDBM2Watt(double dbm) {
        return UnitConvertor.dbm2Watt(dbm);
    }
}
