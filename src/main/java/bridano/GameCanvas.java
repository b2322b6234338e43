/*
 * Canvas base that wraps each paint's Graphics in Graphics2 and passes it to drawContent, which
 * subclasses override. Full-screen mode keeps two flags, the requested one and the last one
 * applied. setFullScreenMode applies the request at once, unless Settings.deferFullScreen or
 * alwaysResetFullScreen is set, in which case paint applies it. mapKeyCode folds device key codes
 * and key names into a common set of soft-key, fire, direction and editing codes.
 */
package bridano;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
* Base canvas for the application's screens.
*/
class GameCanvas extends Canvas {
    private boolean fullScreen;
    private boolean lastFullScreen;

    public GameCanvas() {
        // This calls the overriding setFullScreenMode, so under the deferring settings the mode
        // takes effect only at the first paint.
        setFullScreenMode(true);
    }

    protected void paint(Graphics graphics) {
        Graphics2 g = new Graphics2(graphics);

        // With alwaysResetFullScreen set, the mode is reapplied on every paint; otherwise only
        // when the request changed since it was last applied.
        if (fullScreen != lastFullScreen || Settings.alwaysResetFullScreen) {
            super.setFullScreenMode(fullScreen);
            lastFullScreen = fullScreen;
        }

        // The clip uses getHeight, so with fix6230 set it covers 208 pixels.
        if (Settings.resetClipOnPaint) g.setClip(0, 0, getWidth(), getHeight());

        drawContent(g);
    }

    public void drawContent(Graphics2 g) {
    }

    /**
    * Requests full-screen mode. On some devices the change is only applied
    * on the next paint.
    */
    public void setFullScreenMode(boolean on) {
        this.fullScreen = on;
        if (!Settings.deferFullScreen && !Settings.alwaysResetFullScreen) {
            super.setFullScreenMode(fullScreen);
            lastFullScreen = fullScreen;
        }
    }

    public int getHeight() {
        // Returns a fixed 208 whenever Settings.fix6230 is set, ignoring the device's value.
        if (Settings.fix6230) return 208;
        return super.getHeight();
    }

    /**
    * Maps a device-specific key code to a normalized key code or game action.
    */
    public final int mapKeyCode(int code) {
        int action = 0;

        try {
            // getGameAction and getKeyName may throw for codes the device does not know; a failure
            // leaves action 0 and name null.
            action = getGameAction(code);
        } catch (Throwable error) {
        }

        String name = null;

        try {
            name = getKeyName(code);
        } catch (Throwable error) {
        }

        if (name == null) name = "";

        // Name checks ignore case and run before the raw-code tables, so a recognized name wins
        // over the code.
        name = name.toLowerCase();

        if (name.equals("soft1") || name.equals("soft 1") || name.equals("soft_1") || name.equals("softkey 1") || name.startsWith("left soft")) return -6;
        if (name.equals("soft2") || name.equals("soft 2") || name.equals("soft_2") || name.equals("softkey 4") || name.startsWith("right soft")) return -7;

        if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start")) return FIRE;

        if (name.equals("up") || name.equals("navi-up") || name.equals("up arrow")) return UP;
        if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow")) return DOWN;
        if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow") || name.equals("sideup")) return LEFT;
        if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow") || name.equals("sidedown")) return RIGHT;

        if (name.equals("clear")) return -8;
        if (name.equals("back") || name.equals("escape")) return -11;
        if (name.equals("enter")) return -13;

        // Soft keys are swapped on this device type
        if (code == -7 && Settings.platform == 12) return -6;
        if (code == -6 && Settings.platform == 12) return -7;

        // With no recognized name, code -21 maps to -6 and code 57346 maps to -7.
        if (code == -6 || code == -21 || code == 21 || code == -202 || code == 57345) return -6;
        if (code == -7 || code == -22 || code == 22 || code == -203 || code == 57346) return -7;

        if (code == -5 || code == -10 || code == -20 || code == 20 || code == 23 || code == -14 || code == -26 || code == -200) return FIRE;
        if (code == -8 || code == 8 || code == -16 || code == -19 || code == -204) return -8;

        if (code == 10 || code == 13) return -13;
        if (code == -11) return -11;
        // On platforms other than 0, -50 falls through to the game-action check.
        if (code == -50 && Settings.platform == 0) return -50;

        // Codes from 32 up, such as 50 for '2', come back unchanged before the game action is
        // consulted, so digit keys never become directions.
        if (code >= 32) return code;

        // Only these five game actions are used; any other, such as GAME_A, falls through to the
        // raw code.
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) return action;

        return code;
    }
}
