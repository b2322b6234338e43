package bridano;

/** Handler that WorkerThread lets process one transfer task. */
interface TaskHandler {
    void process(TransferTask task);
}
