package bridano;

/**
 * The no-argument form marks "no pending item" with a null screen and kind -1.
 */
final class PendingItem {

    public int kind;
    public ChatCanvas screen;

    public PendingItem() {
        this.screen = null;
        this.kind = -1;
    }

    public PendingItem(ChatCanvas screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

}
