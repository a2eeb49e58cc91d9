/*
 * Checks whether the server lists a newer app version than the installed one. isNeedToUpdate reads
 * the site_id manifest meta-data into the static siteId, fetches that site's version file, cuts
 * out the text between the version tags and compares it with the package versionName.
 * getDownloadLink uses the same siteId, so it only points at the right site after isNeedToUpdate
 * has read it. The network call blocks the calling thread.
 */
package brabenia.wherami.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import brabenia.wherami.lbs.utils.Log;

public class APKVersionCheck {
	
    /**
     * Shared by both URL formats; it stays null until isNeedToUpdate runs, and String.format then
     * writes it as "null".
     */
    private static String siteId;
    
	public static String getDownloadLink() {
		return String.format(urlDownloadFormat, siteId);
	}
	
	private final static String urlGetVersionFormat = "http://download.vendor.example/redirect/%s/wherami.ver";
	private final static String urlDownloadFormat = "http://download.vendor.example/redirect/%s/download.html";
	
	private final static String[] versionHeaders = new String[]{"<ver>", "</ver>"};
	
    public static boolean isNeedToUpdate(Context context){
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            siteId =  (String)appInfo.metaData.get("site_id");

            String server_version = getVersionFromServer();
            if(server_version == null)
            	return false;
            
            String app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.d("version_check", app_version + " --> " + server_version + " | " + compareVersion(server_version, app_version));
            // True only when the server version is strictly greater: server "2.0" against app
            // "1.9.3" gives 1. Any exception, such as missing meta-data, a failed request or a
            // non-numeric part, falls to the catch and yields false.
            return (compareVersion(server_version, app_version) > 0 ? true : false);
        } catch (Exception e ) {
        }
    	return false;
    }
    
    /**
     * Compares dot-separated integer parts left to right, a missing part counting as 0. "1.10" vs
     * "1.9" gives 1, since 10 > 9. "1.2" vs "1.2.1" gives -1, and "1.2" vs "1.2.0" gives 0. A
     * non-numeric part throws NumberFormatException.
     */
    private static int compareVersion(String version1, String version2) throws Exception {
    	String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        
        for(int i=0;i<vals1.length || i<vals2.length;++i) {
        	int val1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
        	int val2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;
        	if(val1 > val2)
	        	return 1;
	        else if(val1 < val2)
	        	return -1;
        }
        return 0;
    }
    
	private static String getVersionFromServer() {
		HttpURLConnection urlConnection = null;
	    try {
			URL url = new URL(String.format(urlGetVersionFormat, siteId));
	        urlConnection = (HttpURLConnection) url.openConnection();
	        if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            String content =  parse(urlConnection.getInputStream());
	            
            	// Uses the first opening and the first closing tag, so "<ver>1.4.2</ver>" yields
            	// "1.4.2". The text is not trimmed, so surrounding spaces reach compareVersion,
            	// where Integer.parseInt throws on them.
            	int[] indices = new int[]{content.indexOf(versionHeaders[0]), content.indexOf(versionHeaders[1])};
            	if(indices[0] >= 0 && indices[1] >= 0) {
            		//well-formed
            		return content.substring(indices[0] + versionHeaders[0].length(), indices[1]);
            	}
	        }
	    } catch (Exception ex) {
	    	
	    } finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	    return null;
	}
	
    private static String parse(InputStream in) throws IOException{
        try {
        	StringBuilder sb = new StringBuilder();
        	byte[] buffer = new byte[1024];
        	int length;
        	// Reads until read returns -1 and decodes each chunk with the platform default
        	// charset; the finally closes the stream even when a read fails.
        	while((length = in.read(buffer)) >= 0) {
        		String newItem = new String(buffer, 0, length);
        		sb.append(newItem);
        	}
        	return sb.toString();
        } finally{
            in.close();
        }
        
    }
}
