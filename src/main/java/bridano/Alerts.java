/*
 * Holds one pending alert in static fields and plays it later. playMessageSound fills the slots
 * through queueSound and setPending, and playPending copies them, resets them and then starts the
 * sound and the vibration. The sound player is created on first use and kept for later calls.
 */
package bridano;

final class Alerts {
    private static Playback player;
    private static Vibration vibrator;
    static String pendingFile = "";
    static int pendingRepeat = 0;
    static int pendingVibrate = 0;
    static int pendingVolume = 0;
    static int pendingPan = 0;

    /**
     * The slots are copied before they are reset, so a second call plays nothing until a new alert
     * is queued. Sound needs a positive repeat and a non-empty file; vibration needs a positive
     * duration.
     */
    public static void playPending() {
        String file = pendingFile;
        int repeat = pendingRepeat;
        int vibrate = pendingVibrate;
        int volume = pendingVolume;
        int pan = pendingPan;
        pendingFile = "";
        pendingRepeat = 0;
        pendingVibrate = 0;
        pendingVolume = 1;
        pendingPan = 0;
        if (repeat > 0 && file.length() > 0) {
            if (player == null) {
                player = new Playback();
            }
            player.enqueueSound(file, repeat, true, volume, pan);
        }
        if (vibrate > 0) {
            if (vibrator == null) {
                vibrator = new Vibration();
            }
            Vibration.vibrate(vibrate);
        }
    }

    private static void setPending(String file, int repeat, int vibrate, int volume, int pan) {
        pendingFile = file;
        pendingRepeat = repeat;
        pendingVibrate = vibrate;
        pendingVolume = volume;
        pendingPan = pan;
    }

    private static void queueSound(String file, int repeat, int vibrate) {
        Alerts.setPending(file, repeat, vibrate, 1, 0);
    }

    public static void playMessageSound() {
        String fileName = "message.mp3";
        if (fileName.length() > 0) {
            String path = Platform.getSeparator() + fileName;
            // The volume setting is passed as the repeat count, so a setting of 0 queues no sound
            // in playPending.
            int repeat = SettingsStore.notifyVolume;
            int vibrate = 0;
            if (SettingsStore.notifyVibrate) {
                vibrate = 500;
            }
            Alerts.queueSound(path, repeat, vibrate);
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.stopPlayback();
        }
    }
}
