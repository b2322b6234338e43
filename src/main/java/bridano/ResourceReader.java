/*
 * Reads a bundled resource through the class's resource lookup behind ByteReader. open returns -1
 * when the resource is missing, read returns -1 before a successful open or on error, and close is
 * harmless even if open failed.
 */
package bridano;

import java.io.InputStream;

final class ResourceReader implements ByteReader
{
	private InputStream stream;

	public ResourceReader ()
	{
	}

	public final int open (String file)
	{
		try
		{
			stream = getClass ().getResourceAsStream (file);
			if (stream == null)
			{
				return -1;
			}
		}
		catch (Throwable ex)
		{
			return -1;
		}

		return 0;
	}

	public final void close ()
	{
		try
		{
			if (stream != null)
			{
				stream.close ();
			}
		}
		catch (Throwable ex)
		{
		}
	}

	public final int read (byte[] data, int offset, int length)
	{
		try
		{
			if (stream == null)
			{
				return -1;
			}

			return stream.read (data, offset, length);
		}
		catch (Throwable ex)
		{
			return -1;
		}
	}
}
