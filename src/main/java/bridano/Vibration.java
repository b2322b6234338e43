/*
 * Vibrates the device for the given milliseconds through the shared display.
 */
package bridano;

final class Vibration {
    public static void vibrate(int durationMs) {
        Settings.displayManager.display.vibrate(durationMs);
    }
}
