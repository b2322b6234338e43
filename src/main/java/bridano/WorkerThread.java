package bridano;

/**
 * Thread which lets a task handler process a transfer task.
 */
final class WorkerThread extends Thread {
    
    /**
     * The handler which processes the task.
     **/
    private TaskHandler handler;
    
    /**
     * The task to process.
     **/
    private TransferTask task;
    
    public WorkerThread(TaskHandler handler, TransferTask task) {
        this.handler = handler;
        this.task = task;
    }
    
    
    /**
     * Let the handler process the task.
     **/
    public final void run() {
        // The task runs on this thread, so the handler must not expect the caller's thread.
        handler.process(task);
    }
}
