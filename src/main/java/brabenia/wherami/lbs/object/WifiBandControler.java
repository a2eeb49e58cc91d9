/*
 * Reads and sets the Wi‑Fi frequency band by invoking WifiManager methods through
 * Tool.reflectObjectMethod, using the codes BAND_AUTO 0, BAND_5G_ONLY 1 and BAND_2G_ONLY 2; the
 * setters act only when dual-band support is reported.
 */
package brabenia.wherami.lbs.object;

import android.net.wifi.WifiManager;

import brabenia.wherami.lbs.utils.ReflectedMethod;
import brabenia.wherami.lbs.utils.Tool;

public class WifiBandControler {
	private final WifiManager mWifiManager;
	
	private static final int BAND_5G_ONLY = 1;
	private static final int BAND_AUTO = 0;
	private static final int BAND_2G_ONLY = 2;
	
	public WifiBandControler(WifiManager wifiManager) {
		mWifiManager = wifiManager;
	}
	
	public void setBand2GOnly(){
		// A null from isDualBandSupported throws NullPointerException on unboxing here, since
		// nothing catches it.
		if(isDualBandSupported())
			setBand(BAND_2G_ONLY);
	}
	
	public void setBandAuto(){
		if(isDualBandSupported())
			setBand(BAND_AUTO);
	}
	
	public boolean isBand2GOnly(){
		try{
			// Parsed as (supported && band != 2G) ? false : true, so it is true unless dual-band
			// is supported and the band differs; any exception, including a null unboxing, also
			// yields true.
			return isDualBandSupported() && getBand() != BAND_2G_ONLY ? false : true;
		}catch(Exception e){
			e.printStackTrace();
			return true;
		}
	}

	public Boolean isDualBandSupported(){
		return (Boolean) Tool.reflectObjectMethod(
				mWifiManager,
				ReflectedMethod.IS_DUAL_BAND_SUPPORTED);
	}
	
	private void setBand(int band){
		Tool.reflectObjectMethod(
				mWifiManager,
				ReflectedMethod.SET_FREQUENCY_BAND,
				band,
				true);
	}
	
	public Integer getBand(){
		return (Integer) Tool.reflectObjectMethod(
				mWifiManager,
				ReflectedMethod.GET_FREQUENCY_BAND);
	}
}
