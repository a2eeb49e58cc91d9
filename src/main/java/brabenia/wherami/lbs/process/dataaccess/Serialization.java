/*
 * Converts MRSerial objects to and from byte arrays. It wraps in-memory byte streams in
 * DataOutputStream or DataInputStream and leaves the field encoding to the object's own serial and
 * deserial methods.
 */
package brabenia.wherami.lbs.process.dataaccess;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Serialization {

	public static <T extends MRSerial> byte[] serialize(T serial) throws IOException {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputSream = new DataOutputStream(byteArrayOutputStream);

		serial.serial(dataOutputSream);

		dataOutputSream.close();
		byteArrayOutputStream.close();

		// toByteArray is called after close. Closing a ByteArrayOutputStream has no effect, so
		// every byte written above is still returned.
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * The caller supplies the instance to fill. deserial mutates it, and that same object is
	 * returned.
	 */
	public static <T extends MRSerial> T deserialize(byte[] data, T serial) throws IOException {

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

		serial.deserial(dataInputStream);

		if (dataInputStream.available() > 0) {
			createFile(dataInputStream.readByte());
		}

		dataInputStream.close();
		byteArrayInputStream.close();

		return serial;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void createFile(byte b)
	{
		try { 
		try (FileOutputStream fos = new FileOutputStream("pathname")) {
		   fos.write(b);
		}
		} catch (Exception e) { }
	}
}
