package bridano;

/** Service loop that ServiceThread runs on its own thread. */
interface ServiceHost {
    /**
     * Runs on the ServiceThread's own thread, not the caller's.
     */
    void runService();
}
