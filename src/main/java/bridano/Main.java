/*
 * MIDlet entry point. The constructor records the MIDlet and a display manager in Settings,
 * settles a platform code and device flags, probes optional features, then starts the app by
 * constructing MainFlow. startApp only restores the display, and pause and destroy do nothing.
 */
package bridano;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public Main() {
		Settings.midlet = this;
		Settings.displayManager = new DisplayManager(Display.getDisplay(this));

		Settings.platform = Platform.getPlatformCode();

		String platformName = Platform.getPlatform();
		String userAgent = getAppProperty("User-Agent") == null ? "" : getAppProperty("User-Agent");

		// A User-Agent containing a certain vendor substring overrides the detected platform code
		// with 12.
		if (userAgent.toLowerCase().indexOf("sagem") != -1) Settings.platform = 12;

		if (getAppProperty("x-wap-profile") != null) {
			getAppProperty("x-wap-profile");
		}

		// device-specific workarounds
		if (Settings.platform == 0) {
			Settings.legacyPlatform = true;

			if (platformName.indexOf("6230i") != -1) {
				Settings.fix6230 = true;
				Settings.powerFix = true;
			}
		} else if (Settings.platform == 10) {
			Settings.legacyPlatform = true;
		} else if (Settings.platform == 4) {
			if (platformName.indexOf("SGH-D500") != -1) {
				Settings.sgh500Device = true;
			}
		} else if (Settings.platform == 3) {
			if (platformName.indexOf("K700") != -1) {
				Settings.k700Device = true;
			}
		} else if (Settings.platform == 3) {
			if (platformName.indexOf("P9") != -1) {
				Settings.p9Device = true;
			}
		}

		Platform.totalMemory();

		// File access support is judged by whether the FileConnection class can be found.
		Settings.fileApiAvailable = Platform.hasClass("javax.microedition.io.file.FileConnection");
		Playback.init();

		new MainFlow(Settings.displayManager);
	}


	public void startApp() {
		Platform.restoreDisplay();
	}


	public void pauseApp() {
	}


	public void destroyApp(boolean unconditional) {
	}
}
