/*
 * Shows a waiting screen with an animation cycling through four icons, a bold status line and a
 * hint line, and reports the ok or cancel code to the listener. The cancel command appears only
 * after dismiss is called. setValue changes the status text while the animation runs.
 */
package bridano;

final class OptionsScreen
extends TimedListScreen {
    private StyledText valueField;
    private StyledText hintField;
    private int okCode;
    private int cancelCode;
    private ResultListener listener;

    public OptionsScreen(DisplayManager mgr, String title, ResultListener listener, int okCode, int cancelCode) {
        super(mgr);
        this.setContentAlignment(1);
        this.content.setAlignment(1);
        this.listener = listener;
        this.setHeader(Localizer.get(30) + " " + title);
        this.okCode = okCode;
        this.cancelCode = cancelCode;
        this.addCommand(this.okCode, 228, 2);
        ItemList states = new ItemList();
        states.addElement(IconSet.getIcon(32));
        states.addElement(IconSet.getIcon(33));
        states.addElement(IconSet.getIcon(34));
        states.addElement(IconSet.getIcon(35));
        this.setIcon(IconSet.getIcon(32));
        this.startCycle(states, 400);
        this.valueField = new StyledText(this, "", this.getBoldFont(), 1);
        this.valueField.setShowBorder(false);
        this.addItem(this.valueField);
        this.hintField = new StyledText(this, "", 1);
        this.hintField.setShowBorder(false);
        this.addItem(this.hintField);
    }

    public final void onResult(int cmd) {
        // The ok code also stops the animation; cancel leaves it running. Both go only to the
        // listener, never to the parent.
        if (cmd == this.okCode) {
            this.stopCycle();
            this.listener.onResult(cmd);
            return;
        }
        if (cmd == this.cancelCode) {
            this.listener.onResult(cmd);
            return;
        }
        super.onResult(cmd);
    }

    public final void setValue(String status) {
        this.valueField.setText(status);
        // Repaints immediately so the new status shows while the screen stays up.
        this.repaint();
    }

    public final void dismiss() {
        this.addCommand(this.cancelCode, 90, 1);
    }
}
