/*
 * Base for items hosted in a GameScreen that turns pointer and key input into integer action codes
 * for the container. Each item keeps a lazily created map from keys to actions. fireAction looks
 * up a key and passes any non-zero result to container.onResult. Pointer handlers fire the
 * pseudo-keys 9, 10 and 11 for a press, drag or release inside the bounds. Subclasses supply
 * drawing, height and sizing.
 */
package bridano;

abstract class FormItem {
    private GameScreen container;

    protected int itemWidth;
    protected int itemHeight;

    /**
     * -1 in both fields marks that no press landed inside the item; onRelease needs both to be
     * non-negative before it fires key 1.
     */
    protected int selectedX = -1;
    protected int selectedY = -1;

    private KeyValueStore actions;

    public FormItem(GameScreen container) {
        this.container = container;

        // Initial size is taken from the container's getViewWidth and getViewHeight values.
        this.itemWidth = this.container.getViewWidth();
        this.itemHeight = this.container.getViewHeight();
    }

    public GameScreen getContainer() {
        return container;
    }

    public void setContainer(GameScreen container) {
        this.container = container;
        // Resizes through the subclass hook so the item matches the new container's view.
        setSize(this.container.getViewWidth(), this.container.getViewHeight());
    }

    public void mapAction(int key, int action) {
        // Key 0 is ignored because getAction uses 0 to mean no mapping.
        if (key == 0) return;

        if (this.actions == null) this.actions = new KeyValueStore();
        this.actions.putValue(new Integer(key), new Integer(action));
    }

    public int getAction(int key) {
        if (this.actions != null && this.actions.containsKey(new Integer(key))) return ((Integer) this.actions.getValue(new Integer(key))).intValue();
        return 0;
    }

    public void fireAction(int key) {
        int action;

        // An action of 0, whether unmapped or mapped on purpose, never reaches the container.
        if ((action = getAction(key)) != 0) this.container.onResult(action);
    }

    public abstract void drawItem(Graphics2 g, boolean selected);

    public abstract int getHeight();
    public abstract void setSize(int width, int height);

    public void onPress(int x, int y) {
        // Horizontal bounds use itemWidth and vertical bounds use the subclass's getHeight; with
        // itemWidth 100, x = 100 is already outside.
        if (x < 0 || x >= this.itemWidth || y < 0 || y >= getHeight()) {
            this.selectedX = -1;
            this.selectedY = -1;

            return;
        }

        this.selectedX = x;
        this.selectedY = y;
        this.fireAction(9);
    }

    public void onDrag(int x, int y) {
        if (x < 0 || x >= this.itemWidth || y < 0 || y >= getHeight()) return;

        this.fireAction(10);
    }

    public void onRelease(int x, int y) {
        if (x >= 0 && x < this.itemWidth && y >= 0 && y < getHeight()) {
            this.fireAction(11);
            // Key 1 fires only when both the press and this release fell inside the item.
            if (this.selectedX >= 0 && this.selectedY >= 0) this.fireAction(1);
        }

        this.selectedX = -1;
        this.selectedY = -1;
    }

    public boolean isActionKey(int code) {
        if (1 == code) return true;
        return false;
    }

    public void handleKey(int code) {
        // Raw codes 8, -13, -6 and -7 are not looked up directly; they fire the pseudo-keys 4, 5,
        // 2 and 3, so mappings must use those keys.
        if (code == 8) {
            this.fireAction(4);
        } else if (code == -13) {
            this.fireAction(5);
        } else if (code == -6) {
            this.fireAction(2);
        } else if (code == -7) {
            this.fireAction(3);
        }
    }

    public void onKeyRepeat(int code) {
    }
}
