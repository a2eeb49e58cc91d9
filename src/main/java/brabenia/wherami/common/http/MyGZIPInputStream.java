/*
 * Gzip stream that exposes its Inflater; getCompressedByteRead returns the compressed input bytes
 * consumed so far, which saveToFile in HttpHelper uses for progress.
 */
package brabenia.wherami.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public class MyGZIPInputStream extends GZIPInputStream
{
	public MyGZIPInputStream(InputStream in) throws IOException	{
		super(in);
	}

	MyGZIPInputStream(InputStream in, int size) throws IOException {
		super(in, size);
	}

	public Inflater getInflater()
	{
		return	inf;
	}

	public long getCompressedByteRead()
	{
		return	inf.getBytesRead();
	}
}
