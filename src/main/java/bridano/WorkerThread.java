package bridano;

/**
 * Thread which lets a task handler process a transfer task.
 */
final class WorkerThread extends Thread {
    
    /**
     * The handler which processes the task.
     **/
    private TaskHandler task;
    
    /**
     * The task to process.
     **/
    private TransferTask callback;
    
    public WorkerThread(TaskHandler task, TransferTask callback) {
        this.task = task;
        this.callback = callback;
    }
    
    
    /**
     * Let the handler process the task.
     **/
    public final void run() {
        // The task runs on this thread, so the handler must not expect the caller's thread.
        task.process(callback);
    }
}
