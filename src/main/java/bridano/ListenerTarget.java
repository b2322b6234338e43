package bridano;

/** Work that ListenerThread runs on its own thread. */
interface ListenerTarget {
    /**
     * Runs on the ListenerThread's own thread, not the caller's.
     */
    void serve();
}
