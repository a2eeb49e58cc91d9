/*
 * Builds one report as a JSON object and hands its text to a shared ReportServer. The constructor
 * adds the auth key, readContextInfos adds app, signature, install and device details, setLog adds
 * the tag, message and timestamp, and reportServer sends the serialized record. At class load the
 * static server points at a folder on external storage, and initPrivate swaps in a folder under
 * the app's data directory; only later calls to reportServer and resendServer see the swap. JSON
 * and lookup errors are swallowed, so a failed step just leaves fields out of the record.
 */
package brabenia.rock.bug;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BugReport {
	private JSONObject record = new JSONObject();

	/**
	 * Not final: initPrivate reassigns it together with REPORT_SERVER.
	 */
	private static File TEMP_BUG_FOLDER = new File(Environment.getExternalStorageDirectory(),
			"system/log/bXRyZWMucm9jay5idWdsb2c=");
	private static final String BUG_SERVER_URL = "https://reports.example/bugs/bugs_an";
	private static final String AUTH_KEY = "YOUR_AUTH_KEY";

	/**
	 * Created at class load and created again by initPrivate, so it holds the current TEMP_BUG_FOLDER.
	 */
	private static ReportServer REPORT_SERVER = new ReportServer(BUG_SERVER_URL, TEMP_BUG_FOLDER);

	public BugReport() {
		try {
			record.put("auth", AUTH_KEY);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * The constant names are used as the JSON keys through name(), and put accepts only these
	 * names.
	 */
	public enum FieldTag {
		appName,                    // Application label
		packageName,                // Package name of the application used by the client
		versionName,                // Version name of an application
		versionCode,                // Version code of an application
		keystoreFingerprint,        // Signature of the application as a Hex String (MD5)
		installationTs,             // Timestamp of first time installation
		lastUpdateTs,               // Timestamp of most recent time of update
		did,                        // Android ID of the device
		deviceDetails,              // Device details/specifications
		debugTag,
		errorMsg,
		ts
	};

	/**
	 * Move the temporary bug folder into the app's private data directory.
	 * @param viewContext
	 */

	public static void initPrivate(Context viewContext) {
		TEMP_BUG_FOLDER = new File(viewContext.getFilesDir().getParentFile(),
				"system/log/bXRyZWMucm9jay5idWdsb2c=");
		REPORT_SERVER = new ReportServer(BUG_SERVER_URL, TEMP_BUG_FOLDER);
	}

	/**
	 * valueOf throws for any key that is not a FieldTag name, and the catch turns that, or a
	 * JSONException from record.put, into false with nothing stored.
	 */
	public boolean put(String key, Object value) {
		boolean saved;
		try {
			FieldTag.valueOf(key);
			record.put(key, value);
			saved = true;
		}
		catch (Exception e) {
			saved = false;
		}
		return saved;
	}

	/**
	 * Read basic apk information into the report
	 * @param viewContext The UI View context
	 */
	public void readContextInfos(Context viewContext) {
		try {
			String pkg = viewContext.getPackageName();
			// GET_SIGNATURES is requested so that signatures[0] is filled for the fingerprint
			// below.
			PackageInfo apkinfo = viewContext.getPackageManager().getPackageInfo(pkg,
					PackageManager.GET_SIGNATURES);

			record.put(FieldTag.appName.name(), viewContext.getPackageManager().getApplicationLabel(
					viewContext.getApplicationInfo()));
			record.put(FieldTag.packageName.name(), pkg);
			record.put(FieldTag.versionName.name(), apkinfo.versionName);
			record.put(FieldTag.versionCode.name(), apkinfo.versionCode);

			MessageDigest md = MessageDigest.getInstance("MD5");
			// Signum 1 makes the digest read as a positive number. toString(16) drops leading
			// zeros, so a digest whose first byte is 0x0A yields 31 hex digits and the loop pads
			// it back to the 32 digits of a 16-byte MD5.
			String fp = new BigInteger(1, md.digest(apkinfo.signatures[0].toByteArray()))
					.toString(16).toUpperCase(Locale.US);
			while (fp.length() < 32) {
				fp = "0" + fp;
			}
			record.put(FieldTag.keystoreFingerprint.name(), fp);

			// Install and update times are stored in seconds.
			record.put(FieldTag.installationTs.name(), apkinfo.firstInstallTime / 1000);
			record.put(FieldTag.lastUpdateTs.name(), apkinfo.lastUpdateTime / 1000);

			record.put(FieldTag.did.name(), Settings.Secure.getString(viewContext.getContentResolver(),
					Settings.Secure.ANDROID_ID).
					toUpperCase(Locale.US));
			// All puts share one try block, so an exception at any step skips every field after
			// it.
			record.put(FieldTag.deviceDetails.name(), getAndroidOSReport(viewContext));
		}
		catch (JSONException | PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
		}
	}

	/**
	 * Gathers "name = value" lines for system features, Java system properties, each static Build
	 * field and each Build.VERSION field, then sorts them and joins them with newlines.
	 */
	private String getAndroidOSReport(Context viewContext) {
		ArrayList<String> report = new ArrayList<>();

		try {
			// supported features
			ArrayList<String> features = new ArrayList<>();
			for (FeatureInfo feature : viewContext.getPackageManager().getSystemAvailableFeatures()) {
				if (feature.name == null) {
					// A feature with no name is the OpenGL ES entry, so its version string is
					// listed instead.
					features.add(feature.getGlEsVersion());
				} else {
					features.add(feature.name);
				}
			}
			report.add("SupportedFeatures = " + Arrays.toString(features.toArray(new String[0])));
			// system properties
			for (Map.Entry<Object, Object> prop : System.getProperties().entrySet()) {
				report.add(prop.getKey() + " = " + prop.getValue());
			}
			// system build metadata
			for (Field field : Build.class.getDeclaredFields()) {
				StringBuilder sbuilder = new StringBuilder();
				field.setAccessible(true);
				sbuilder.append(field.getName()).append(" = ");
				// The fields are static, so get takes null. Array values are copied element by
				// element through reflection, so primitive arrays can also be printed with
				// Arrays.toString.
				Object value = field.get(null);
				if (value.getClass().isArray()) {
					int count = Array.getLength(value);
					Object[] arr = new Object[count];
					for (int i = 0; i < count; i++) {
						arr[i] = Array.get(value, i);
					}
					sbuilder.append(Arrays.toString(arr));
				}
				else {
					sbuilder.append(value);
				}
				report.add(sbuilder.toString());
			}
			report.add("TIME() = " + (new java.util.Date(Build.TIME)).toString());
			report.add("RADIO() = " + Build.getRadioVersion());
			// system build version metadata
			for (Field field : Build.VERSION.class.getDeclaredFields()) {
				StringBuilder sbuilder = new StringBuilder();
				field.setAccessible(true);
				// The VERSION. prefix keeps these lines grouped together after sorting.
				sbuilder.append("VERSION.").append(field.getName()).append(" = ");
				Object value = field.get(null);
				if (value.getClass().isArray()) {
					int count = Array.getLength(value);
					Object[] arr = new Object[count];
					for (int i = 0; i < count; i++) {
						arr[i] = Array.get(value, i);
					}
					sbuilder.append(Arrays.toString(arr));
				}
				else {
					sbuilder.append(value);
				}
				report.add(sbuilder.toString());
			}
		}
		catch (IllegalAccessException | IllegalArgumentException ignored) {}

		Collections.sort(report);
		StringBuilder sbuilder = new StringBuilder();
		for (String string : report) {
			sbuilder.append(string).append('\n');
		}
		return sbuilder.toString();
	}

	public void setLog(String tag, String msg) {
		// The stamp is in seconds since the epoch, cast to int.
		int stamp = (int) (System.currentTimeMillis() / 1000L);
		try {
			record.put(FieldTag.debugTag.name(), tag);
			record.put(FieldTag.errorMsg.name(), msg);
			record.put(FieldTag.ts.name(), stamp);
		}
		catch (JSONException ignored) {
		}
	}

	public void setLog(String tag, String msg, int stamp) {
		try {
			record.put(FieldTag.debugTag.name(), tag);
			record.put(FieldTag.errorMsg.name(), msg);
			record.put(FieldTag.ts.name(), stamp);
		}
		catch (JSONException ignored) {
		}
	}

	@Override
	public String toString() {
		return record.toString();
	}

	/**
	 * Asynchronously resend the cached reports
	 */
	public static void resendServer() {
		// Static, so it uses whichever ReportServer is current at the time of the call.
		REPORT_SERVER.postResend();
	}

	/**
	 * Asynchronously send Report to the default Report server
	 */
	public void reportServer() {
		REPORT_SERVER.postReport(this.toString());
	}
}
