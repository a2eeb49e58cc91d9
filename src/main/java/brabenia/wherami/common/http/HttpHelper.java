/*
 * Performs HTTP and HTTPS GET and POST requests and turns the responses into text, temp files,
 * bitmaps or GIF decoders. Each public fetch method gets a connected HttpURLConnection from
 * sendGetRequest or sendPostRequest, which use getConnection, setConnection and
 * checkResponseValidity. It then reads the body through getInputStream, closes the stream and
 * disconnects in nested finally blocks, and reports any IOException to BugFactory before
 * rethrowing it. Query parameters are appended to the URL as key=value pairs, and map POST
 * parameters are sent as a JSON object. HTTPS works only after initSSLContext has stored the
 * shared static SSLContext.
 */
package brabenia.wherami.common.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import brabenia.rock.bug.BugFactory;
import brabenia.wherami.common.image.GifDecoder;
import brabenia.wherami.common.utils.Global;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper
{
	/**
	 * Receives download progress as bytes received divided by Content-Length; for a gzipped
	 * response the count is of compressed bytes, so the ratio still approaches 1.0.
	 */
	public static interface OnDataBufferChangedListener{
		public void onDataBufferChanged(float ratio);
	}
	
	/**
	 * Shared by all instances; written only under SSLLock in initSSLContext and read in
	 * getConnection, and volatile so a newly built context is visible to other threads.
	 */
	private static volatile SSLContext sslContext;
	private static Object SSLLock=new Object();
	
	/**
	 * Both timeouts are in milliseconds (15 seconds each) and are applied to every connection by
	 * setConnection.
	 */
	private static final int CONNECT_TIMEOUT=15*1000;
	private static final int READ_TIMEOUT=15*1000;
	
	private boolean hostNameVerify=true;
	private boolean requestGZIPEncode=true;
	
	private static final int BUFFER_SIZE=1024;
	
	public HttpHelper()
	{
		this(true, true);
	}
	
	/**
	 * 
	 * @param hostNameVerify If false, host name verification will be turned off
	 * @param requestGZIPEncode If false, GZIP encoding will not be requested
	 */
	public HttpHelper(boolean hostNameVerify, boolean requestGZIPEncode)
	{
		super();
		this.hostNameVerify=hostNameVerify;
		this.requestGZIPEncode=requestGZIPEncode;
	}
	
	/**
	 * Builds a TLS SSLContext around the given key store and publishes it for all later HTTPS
	 * connections. A null key store returns with nothing changed; if init fails, the exception is
	 * printed and any previous context stays in place.
	 */
	public static void initSSLContext(KeyStore keyStore)
	{
		if(keyStore==null)
			return;
		
		Log.v("HttpHelper", "start init ssl context");
		
		TrustManager[] trustManagers=new TrustManager[]{new MyTrustManager(keyStore)};
		
		try{
			// The new context is fully initialised before it is assigned, so readers never see a
			// half-built one.
			synchronized(SSLLock){
				SSLContext context=SSLContext.getInstance("TLS");
				context.init(null, trustManagers, null);
				sslContext=context;
			}
			
			Log.v("HttpHelper", "finish init ssl context");
		}catch(KeyManagementException e){
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses the decoding from the Content-Encoding header without regard to case, so "GZIP" and
	 * "x-gzip" both match. The gzip path wraps the stream in MyGZIPInputStream rather than a plain
	 * GZIPInputStream so saveToFile can read the compressed byte count.
	 */
	public InputStream getInputStream(HttpURLConnection httpURLConnection) throws IOException
	{
		String contentEncoding=httpURLConnection.getContentEncoding();
		boolean isGZipEncoded=false;
		if(contentEncoding!=null && contentEncoding.toLowerCase().contains("gzip")) {
			isGZipEncoded=true;
		}
		
		Log.v("HttpHelper", "start get stream");
		
		InputStream is=null;
		if(isGZipEncoded){
			Log.v("HttpHelper", "get gzipped response");
			is=new MyGZIPInputStream(httpURLConnection.getInputStream());
		}else{
			Log.v("HttpHelper", "get ungzipped response");
			is=httpURLConnection.getInputStream();
		}
		
		return is;
	}
	
	// retrieve the text from the web, should be method of http get
	public String getGetResults(String url, HashMap<String, String> getParams) throws IOException
	{
		// Reads the whole body into a string. The inner finally closes the stream and then
		// disconnects even if closing fails, and the outer catch reports the failure before
		// rethrowing it.
		HttpURLConnection httpURLConnection=null;
		InputStream is=null;
		String text = null;
		
		try {
			try {
				httpURLConnection=sendGetRequest(url, getParams);
				
				is=getInputStream(httpURLConnection);
				
				//read from stream to text
				text = getString(is);
			} finally {
				try{
					if(is!=null)
						is.close();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
				}
			}
		}catch(IOException e){
			BugFactory.report("download_error", Log.getStackTraceString(e));
			throw e;
		}
		
		return text;
	}
	
	// should be method of http post
	public String getPostResults(String url, HashMap<String, String> getParams, HashMap<String, Object> postParams) throws IOException
	{
		// Map parameters become a JSON object body through getQuery; a null map sends no body.
		return getPostResults(url, getParams, getQuery(postParams));
	}
	
	/**
	 * Same flow as getGetResults but through sendPostRequest, with postParams written unchanged as
	 * the request body.
	 */
	public String getPostResults(String url, HashMap<String, String> getParams, String postParams) throws IOException
	{
		HttpURLConnection httpURLConnection = null;
		InputStream is = null;
		String text = null;
		
		try{
			try{
				httpURLConnection=sendPostRequest(url, getParams, postParams);
				is=getInputStream(httpURLConnection);
				//read from stream to text
				text = getString(is);
			} finally {
				try{
					if(is!=null)
						is.close();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
				}
			}
		}catch(IOException e){
			BugFactory.report("download_error", Log.getStackTraceString(e));
			throw e;
		}
		
		return	text;
	}
	
	/**
	 * Copies the stream to os in 1024-byte chunks and reports progress after each chunk. For
	 * example, Content-Length 4096 with 1024 bytes received gives a ratio of 0.25. When
	 * Content-Length is not positive (-1 when the server sends none), no progress is reported.
	 */
	private void saveToFile(InputStream is, long contentLength, OutputStream os, OnDataBufferChangedListener listener) throws IOException
	{
		int fetchedDataLen=0;
		
		byte[] buffer=new byte[BUFFER_SIZE];
		int readLen;
		while((readLen = is.read(buffer))!=-1){
			os.write(buffer,0,readLen);
			
			// progress is measured on the compressed bytes when the response is gzipped
			if(is instanceof MyGZIPInputStream){
				MyGZIPInputStream	gzipInputStream=(MyGZIPInputStream)is;
				// Uses the inflater's running total instead of summing readLen, because readLen
				// counts decompressed bytes and would overshoot a Content-Length that describes
				// compressed data.
				fetchedDataLen=(int)gzipInputStream.getCompressedByteRead();
			}else{
				fetchedDataLen+=readLen;
			}
			
			if(listener!=null && contentLength>0){
				listener.onDataBufferChanged((float)fetchedDataLen/(float)contentLength);
			}
		}
		
		os.flush();
	}
	
	public File getFileByPost(String url, HashMap<String, String> getParams, HashMap<String, Object> postParams, OnDataBufferChangedListener listener) throws IOException
	{
		return getFileByPost(url, getParams, getQuery(postParams), listener);
	}
	
	public File getFileByPost(String url, HashMap<String, String> getParams, String postParams, OnDataBufferChangedListener listener) throws IOException
	{
		return getFile(true, url, getParams, postParams, listener);
	}
	
	public File getFileByGet(String url, HashMap<String, String> getParams, OnDataBufferChangedListener listener) throws IOException
	{
		return getFile(false, url, getParams, (String)null, listener);
	}
	
	public File getFile(boolean isPOST, String url, HashMap<String, String> getParams, HashMap<String, Object> postParams, OnDataBufferChangedListener listener) throws IOException
	{
		return getFile(isPOST, url, getParams, getQuery(postParams), listener);
	}
	
	/**
	 * Streams the response into a new temp file and returns it. The caller owns the file, which is
	 * also marked for deletion when the JVM exits.
	 */
	public File getFile(boolean isPOST, String url, HashMap<String, String> getParams, String postParams, OnDataBufferChangedListener listener) throws IOException
	{
		File file = Global.createTempFile("remote_", ".wherami");
		file.deleteOnExit();
		FileOutputStream fos=null;
		HttpURLConnection httpURLConnection = null;
		InputStream is = null;
		
		try{
			try{
				if(isPOST){
					httpURLConnection = sendPostRequest(url, getParams, postParams);
					is = getInputStream(httpURLConnection);
				}else{
					httpURLConnection = sendGetRequest(url, getParams);
					is = getInputStream(httpURLConnection);
				}
				
				// Read after checkResponseValidity, so the headers are already available; the
				// value is -1 when the server sends no length.
				long contentLength = httpURLConnection.getContentLength();
				fos=new FileOutputStream(file);
				//read from stream to file
				saveToFile(is, contentLength, fos, listener);
			} finally {
				// Closes the file, then the response stream, then the connection, nesting finally
				// blocks so each step runs even if an earlier close throws.
				try {
					if(fos!=null)
						fos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
				finally{
					try{
	    				if(is!=null)
	    					is.close();
	    			}catch(IOException e){
	    				e.printStackTrace();
	    			}
	    			finally{
	    	    		if(httpURLConnection!=null)
	    	    			httpURLConnection.disconnect();
	    			}
				}
			}
		}catch(IOException e){
			// On any IOException the partial file is deleted before reporting, and the report
			// notes whether the deletion worked.
			boolean isDeleted=Global.deleteFiles(file);
			BugFactory.report("download_error", (isDeleted? "Temp file is removed": "Temp file is not able to be removed")+"\n"+Log.getStackTraceString(e));
			throw e;
		}

		return file;
	}
	
	public Bitmap getImageByGet(String url, HashMap<String, String> getParams) throws Exception
	{
		HttpURLConnection httpURLConnection=null;
		InputStream is=null;
		Bitmap bitmap = null;
		
		try{
			try{
				httpURLConnection=sendGetRequest(url, getParams);
				is=getInputStream(httpURLConnection);

				// decodeStream returns null rather than throwing when the bytes are not a
				// decodable image, so callers must check for null.
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				try{
					if(is!=null)
		    			is.close();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
				}
			}
		}catch(IOException e){
			BugFactory.report("download_error", Log.getStackTraceString(e));
			throw e;
		}
		
		return	bitmap;
	}
	
	/**
	 * Same as getImageByGet, except the map parameters are sent as a JSON POST body.
	 */
	public Bitmap getImageByPost(String url, HashMap<String, String> getParams, HashMap<String, Object> postParams) throws IOException
	{
		HttpURLConnection httpURLConnection=null;
		InputStream is=null;
		Bitmap bitmap = null;
		
		try{
			try{
				httpURLConnection = sendPostRequest(url, getParams, postParams);
				is = getInputStream(httpURLConnection);
				
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				try{
					if(is!=null)
		    			is.close();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
				}
			}
		}catch(IOException e){
			BugFactory.report("download_error", Log.getStackTraceString(e));
			throw e;
		}

		return bitmap;
	}
	
	public GifDecoder getGifByGet(String url, HashMap<String, String> getParams) throws IOException
	{
		HttpURLConnection httpURLConnection=null;
		InputStream is=null;
		GifDecoder dec = null;
		
		try{
			try{
				httpURLConnection=sendGetRequest(url, getParams);
				is=getInputStream(httpURLConnection);
				
				dec = new GifDecoder();
				// The decoder is given the Content-Length header value, which is -1 when the
				// header is absent.
				dec.read(is, httpURLConnection.getContentLength());
			} finally {
				try{
					if(is!=null)
		    			is.close();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
				}
			}
		}catch(IOException e){
			BugFactory.report("download_error", Log.getStackTraceString(e));
			throw e;
		}
		
		return	dec;
	}
	
	public GifDecoder getGifByPost(String url, HashMap<String, String> getParams, HashMap<String, Object> postParams) throws IOException
	{
		HttpURLConnection httpURLConnection=null;
		InputStream is=null;
		GifDecoder dec = null;
		
		try{
			try{
				httpURLConnection=sendPostRequest(url, getParams, postParams);
				is=getInputStream(httpURLConnection);
				
				dec = new GifDecoder();
				dec.read(is, httpURLConnection.getContentLength());
			} finally {
				try{
					if(is!=null)
		    			is.close();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
				}
			}
		}catch(IOException e){
			BugFactory.report("download_error", Log.getStackTraceString(e));
			throw e;
		}
		
		return	dec;
	}
	
	/**
	 * Applies the timeouts, redirect following and Accept-Encoding choice. It must run before
	 * connect, because these settings cannot change once the connection is open.
	 */
	private void setConnection(HttpURLConnection httpURLConnection, boolean doOutPut){
		httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
		httpURLConnection.setReadTimeout(READ_TIMEOUT);
		httpURLConnection.setInstanceFollowRedirects(true);
		httpURLConnection.setDoInput(true);
		httpURLConnection.setDoOutput(doOutPut);
		// Setting Accept-Encoding here replaces any value set earlier on the same connection.
		if(requestGZIPEncode){
			httpURLConnection.setRequestProperty("Accept-Encoding", "identity, gzip");
		}else{
			httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
		}
		
		// Only output-enabled connections become POST; if setting the method throws
		// ProtocolException, the exception is printed and the method is not changed.
		if(doOutPut){
			try {
				httpURLConnection.setRequestMethod("POST");
				Log.e("robinpark", "post");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
		}
	}
	
	public HttpURLConnection sendPostRequest(String url, HashMap<String, String> getParams, HashMap<String, Object> postParams) throws IOException
	{
		return sendPostRequest(url, getParams, getQuery(postParams));
	}
	
	/**
	 * @return the connected HttpURLConnection with a valid response code
	 * @throws IOException 
	 */
	public HttpURLConnection sendPostRequest(String url, HashMap<String, String> getParams, String postParams) throws IOException
	{
		// Writes postParams in the platform default charset, then getResponseCode in
		// checkResponseValidity completes the exchange. The writer is closed in finally, which
		// also closes the connection's output stream. On failure the connection is disconnected
		// before rethrowing; on success the caller must disconnect it.
		HttpURLConnection httpURLConnection=null;
		BufferedWriter writer=null;
		
		try{
			httpURLConnection=getConnection(url, getParams, true);
			if(postParams!=null){
				writer = new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream()));
				writer.write(postParams);
				writer.flush();
			}
			
			checkResponseValidity(httpURLConnection);
		}catch(IOException e){
			if(httpURLConnection!=null)
				httpURLConnection.disconnect();
			
			throw e;
		} finally {
			if(writer!=null)
			{
				try{
					writer.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return httpURLConnection;
	}
	
	/**
	 * @return the connected HttpURLConnection with a valid response code
	 */
	public HttpURLConnection sendGetRequest(String url, HashMap<String, String> getParams) throws IOException
	{
		// On failure the connection is disconnected before rethrowing; on success the caller owns
		// it and must disconnect it.
		HttpURLConnection httpURLConnection=null;
		
		try{
			httpURLConnection=getConnection(url, getParams, false);
			checkResponseValidity(httpURLConnection);
		}catch(IOException e){
			if(httpURLConnection!=null)
				httpURLConnection.disconnect();
			
			throw e;
		}
		
		return httpURLConnection;
	}
	
	/**
	 * Accepts only codes 200 through 206. For example, a 304 or 404 throws an IOException with the
	 * message "statusCode:304" or "statusCode:404".
	 */
	private void checkResponseValidity(HttpURLConnection httpURLConnection) throws IOException{
		int statusCode=httpURLConnection.getResponseCode();
		if(statusCode < HttpURLConnection.HTTP_OK || statusCode > HttpURLConnection.HTTP_PARTIAL) {
			throw new IOException("statusCode:" + statusCode);
		}
	}
	
	/**
	 * Rebuilds the URL with the multi-argument URI constructor, which percent-quotes characters
	 * that are illegal in each component, so a path "/a b" becomes "/a%20b". A '%' already present
	 * is also quoted, so parameters are expected unencoded. A URISyntaxException becomes an
	 * IOException with no message.
	 */
	public static URL getEncodedURL(URL url) throws IOException
	{
		
		URI uri=null;
		try {
			uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		} catch (URISyntaxException e) {
			throw new IOException();
		}
		return new URL(uri.toString());
	}
	
	/**
	 * Builds the final URL (parameters appended, then quoted by getEncodedURL), opens and
	 * configures the connection, and connects before returning. Only http and https are accepted;
	 * any other scheme throws IOException.
	 */
	public HttpURLConnection getConnection(String url, HashMap<String, String> getParams, boolean doOutput) throws IOException
	{
		String originalUrl=url;
		url=combineUrlAndParams(url, getParams);
		
		URL u=new URL(url);
		URL rawU=u;
		
		u = getEncodedURL(u);

		Log.d("Jordan", "getConnection: " + originalUrl);
		Log.d("Jordan", "getConnection: " + url);
		Log.d("Jordan", "getConnection: " + rawU);
		Log.d("Jordan", "getConnection: " + u);
		
		HttpURLConnection httpURLConnection=null;
		
		if(u.getProtocol().equals("https")) {
			// Create connection
			HttpsURLConnection httpsURLConnection=(HttpsURLConnection)u.openConnection();
			
			// setConnection below sets Accept-Encoding again, and that later value is the one
			// sent.
			httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");

			// The fast path reads the volatile field without locking; the recheck under the lock
			// throws when initSSLContext has not set a context.
			if(sslContext==null){
				synchronized(SSLLock){
					if(sslContext==null){
						throw new IOException("The https url is not supported because the SSLContext is not set");
					}else{
						httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());	
					}
				}
			}else{
				httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			}
			setConnection(httpsURLConnection, doOutput);
			
			// With verification turned off, any host name is accepted for the server certificate.
			if(hostNameVerify==false){
				httpsURLConnection.setHostnameVerifier(new AllowAllHostnameVerifier());
			}
			
			Log.v("HttpHelper", "start connect");
			
			// A failed connect disconnects before rethrowing, so a half-opened connection is never
			// returned.
			try{
				httpsURLConnection.connect();
			}catch(IOException e){
				httpsURLConnection.disconnect();
				throw e;
			}
			
			httpURLConnection=httpsURLConnection;
		}else if(u.getProtocol().equals("http")) {
			// Create connection
			httpURLConnection=(HttpURLConnection)u.openConnection();
			setConnection(httpURLConnection, doOutput);
	
			try{
				httpURLConnection.connect();
			}catch(IOException e){
				httpURLConnection.disconnect();
				throw e;
			}
		} else {
			throw new IOException("The url is not supported");
		}
		
		return httpURLConnection;
	}
	
	/**
	 * Buffers the whole body in memory and decodes it with the platform default charset, because
	 * new String(byte[], int, int) takes no charset.
	 */
	private String getString(InputStream is) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int readLen;
		
		byte[] buffer=new byte[BUFFER_SIZE];
		while((readLen = is.read(buffer))!=-1)
			baos.write(buffer,0,readLen);
		
		String rtn = new String(baos.toByteArray(),0,baos.size());

		baos.close();
		
		return rtn;
	}
	
	
	/**
	 * Serialises the map into a JSON object string, so {name="x"} gives {"name":"x"}, with keys in
	 * HashMap order. An entry that put rejects is printed and skipped, and a null map gives null
	 * so no body is written.
	 */
	private String getQuery(HashMap<String, Object> params)
	{
		if(params==null){
			return null;
		}
		
		JSONObject jObject = new JSONObject();
		
		for(Map.Entry<String, Object> e:params.entrySet()){
			try {
				jObject.put(e.getKey(), e.getValue());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return jObject.toString();
	}
	
	public static String combineUrlAndParams(String url, HashMap<String, String> getParams){
		if(getParams!=null){
			Object key;
			Object value;
			boolean isFirstTime = true;
			for(Map.Entry<String, String> e:getParams.entrySet()){
				key = e.getKey();
				value = e.getValue();
				
				if(isFirstTime){
					url += url.contains("?") ? "&" : "?";
					isFirstTime = false;
				}else{
					url += "&";
				}
				url += key.toString() +"=" + value.toString();
			}
		}
		return url;
	}
	
}
