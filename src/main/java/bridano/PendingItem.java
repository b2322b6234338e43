package bridano;

/**
 * The no-argument form marks "no pending item" with a null screen and index -1.
 */
final class PendingItem {

    public int index;
    public ChatCanvas screen;

    public PendingItem() {
        this.screen = null;
        this.index = -1;
    }

    public PendingItem(ChatCanvas screen, int index) {
        this.screen = screen;
        this.index = index;
    }

}
