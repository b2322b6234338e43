/*
 * Runs one TickTask at a time for a SizeListener and a timer id on a java.util.Timer. Each
 * schedule call cancels the current timer and starts a new one. cancel stops the timer and clears
 * the field.
 */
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

    public final void scheduleRepeating(SizeListener listener, int timerId, final int delay, final int period) {
        if (this.timer != null) this.timer.cancel();

        // A cancelled Timer cannot accept new tasks, so a fresh one is created for each schedule.
        this.timer = new Timer();

        this.task = new TickTask(listener, timerId);

        // Here delay is the first delay and period is the repeat period, both in milliseconds.
        this.timer.schedule(this.task, delay, period);
    }

    public final void scheduleOnce(SizeListener listener, int timerId, final int delay) {
        if (this.timer != null) this.timer.cancel();

        this.timer = new Timer();

        this.task = new TickTask(listener, timerId);

        this.timer.schedule(this.task, delay);
    }
}
