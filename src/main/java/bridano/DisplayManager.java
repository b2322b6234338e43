/*
 * Wraps the MIDP Display so that switching and querying the current screen are synchronized on
 * this instance; show ignores null.
 */
package bridano;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class DisplayManager {
	public DisplayManager(Display display) {
		this.display = display;
	}


	public final synchronized void show(Displayable displayable) {
		if (displayable != null) display.setCurrent(displayable);
	}


	public final synchronized Displayable current() {
		return display.getCurrent();
	}


	public Display display;
}
