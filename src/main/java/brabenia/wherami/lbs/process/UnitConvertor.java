/*
 * Converts between dBm-style values and power as 2^(dbm/10) and its inverse, so 10 maps to 2 and
 * back.
 */
package brabenia.wherami.lbs.process;

public class UnitConvertor {
    public static double dbmToPower(double dbm){
        return Math.pow(2,dbm/10);
    }
    public static double powerToDbm(double power){
        return 10*Math.log(power)/Math.log(2);
    }
}
