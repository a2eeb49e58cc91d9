/*
 * Converts between a decibel-style scale and a linear one with base 2: dbm2Watt(10) gives 2 and
 * watt2Dbm(2) gives 10, each inverting the other.
 */
package brabenia.wherami.lbs.method;

public class UnitConvertor {
	private static double base = 2;
	private static double logBase = Math.log(base);
	
	public static double dbm2Watt(double db)
	{
		return Math.pow(base, db/10);
	}
	public static double watt2Dbm(double w)
	{
		return 10*Math.log(w)/logBase;
	}

}
