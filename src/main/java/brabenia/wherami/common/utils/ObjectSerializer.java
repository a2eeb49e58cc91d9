/*
 * Turns a Serializable into a string and back, using Java serialization plus an encoding of two
 * letters per byte. Serializing null gives "", and deserializing "" or null gives null.
 */
package brabenia.wherami.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException
	{
		if (obj == null) {
			return "";
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
			return encodeBytes(baos.toByteArray());
		}
		catch (Exception e)
		{
			// Any failure is rethrown as an IOException that carries only the original message.
			throw new IOException("Serialization error: " + e.getMessage());
		}
	}

	public static Object deserialize(String str) throws IOException
	{
		if (str == null || str.length() == 0) {
			return null;
		}
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes(str));
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (Exception e)
		{
			throw new IOException("De-serialization error: " + e.getMessage());
		}
	}

	public static String encodeBytes(byte[] bytes) 
	{
		StringBuffer strBuf = new StringBuffer();

		for (int i = 0; i < bytes.length; i++)
		{
			// Writes the high nibble, then the low nibble, each offset from 'a', so every char is
			// between 'a' and 'p'. The byte 0x3C becomes "dm".
			strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
			strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
		}

		return strBuf.toString();
	}

	public static byte[] decodeBytes(String str)
	{
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2)
		{
			char c = str.charAt(i);
			bytes[i / 2] = (byte) ((c - 'a') << 4);
			c = str.charAt(i + 1);
			bytes[i / 2] += (c - 'a');
		}
		return bytes;
	}
}
