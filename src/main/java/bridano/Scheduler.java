package bridano;

import java.util.Timer;

final class Scheduler {
    private Timer timer;

    private TickTask task;

    public final void cancel() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final void scheduleRepeating(SizeListener listener, int action, final int time, final int delay) {
        // Cancels any existing timer first, so at most one task runs per scheduler.
        if (this.timer != null) this.timer.cancel();

        this.timer = new Timer();

        this.task = new TickTask(listener, action);

        // Here time is the first delay and delay is the repeat period, both in milliseconds.
        this.timer.schedule(this.task, time, delay);
    }

    public final void scheduleOnce(SizeListener listener, int action, final int delay) {
        if (this.timer != null) this.timer.cancel();

        this.timer = new Timer();

        this.task = new TickTask(listener, action);

        this.timer.schedule(this.task, delay);
    }
}
