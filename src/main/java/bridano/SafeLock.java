/*
 * Waits on and notifies this object's monitor and swallows every Throwable; the caller must hold
 * the monitor.
 */
package bridano;

final class SafeLock {

    public final void waitSafely() {
        try {
            super.wait();
        } catch (Throwable error) {}
    }

    public final void notifySafely() {
        try {
            super.notify();
        } catch (Throwable error) {}
    }

}
