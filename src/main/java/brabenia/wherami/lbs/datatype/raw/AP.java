/*
 * Pairs a short level with a short key set at construction.
 */
package brabenia.wherami.lbs.datatype.raw;

public class AP{
	public AP(short bSSID) {
		BSSID = bSSID;
	}
	public short level;
	public short BSSID;
}
