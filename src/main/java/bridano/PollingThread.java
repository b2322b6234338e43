package bridano;

/**
 * Runs owner.sendRequest() on its own thread.
 */
final class PollingThread extends Thread {

    private HttpConnection2 owner;

    public PollingThread(HttpConnection2 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.sendRequest();
    }
}
