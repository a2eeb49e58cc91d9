/*
 * Holds process-wide static state: site configurations, the user's known locations, the selected
 * site, and a bitmap cache keyed by a string and an id. onCreate records the first-open time once,
 * sets up the data directory, and prepares the request layer with an SSL context built from a
 * keystore bundled in assets. It then registers how ImageLoader fetches remote images. initconfig
 * and initDB are public and not called from onCreate, so initconfig must run first for initDB to
 * create one database config per loaded site.
 */
package brabenia.wherami.application;

import android.graphics.Bitmap;
import android.util.Log;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.PostURL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.common.application.BaseApplication;
import brabenia.wherami.common.http.HttpHelper;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.dataapi.db.DBConfig;
import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.DataPath;
import brabenia.wherami.dataapi.utils.PreferenceUtils;

public class WheramiApplication extends BaseApplication{
	public static List<SiteConfig> sites = new ArrayList<SiteConfig>();
	public static List<UserLocation> userLocations = new ArrayList<UserLocation>();
	private static SiteConfig currentSite = null;
	public static boolean mainActivityStarted = false;
	/**
	 * Filled by SelectLocationActivity with a multi-hit search result just before it starts
	 * SearchResultActivity.
	 */
	public List<Facility> tempFacilityList;
	
	@Override
	public void onCreate() {
		Log.v("WheramiApplicationLife", "onCreate");
		super.onCreate();
		// The -1 sentinel means no time is stored yet, so only the first launch writes it and
		// later launches keep it.
		if(PreferenceUtils.getLongValue(this, PreferenceUtils.FIRST_OPEN_TIME, -1L) == -1L)PreferenceUtils.saveLongValue(this, PreferenceUtils.FIRST_OPEN_TIME, System.currentTimeMillis());
		//initializing DataPath utility to initialize data saving path.
		DataPath.initAppDirectory(getApplicationContext());
		initHttpRequest();
		initImageLoader();
	}

	/**
	 * Returns "ip:port", e.g. ip "h" and port 8080 give "h:8080"; null until changeSite sets a
	 * site.
	 */
	public static String getHostPort(){
		if (currentSite == null)
			return null;
		return (currentSite.ip + ":" + currentSite.port);
	}
	
	public static void changeSite(SiteConfig site){
		currentSite = site;
	}
	
	/**
	 * Reads sites.json from the app's private files; on an IOException the error is printed and
	 * sites keeps its previous value.
	 */
	public void initconfig() {

		try {
				InputStream stream = getContext().openFileInput("sites.json");
				try {
					sites =SiteConfig.parseFromJSON(stream);
				} finally {
					stream.close();
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static SiteConfig getCurrentSite() {
		return currentSite;
	}

	/**
	 * The keystore is loaded as BKS and handed to HttpHelper. If any step throws, the exception is
	 * printed and initSSLContext is not reached. The stream is closed in the finally block either
	 * way.
	 */
	public void initHttpRequest() {
		RequestFacade.init(this);
		InputStream in = null;
		try {
			in = getAssets().open("myKeystore.bks");
			KeyStore localKeyStore = KeyStore.getInstance("BKS");
			String pass = "KEYSTORE_PASSWORD";
			char[] passphrase = pass.toCharArray();  
			localKeyStore.load(in, passphrase);
			HttpHelper.initSSLContext(localKeyStore);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		
	}

	/**
	 * Maps each site key to a DBConfig at that site's database path; a repeated key keeps only the
	 * last site's config.
	 */
	public void initDB() {
		if(sites == null)
			return;
		HashMap<String, DBConfig> configs = new HashMap<String, DBConfig>();
		for (SiteConfig config : sites) {
			DBConfig dbconfig = new DBConfig(DataPath.getDBPath(config), config.key);
			configs.put(config.key, dbconfig);
		}
		DBFacade.init(this, configs);
	}

	private void initImageLoader() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Remote images are fetched with GET or POST depending on the location type; any other
		// type throws IllegalArgumentException.
		imageLoader.setOnGetRemoteImageListener(new ImageLoader.OnGetRemoteImageListener() {
			
			@Override
			public File onGetRemoteImage(BitmapInfo bitmapInfo) throws IOException {
				File file = null;
				HttpHelper httpHelper = new HttpHelper();
				
				if (bitmapInfo.location instanceof GetURL) {
					GetURL location = (GetURL) bitmapInfo.location;
					file = httpHelper.getFileByGet(location.url, location.getParams, null);
				} else if (bitmapInfo.location instanceof PostURL) {
					PostURL location = (PostURL) bitmapInfo.location;
					file = httpHelper.getFileByPost(location.url, location.getParams, location.postBody, null);
				} else
					throw new IllegalArgumentException("Location not a valid type");
			    
				return file;
			}
		});
	}
	
	/**
	 * A two-level cache, from key to id to bitmap.
	 */
	private static HashMap<String, HashMap<Integer,Bitmap>> icons = new HashMap<String, HashMap<Integer,Bitmap>>();
	public static Bitmap getIcon(String key,int id){
		Bitmap bitmap = null;
		
		try {
			// An unknown key makes icons.get(key) null; the resulting NullPointerException is
			// caught and null returned. An unknown id also yields null.
			bitmap = icons.get(key).get(id);
		} catch (NullPointerException e) {
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Creates the inner map on first use of a key; adding the same key and id again replaces the
	 * bitmap.
	 */
	public static void addIcon(String key,int id,Bitmap bitmap){
		HashMap<Integer, Bitmap> map = icons.get(key);
		
		if (map == null) {
			map = new HashMap<Integer, Bitmap>();
			icons.put(key, map);
		}
		
		map.put(id, bitmap);		
	}

	/**
	 * Returns the first site with a matching id, or null.
	 */
	public static SiteConfig getSite(int id) {
		for (SiteConfig config : sites) {
			if(config.id == id)
				return config;
		}
		return null;
	}
	/**
	 * Scans sites in order and returns the area from the first building that holds the id, or null
	 * if none does.
	 */
	public static Area getAreaById(int id) {
		for(int i =0;i<sites.size();i++){
			Building building = sites.get(i).getBuildingByAreaId(id);
			if(building != null)
				return building.getArea(id);
		}
		return null;
	}
	public static Building getBuildingByAreaId(int id) {
		for(int i =0;i<sites.size();i++){
			Building building = sites.get(i).getBuildingByAreaId(id);
			if(building != null)
				return building;
		}
		return null;
	}
	
	/**
	 * getIP and getPort read the current site directly, so changeSite must have set a site first.
	 */
	public static String getIP(){
		return currentSite.ip;
	}
	public static int getPort(){
		return currentSite.port;
	}
}
