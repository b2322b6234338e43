package bridano;

/**
 * Canvas that shows an icon between its softkeys and can cycle it through animation frames.
 */
class TimedListScreen extends ChatCanvas {
    /** Timer id of the frame cycle. */
    private static final int CYCLE_TIMER = 1;

    private Scheduler cycleTimer = new Scheduler();
    private ItemList frames;
    private int frame;

    public TimedListScreen(DisplayManager navigator) {
        super(navigator);
    }

    public final void setIcon(SafeImage icon) {
        softKeys.setIcon(icon);
    }

    /**
     * Show the given frames one after the other, each for the given time in milliseconds.
     */
    public final void startCycle(ItemList newFrames, int millis) {
        // Frame 0 is not shown here; the first timer tick moves straight to frame 1.
        frames = newFrames;
        frame = 0;
        cycleTimer.scheduleRepeating(this, CYCLE_TIMER, millis, millis);
    }

    public final void stopCycle() {
        cycleTimer.cancel();
    }

    /**
     * Timer ticks arrive here by id. Only the cycle timer with a non-empty frame list advances;
     * any other id goes to the superclass.
     */
    public void onSizeChanged(int id) {
        if (id == CYCLE_TIMER && frames != null && frames.size() > 0) {
            // With 3 frames the ticks show 1, 2, 0, 1 and so on.
            frame = (frame + 1) % frames.size();
            setIcon((SafeImage) frames.elementAt(frame));
            repaint();
        } else {
            super.onSizeChanged(id);
        }
    }
}
