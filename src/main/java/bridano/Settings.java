package bridano;

/**
 * Device and display flags shared by the whole application, set once at start-up by Main.
 */
final class Settings {
	/** The running MIDlet. */
	static Main midlet;
	/** Object handling all changes of the current screen. */
	static DisplayManager displayManager;
	/** Platform code from Platform.getPlatformCode (0 Nokia, 3 SonyEricsson, 12 Sagem, ...). */
	static int platform;
	/** Whether the JSR-75 file API is present. */
	static boolean fileApiAvailable;

	// Device workarounds set by Main.
	static boolean legacyPlatform, fix6230, powerFix, sgh500Device, k700Device, p9Device;

	// Display workarounds read by the canvas and the fonts; no device check sets them.
	static boolean alwaysResetFullScreen, resetClipOnPaint, deferFullScreen, fixBaseline, smoothFonts;
}
