package bridano;

/**
 * A thread whose only job is to call onProxyNotify of one chat screen once.
 */
final class BackgroundTask extends Thread {
    /** Chat screen whose onProxyNotify runs on this thread. */
    private ChatScreen screen;

    /**
     * Creates a thread that calls back the given screen.
     *
     * @param screen ChatScreen to call back.
     */
    public BackgroundTask(ChatScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        this.screen.onProxyNotify();
    }
}
