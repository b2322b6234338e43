package bridano;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Background Sound notifications thread. */
final class Playback extends Thread {
    /** Guards the sound queue. */
    private SafeLock lock = new SafeLock();
    /** Currently playing soundtrack */
    private Player player;
    /** Player listener instance */
    private PlaybackListener playerListener;
    /** Indicates the queue must be terminated. */
    private boolean stopped;
    /** Notification sound queue. */
    private ItemList queue = new ItemList();

    /** Start-up hook called by Main; the player thread itself is created later, on first use. */
    public static void init() {
    }

    /** Constructor that starts the thread. */
    public Playback() {
        // The thread starts inside the constructor, so polling begins as soon as the object
        // exists.
        this.start();
    }

    /**
     * Plays queued sounds, polling every two seconds while the queue is empty.
     */
    public final void run() {
        while (!this.stopped) {
            // The queue is read and changed only between waitSafely and notifySafely.
            this.lock.waitSafely();
            if (this.queue.size() == 0) {
                // The lock is released before sleeping, so enqueueSound is not blocked during the
                // two-second wait.
                this.lock.notifySafely();
                Platform.sleep(2000);
            } else {
                SoundRequest request;
                (request = (SoundRequest) this.queue.elementAt(0)).repeatCount--;
                if (request.repeatCount <= 0) {
                    this.queue.removeElementAt(0);
                }
                // The lock is released before the delay and playback, so new sounds can be queued
                // meanwhile.
                this.lock.notifySafely();
                if (request.delay != 0) {
                    Platform.sleep(request.delay);
                }
                this.playNow(request.path, request.volume);
            }
        }
    }

    /**
     * Queues a notification sound, optionally stopping the current sound and
     * clearing the queue first.
     */
    public final void enqueueSound(String path, int volume, boolean replace, int repeatCount, int delay) {
        // stopPlayback runs outside the lock. The queue is then cleared under it.
        if (replace) {
            this.stopPlayback();
        }
        this.lock.waitSafely();
        if (replace) {
            this.queue.removeAllElements();
        }
        this.queue.addElement(new SoundRequest(path, volume, repeatCount, delay));
        this.lock.notifySafely();
    }

    /**
     * Actually plays the requested sound.
     *
     * @param path Resource to play.
     * @param volume Volume level
     */
    private synchronized void playNow(String path, int volume) {
        // Any error while creating or starting the player is swallowed, so a failed sound is
        // skipped silently.
        try {
            String contentType;
            // The content type is chosen by ending. A path not ending in mid, mp3 or wav plays
            // nothing.
            if (path.endsWith("mid")) {
                contentType = "audio/midi";
            } else if (path.endsWith("mp3")) {
                contentType = "audio/mp3";
            } else {
                if (!path.endsWith("wav")) {
                    return;
                }

                contentType = "audio/x-wav";
            }

            // Each sound replaces player with a new instance, while one listener is created once
            // and reused. The previous player, ended or not, is closed first.
            this.stopPlayback();
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), contentType);
            if (this.playerListener == null) {
                this.playerListener = new PlaybackListener(this);
            }

            this.player.addPlayerListener(this.playerListener);
            this.player.realize();
            VolumeControl volumeControl;
            // VolumeControl may be absent, so the level, from 0 to 100, is set only when it
            // exists.
            if ((volumeControl = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(volume);
            }

            this.player.prefetch();
            this.player.start();
        } catch (Throwable ignored) {
        }

    }

    /** Stops sound if something is playing at the moment. */
    public final synchronized void stopPlayback() {
        try {
            // Listener removal and close are tried separately, so one failing does not skip the
            // other, and player always ends as null.
            if (this.player != null && this.playerListener != null) {
                this.player.removePlayerListener(this.playerListener);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (this.player != null) {
                this.player.close();
            }
        } catch (Throwable ignored) {
        }

        this.player = null;
    }

    /**
     * Determines if Wav Sound is supported by the phone.
     *
     * @return true if any protocol is supported for Wav, false otherwise
     */
    public static boolean isWavSupported() {
        boolean supported = false;

        try {
            String[] protocols;
            // Any protocol listed for audio/x-wav counts as support. An exception counts as
            // unsupported.
            if ((protocols = Manager.getSupportedProtocols("audio/x-wav")) != null && protocols.length > 0) {
                supported = true;
            }
        } catch (Throwable ignored) {
        }

        return supported;
    }
}
