/*
 * Sends report JSON to one fixed HTTPS URL by POST, doing the work on a shared cached thread pool.
 * postReport calls save and then schedules resend. resend reads each file in the temp folder,
 * checks its start and end markers, sends the text between them, and deletes the file only when
 * the server accepts it. resend is synchronized per instance, so two resend tasks on the same
 * ReportServer never walk the folder at the same time.
 */
package brabenia.rock.bug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class ReportServer {
	/**
	 * A saved file counts as a report only if it starts with this text and ends with CHECK_TAIL;
	 * other files are left in the folder.
	 */
	private static final String CHECK_HEADER = "bWVzc2FnZSBzdGFydA==";
	private static final String CHECK_TAIL = "bWVzc2FnZSBmaW5pc2g=";
	// TLS with the platform's default certificate and host name checks
	private static SSLContext mSSLContext;
	private static HostnameVerifier mHostnameVerifier;
	static {
		try {
			mSSLContext = SSLContext.getInstance("TLS");
			// Null key managers and trust managers give the platform defaults.
			mSSLContext.init(null, null, new SecureRandom());

			mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}
		catch (NoSuchAlgorithmException | KeyManagementException ignored) {}
	}

	/**
	 * Creates threads as tasks arrive and reuses idle ones, so several resend tasks can be queued
	 * at once.
	 */
	private static final Executor EXECUTOR = Executors.newCachedThreadPool();

	private final String mServerUrl;
	private final File mTempFolder;

	public ReportServer(String serverUrl, File tempFolder) {
		mServerUrl = serverUrl;
		mTempFolder = tempFolder;
	}

	/**
	 * asynchronously post Resend task
	 */
	public void postResend() {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				resend();
			}
		});
	}

	/**
	 * save the report(in JsonStr) and asynchronously trigger
	 * a check-and-try-resend of the saved reports
	 * @param jsonStr
	 * the Json object string is to be sent
	 */
	public void postReport(String jsonStr) {
		save(jsonStr);
		postResend();
	}

	private synchronized void resend() {
		if (mTempFolder.isDirectory()) {
			for (File log : mTempFolder.listFiles()) {
				if (log.isFile()) {
					// cannot be deleted unless server confirms to be saved
					try {
						String blockStr = getString(new FileInputStream(log));
						// The && order means send is called only when both markers are present.
						// For a file made of CHECK_HEADER, then J, then CHECK_TAIL, the substring
						// cuts off each marker's length and sends exactly J.
						if (blockStr.startsWith(CHECK_HEADER) && blockStr.endsWith(CHECK_TAIL)
								&& send(blockStr.substring(CHECK_HEADER.length(),
								blockStr.length() - CHECK_TAIL.length()))) {
							log.delete();
						}
					} catch (Exception ignored) {}
				}
			}
		}
	}

	/**
	 * Returns true only when the HTTP reason phrase is exactly "OK" and the body is non-empty. Any
	 * exception, including a null SSL context, gives false.
	 */
	public boolean send(String jsonStr) {
		boolean sent = false;
		HttpsURLConnection hc = null;
		try {
			hc = (HttpsURLConnection) (new java.net.URL(mServerUrl)).openConnection();

			hc.setSSLSocketFactory(mSSLContext.getSocketFactory());
			hc.setHostnameVerifier(mHostnameVerifier);
			hc.setRequestMethod("POST");
			hc.setDoOutput(true);
			hc.getOutputStream().write(jsonStr.getBytes("UTF-8"));
			hc.getOutputStream().close();

			boolean accepted = false;
			if (hc.getResponseMessage().contentEquals("OK")) {
				String result = getString(hc.getInputStream());
				accepted = result.length() > 0;
			}
			hc.getInputStream().close();
			sent = accepted;

		} catch (Exception ignored) {
		} finally {
			if (hc != null) {
				hc.disconnect();
			}
		}

		return sent;
	}

	/**
	 * Reads 1024-byte chunks and decodes each one as UTF-8 on its own, and always closes the
	 * stream.
	 */
	private String getString(InputStream in) throws UnsupportedEncodingException, IOException {
		try {
			StringBuilder builder = new StringBuilder();
			int available;
			byte[] bytes = new byte[1024];
			while ((available = in.read(bytes)) > 0) {
				builder.append(new String(bytes, 0, available, "UTF-8"));
			}
			return builder.toString();
		}
		finally {
			in.close();
		}
	}

	public void save(String jsonStr) {

	}
}
