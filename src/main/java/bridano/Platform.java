package bridano;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class Platform
{
	public static void exitApp()
	{
		Settings.midlet.notifyDestroyed ();
	}

	public static String getSeparator ()
	{
		return "/"; //$NON-NLS-1$
	}

	public static int listRoots (ItemList items)
	{
		try
		{
			// Items are cleared first, so -1 may leave the list empty or partly filled; 0 means
			// every root was appended.
			items.removeAllElements ();

			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots != null && roots.hasMoreElements()) {
				items.addElement ((String) roots.nextElement());
			}
		}
		catch (Throwable ex)
		{
			return -1;
		}

		return 0;
	}

	public static int listDirectory (String path, ItemList items)
	{
		FileConnection directory = null;
		try
		{
			// Returns 0 after appending every child name and -1 on any failure, closing the
			// connection in both cases.
			items.removeAllElements ();

			directory =
				(FileConnection) Connector.open ("file:///" + path); //$NON-NLS-1$
			Enumeration children = directory.list ();
			while (children != null && children.hasMoreElements ())
			{
				items.addElement ((String) children.nextElement ());
			}
			// If list() throws, the catch below closes the connection.
			directory.close ();
		}
		catch (Throwable ex)
		{
			// The close here is itself guarded, so a failure while closing still yields -1.
			try { directory.close (); } catch (Throwable e) { }
			return -1;
		}

		return 0;
	}

	public static int fileSize (String fullPath)
	{
		int size = -1;
		FileConnection file = null;

		try
		{
			file =
				(FileConnection) Connector.open ("file:///" + fullPath); //$NON-NLS-1$
			// Narrowing the long size to int wraps values above Integer.MAX_VALUE.
			size = (int) file.fileSize ();
			file.close ();
		}
		catch (Throwable ex)
		{
			try { file.close (); } catch (Throwable e) { }
			return -1;
		}

		return size;
	}

	public static Thread currentThread ()
	{
		return Thread.currentThread ();
	}

	public static long now ()
	{
		return System.currentTimeMillis ();
	}

	public static void hideDisplay ()
	{
		Settings.displayManager.display.setCurrent (null);
	}

	public static void restoreDisplay ()
	{
		Settings.displayManager.display.setCurrent (Settings.displayManager.current ());
	}

	public static void openUrl (String url)
	{
		try
		{
			String lowerUrl = url.toLowerCase();
			if (!lowerUrl.startsWith("http") && !lowerUrl.startsWith("file")) { //$NON-NLS-1$ //$NON-NLS-2$
				url = "http://" + url; //$NON-NLS-1$
			}
			Settings.midlet.platformRequest (url);
		}
		catch (Throwable ex)
		{
		}
	}

	public static String getPlatform ()
	{
		return getProperty ("microedition.platform"); //$NON-NLS-1$
	}

	public static int getPlatformCode()
	{
		// Checks run in a fixed order and the first match wins, so a string matching two tests
		// gets the earlier code. Class probes only run after the string tests before them fail,
		// and -1 means nothing matched. The property tests rely on getProperty returning "" rather
		// than null.
		String platform = getProperty("microedition.platform").toLowerCase(); //$NON-NLS-1$

		if (platform.startsWith("vs")) //$NON-NLS-1$
		{
			return 11;
		}

		if (platform.startsWith("rim wireless"))
		{
			return 10;
		}

		if (platform.indexOf("sagem") != -1) //$NON-NLS-1$
		{
			return 12;
		}

		if (platform.indexOf("nokia") != -1 || //$NON-NLS-1$
			platform.equals("siemens_sx1") || //$NON-NLS-1$
			platform.equals("sendo x") || //$NON-NLS-1$
			platform.equals("panasonic x700") //$NON-NLS-1$
		)
		{
			return 0;
		}

		if (platform.indexOf("palm") != -1) //$NON-NLS-1$
		{
			return 7;
		}

		if (platform.indexOf("intent jte") != -1) //$NON-NLS-1$
		{
			return 14;
		}

		if (hasClass("com.siemens.mp.lcdui.Image")) //$NON-NLS-1$
		{
			return 2;
		}

		if (platform.indexOf("sonyericsson") != -1 || //$NON-NLS-1$
			platform.equals("symbian os") || //$NON-NLS-1$
			hasClass("com.sonyericsson.IMEI") || //$NON-NLS-1$
			hasClass("com.sonyericsson.imei")) //$NON-NLS-1$
		{
			return 3;
		}

		if (hasClass("com.motorola.phonebook.PhoneBookRecord") || //$NON-NLS-1$
			hasClass("com.motorola.Dialer") || //$NON-NLS-1$
			hasClass("com.motorola.phone.Dialer") || //$NON-NLS-1$
			hasClass("com.motorola.graphics.j3d.Light") || //$NON-NLS-1$
			hasClass("com.motorola.lwt.ComponentScreen") || //$NON-NLS-1$
			hasClass("com.motorola.game.GameScreen") || //$NON-NLS-1$
			hasClass("com.motorola.funlight.FunLight") || //$NON-NLS-1$
			hasClass("com.motorola.multimedia.Lighting") || //$NON-NLS-1$
			hasClass("com.motorola.io.ConnectorEvent") || //$NON-NLS-1$
			hasClass("com.motorola.extensions.ScalableJPGImage") || //$NON-NLS-1$
			getProperty("batterylevel").length() > 0 || //$NON-NLS-1$
			getProperty("BatteryLevel").length() > 0 //$NON-NLS-1$
		)
		{
			return 1;
		}

		if (hasClass("com.samsung.util.AudioClip") || //$NON-NLS-1$
			hasClass("com.samsung.util.LCDLight") || //$NON-NLS-1$
			hasClass("com.samsung.util.SM") || //$NON-NLS-1$
			hasClass("com.samsung.util.SMS") || //$NON-NLS-1$
			hasClass("com.samsung.util.Vibration") //$NON-NLS-1$
		)
		{
			return 4;
		}

		if (platform.startsWith("sunmicrosystem")) //$NON-NLS-1$
		{
			return 15;
		}

		return -1;
	}

	public static long totalMemory ()
	{
		return Runtime.getRuntime ().totalMemory ();
	}

	private static Random random;

	public static int nextRandom ()
	{
		if (random == null)
		{
			// Seeded lazily from the clock on first use, then shared by all callers.
			random = new Random (now ());
		}

		return Math.abs (random.nextInt ()) % Integer.MIN_VALUE;
	}

	private static String getProperty (String key)
	{
		String value = null;

		try
		{
			value = System.getProperty (key);
		}
		catch (Throwable ex)
		{
		}

		// Missing keys and read failures both become "", so callers can call length() or
		// toLowerCase() on the result directly.
		if (value == null)
		{
			value = ""; //$NON-NLS-1$
		}

		return value;
	}

	public static boolean hasClass (String name)
	{
		boolean result;

		try
		{
			// Any failure to load the class, not only absence, counts as false.
			Class.forName (name);
			result = true;
		}
		catch (Throwable ex)
		{
			result = false;
		}

		return result;
	}

	public static void sleep (int timeout)
	{
		try
		{
			Thread.sleep (timeout);
		}
		catch (Throwable ex)
		{
		}
	}

	public static SafeImage loadImage(String url)
	{
		SafeImage image = null;

		HttpConnection conn = null;
		DataInputStream in = null;

		try
		{
			int length = (int) (conn = (HttpConnection) Connector.open(url)).getLength();
			// Reads only when the server reports a positive length; an unknown length (-1) or 0
			// leaves image null. The body is read fully into one array of that length before
			// decoding.
			if (length > 0)
			{
				in = conn.openDataInputStream();

				byte[] rawImage = new byte[length];
				in.readFully(rawImage);

				image = SafeImage.fromBytes(rawImage, 0, length);
			}
		}
		catch (Throwable ex)
		{
		}
		finally
		{
			// Stream and connection are closed in separate guards, so a failure closing one still
			// closes the other.
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Throwable ex)
			{
			}

			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Throwable ex)
			{
			}
		}

		return image;
	}

	public static int parseIntSafe(String value)
	{
		int result = 0;

		try
		{
			// Parsing as long and narrowing makes out-of-range values wrap instead of failing;
			// null or non-numeric text yields 0. Example: "4294967297" gives 1.
			result = (int) Long.parseLong(value);
		}
		catch (Throwable ex)
		{
		}

		return result;
	}
}
