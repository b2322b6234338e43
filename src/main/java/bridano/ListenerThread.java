/*
 * Runs target.serve() on this new thread once start() is called.
 */
package bridano;

final class ListenerThread extends Thread {

    private ListenerTarget target;

    public ListenerThread(ListenerTarget target) {
        this.target = target;
    }

    public final void run() {
        target.serve();
    }
}
