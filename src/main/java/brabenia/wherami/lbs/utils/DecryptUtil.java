/*
 * Java bindings to native string and file routines. The static block loads the native library when
 * the class is first initialized.
 */
package brabenia.wherami.lbs.utils;

public class DecryptUtil {
	static {
		System.loadLibrary("decryptlib");
	}

	public static native String encryptString(String input, int sub);

	public static native String decryptString(String input, int sub);

	public static native String readFile(String filePath);

	public static native byte[] readFileToByte(String filePath);
}
